/*
 * Turns a map of trip-status fields into a notification on the "followedtrips" channel. The status
 * type chooses the body text and, for early, on-time, late and cancelled states, a round large
 * icon drawn on the fly; other states get text only. The leg's numeric digitsDepArr value serves
 * as notification ID and request code, so each new status for a leg replaces the previous one. An
 * optional action button broadcasts the whole map back to TripNotificationActionsReceiver.
 */
package app.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import eu.ralmetix.oraritrenitalia.R;
import eu.ralmetix.oraritrenitalia.mainactivity.MainActivity;
import eu.ralmetix.oraritrenitalia.notifications.TripNotificationActionsReceiver;

import java.util.HashMap;
import java.util.Map;

public abstract class TripNotificationBuilder {

    /**
     * Draws a 300 by 300 bitmap holding a filled circle of radius 150 centred at (150,150) in the
     * warning colour, with the bold white label centred horizontally on a baseline at y 180.
     */
    private static Bitmap cancelledIcon(Context context) {

        int width = 300, height = 300;
        int radius = width/2;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Draw background
        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(context,R.color.train_status_warning));
        canvas.drawCircle(radius, radius, radius, paint);

        // Draw the text ---------------
        Paint text = new Paint();
        text.setColor(Color.WHITE);
        text.setTextSize(90);
        Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        text.setTypeface(typeface);
        int textVPos = 180;
        String cancelled = "CANC";
        float textWidth = text.measureText(cancelled);
        // Subtracting the measured width from 300 and halving centres the label: a label 120 px
        // wide starts at x 90.
        canvas.drawText(cancelled, (width - textWidth) / 2f, textVPos, text);

