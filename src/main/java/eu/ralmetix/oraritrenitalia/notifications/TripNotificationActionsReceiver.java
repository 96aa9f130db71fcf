/*
 * Handles an action the user picked on a trip notification. The notification's data map arrives as
 * a serialized extra named data. Its actionType, UUID and last location are first sent on as an
 * ongoing request. Then either updates stop, clearing the stored mode and cancelling the
 * notification, or the action becomes the stored mode and the notification is redrawn. Intents
 * with no extras or no map are ignored.
 */
package eu.ralmetix.oraritrenitalia.notifications;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import eu.ralmetix.oraritrenitalia.TheApp;

import java.util.HashMap;

import app.notifications.TripNotificationBuilder;
import app.notifications.TripNotificationsDB;

/**
 * Listener to handle actions selected when receiving a trip notification
 */

public class TripNotificationActionsReceiver extends BroadcastReceiver {
    /**
     * Callback route to handle the event
     * @param context Context
     * @param intent Intent carrying the notification data
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            HashMap<String, String> data =(HashMap)extras.getSerializable("data");
            if (data != null) {
                String uuid = data.get("notificationID");
                String actionType = data.get("actionType");
                String lastLocation = data.get("lastLocation");
                // The digitsDepArr entry doubles as the Android notification ID passed to cancel,
                // so it must be a decimal integer string or Integer.valueOf throws
                // NumberFormatException.
                int notificationId = Integer.valueOf(data.get("digitsDepArr"));
                TheApp app = (TheApp) context.getApplicationContext();
                TripNotificationsDB storage = app.getStorage();
                Log.d("TRENIT", "RECEIVED NOTIFICATION ACTION: " + uuid + " " + actionType);
                // Sent before branching, so the request goes out both for a stop and for any other
                // action.
                TripNotificationsDB.sendOngoingRequestWithValue(uuid, actionType, lastLocation);
                if (actionType.equals("STOP_UPDATES")) {
                    // A null mode records that this trip no longer receives updates.
                    storage.setMode(uuid, null);
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(notificationId);
                } else {
                    storage.setMode(uuid, actionType);
                    // The redrawn notification carries STOP_UPDATES as its action, so a tap on it
                    // next time takes the stop branch above.
                    data.put("actionType", "STOP_UPDATES");
                    TripNotificationBuilder.showTripNotification(context, data);
                }
            }
        }
    }
}
