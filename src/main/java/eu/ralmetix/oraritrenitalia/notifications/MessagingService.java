/*
 * Receives push messages and token refreshes from Firebase Cloud Messaging. Each message's data
 * map is copied and routed by its notificationType entry: a TRIP message is shown, marked received
 * when flagged as the first, and announced in-process through a local broadcast. Any other
 * non-null type is shown as news, and both kinds are counted in analytics. Messages with no type
 * are only logged. A token refresh stores the token on the user manager, then sends user data
 * rebuilt afterwards to the data sync component.
 */
package eu.ralmetix.oraritrenitalia.notifications;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import eu.ralmetix.oraritrenitalia.TheApp;
import eu.ralmetix.oraritrenitalia.UserManager;

import java.util.HashMap;

import app.notifications.NewsNotifications;
import app.notifications.TripNotificationBuilder;
import app.notifications.TripNotificationsDB;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Service to receive notification messages from FCM
 */

public class MessagingService extends FirebaseMessagingService {
    /**
     * Handle received notifications
     * @param message FCM message
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The copy is mutable, and every later step receives this same map.
        HashMap<String, String> data = new HashMap<>(message.getData());
        Log.d("TRENIT", "RECEIVED FCM: " + data.toString());
        String type = data.get("notificationType");
        if (type != null) {
            if (type.equals("TRIP")) {
                // Show a trip notification
                TripNotificationBuilder.showTripNotification(this, data);
                // The key's presence is enough: any value, even an empty one, marks the trip
                // notification as received.
                if (data.get("firstNotification") != null) {
                    TripNotificationsDB.markReceived(data);
                }
                // A local broadcast reaches only receivers registered in this process for this
                // action string; the extra tells them a trip notification arrived.
                Intent intent = new Intent("BROADCAST_RECEIVER_INTENT");
                intent.putExtra("BROADCAST_RECEIVER_MESSAGE", "BROADCAST_RECEIVER_MESSAGE_TRIP_NOTIFICATION");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else {
                // Show a news notification
                NewsNotifications.showNews(this, data);
            }
            // Runs for trip and news messages alike, with the raw type string as the logged value.
            TheApp app = (TheApp) getApplication();
            app.getAnalytics().logSelectContent("notifications", "received", type, null);
        }
    }

    /**
     * Save notifications token
     * @param token FCM token
     */
    @Override
    public void onNewToken(String token) {
        TheApp app = (TheApp)getApplication();
        UserManager userManager = app.getUserManager();
        // The token is stored before buildUserData runs, so the data sent is built with the new
        // token already in place.
        userManager.setToken(token);
        app.getDataSync().updateUserData(userManager.buildUserData());
    }
}