        return bitmap;
    }

    private static Bitmap lateIcon(Context context, String lateMinutes) {

        // The apostrophe marks minutes, so "12" is drawn as "12'".
        lateMinutes += "'";
        int width = 300, height = 300;
        int radius = width/2;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Draw background
        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(context,R.color.train_status_warning));
        canvas.drawCircle(radius, radius, radius, paint);

        // Draw the text ---------------
        Paint text = new Paint();
        text.setColor(Color.WHITE);
        text.setTextSize(150);
        Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        text.setTypeface(typeface);
        int textVPos= 200;
        float textHPos, textWidth = text.measureText(lateMinutes);
        // Centred like the other icons but shifted 5 px right; a measured width of 180 px gives x
        // = 60 + 5 = 65.
        textHPos = (width - textWidth) / 2f + 5;
        canvas.drawText(lateMinutes, textHPos, textVPos, text);

        return bitmap;
    }

    /**
     * Same layout as the cancelled icon, in the on-time colour, with a larger label on a baseline
     * at y 195.
     */
    private static Bitmap onTimeIcon(Context context) {

        int width = 300, height = 300;
        int radius = width/2;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Draw background
        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(context,R.color.train_status_ontime));
        canvas.drawCircle(radius, radius, radius, paint);

        // Draw the text ---------------
        String onTime = "OK";
        Paint text = new Paint();
        text.setColor(Color.WHITE);
        text.setTextSize(140);
        Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        text.setTypeface(typeface);
        int textVPos = 195;
        float textWidth = text.measureText(onTime);
        canvas.drawText(onTime, (width - textWidth) / 2f, textVPos, text);

        return bitmap;
    }

    /**
     * Appends the last update time and location, e.g. " @ 10:42 Firenze" for lastUpdate 10:42 and
     * lastLocation Firenze.
     */
    private static String statusSuffix(Map notData) {
        return " @ " + (String) notData.get("lastUpdate") + " " + (String) notData.get("lastLocation");
    }

    // Shows the status notification of a followed trip leg, with a status icon and the available actions.
    public static void showTripNotification (Context context, HashMap notData) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // When the user has turned off the app's notifications the method returns without building
        // or posting anything.
        if (!notificationManager.areNotificationsEnabled()) return;

        String title;
        String trainName;
        String body = null;

        // E.g. depTime 08:15, depStation Roma, arrTime 11:30 and arrStation Milano give "08:15
        // Roma", an arrow, then "11:30 Milano".
        title = (String) notData.get("depTime") + " " + (String) notData.get("depStation")
                + " \u279E " + (String) notData.get("arrTime") + " " + (String) notData.get("arrStation");

        trainName = (String) notData.get("trainType") + " " + (String) notData.get("trainNum");

        Bitmap icon = null;

        String statusType = (String) notData.get("statusType");
        String delayMinutes = (String) notData.get("delayMinutes");

        // A known status type picks the body and maybe an icon; an unrecognised type leaves both
        // null. With no status type, the map's note is shown, or the not-available text when there
        // is no note.
        if (statusType != null) {
            if (statusType.equals("NOT_DEPARTED")) {
                body = context.getResources().getString(R.string.not_departed_label);
            } else if (statusType.equals("EARLY")) {
                // delayMinutes is negative for an early train, so "-3" becomes "3 min" followed by
                // the early label and the update suffix.
                String early = String.valueOf(Math.abs(Integer.valueOf(delayMinutes)));
                icon = onTimeIcon(context);
                body = early + " min " + context.getResources().getString(R.string.notifications_early) + statusSuffix(notData);
            } else if (statusType.equals("ON_TIME")) {
                icon = onTimeIcon(context);
                body = context.getResources().getString(R.string.notifications_ontime) + statusSuffix(notData);
            } else if (statusType.equals("LATE")) {
                // The late icon shows the same minute count as the body, e.g. "7'" beside "7 min"
                // and the late label.
                icon = lateIcon(context, delayMinutes);
                body = delayMinutes + " min " + context.getResources().getString(R.string.notifications_late) + statusSuffix(notData);
            } else if (statusType.equals("CANCELLED")) {
                icon = cancelledIcon(context);
                body = context.getResources().getString(R.string.cancelled_label);
            } else if (statusType.equals("LEG_COMPLETED")) {
                // A completed leg shows the arrived label, with " @ " and the last update time
                // only when that time is present and non-empty.
                body = context.getResources().getString(R.string.arrived_label);
                String lastUpdate = (String) notData.get("lastUpdate");
                if (lastUpdate != null && !lastUpdate.equals("")) {
                    body += " @ " + lastUpdate;
                }
            } else if (statusType.equals("POSSIBLE_STRIKE")) {
                body = context.getResources().getString(R.string.notifications_followed_trips_possible_strike);
            } else if (statusType.equals("NOT_UPDATED")) {
                body = context.getResources().getString(R.string.notifications_followed_trips_live_info_not_available);
            }
        } else {
            body = (String) notData.get("note");
            if (body == null) body = context.getResources().getString(R.string.notifications_followed_trips_live_info_not_available);
        }


        // digitsDepArr must hold a decimal integer string; as notification ID it makes repeated
        // calls for the same leg update one notification rather than stacking new ones.
        int notId = Integer.valueOf((String) notData.get("digitsDepArr"));

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("INTENT_TYPE", "TRIP_NOTIFICATION_CLICKED");
        intent.putExtra("trainNum", (String) notData.get("trainNum"));
        intent.putExtra("depTime", (String) notData.get("depTime"));

        // Using notId as request code keeps one PendingIntent per leg, and FLAG_UPDATE_CURRENT
        // replaces its extras with the latest trainNum and depTime.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(context, "followedtrips")
                .setSmallIcon(R.drawable.notification_icon) // notification icon
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
        ;
        notBuilder.setColor(ContextCompat.getColor(context,R.color.evidence_color))
                .setSubText(trainName)
                .setContentTitle(title)
                .setContentText(body)
        ;
        // States without an icon leave the large icon unset.
        if (icon != null) notBuilder.setLargeIcon(icon);

        String actionType = (String) notData.get("actionType");
        // A button is added only for the three known action types; any other value adds none.
        if (actionType != null) {
            Intent actionIntent = new Intent(context, TripNotificationActionsReceiver.class);
            actionIntent.setAction("trenit.tripnotifications.actions");
            Bundle bundle = new Bundle();
            // The whole map travels as a serializable extra, so the receiver gets every field this
            // method read.
            bundle.putSerializable("data", notData);
            actionIntent.putExtras(bundle);
            // FLAG_CANCEL_CURRENT drops any broadcast left from an earlier notification for the
            // same leg and creates one that carries the current map.
            PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, notId, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            switch (actionType) {
                case "UPDATE_UNTIL_DEP":
                    notBuilder.addAction (R.drawable.ic_notification_play, context.getResources().getString(R.string.notification_action_update_until_departure), actionPendingIntent);
                    break;
                case "UPDATE_UNTIL_ARR":
                    notBuilder.addAction (R.drawable.ic_notification_play, context.getResources().getString(R.string.notification_action_update_until_arrival), actionPendingIntent);
                    break;
                case "STOP_UPDATES":
                    notBuilder.addAction (R.drawable.ic_notification_stop, context.getResources().getString(R.string.notification_action_stop_updates), actionPendingIntent);
                    break;
            }
        }

        Log.d("TRENIT", "showNotification digitsDepArr " + notId);

        // Posting under the same notId replaces an existing notification for this leg.
        notificationManager.notify (notId, notBuilder.build());
    }

}
