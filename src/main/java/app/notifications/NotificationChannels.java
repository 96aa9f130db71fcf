/*
 * Registers the two notification channels the app posts to. "followedtrips" gets high importance
 * with lights, vibration and full lock-screen content, and "news" gets default importance with
 * lights. Each is created only when the system does not already have it, so the method can be
 * called repeatedly.
 */
package app.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;

import eu.ralmetix.oraritrenitalia.R;

public abstract class NotificationChannels {

    public static void createChannels(Context context) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;

        // --- Notifications for followed trips (HIGH IMPORTANCE) ---
        if (null == notificationManager.getNotificationChannel("followedtrips")) {

            // This ID must match the channel ID that TripNotificationBuilder passes when it builds
            // trip notifications.
            NotificationChannel mChannel = new NotificationChannel(
                    "followedtrips",
                    context.getString(R.string.notifications_followed_trips_channel_name),
                    NotificationManager.IMPORTANCE_HIGH
            );
            mChannel.setDescription(context.getString(R.string.notifications_followed_trips_channel_description));
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.MAGENTA);
            mChannel.enableVibration(true);
            // Values alternate off and on durations in milliseconds, starting with a 100 ms wait
            // before the first 200 ms buzz.
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(mChannel);
        }

        // --- Notifications for news (DEFAULT IMPORTANCE) ---
        if (null == notificationManager.getNotificationChannel("news")) {

            // Default importance is lower than the trip channel's, so news is less intrusive than
            // trip status.
            NotificationChannel mChannel = new NotificationChannel(
                    "news",
                    context.getString(R.string.notifications_news_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            mChannel.setDescription(context.getString(R.string.notifications_news_channel_description));
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.BLUE);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

}
