/*
 * Tests how a followed trip's notifications are kept and delivered. Each test clears the local
 * Firestore cache, starts the activity, and adds a second DataManager whose listener is that
 * activity. follow() searches and follows a solution; after that the tests read the
 * tripNotifications collection and the app's local storage, which resync() writes back to
 * Firestore. Dialogs are opened by clicking their opener views on the activity. Pushes go through
 * a freshly set-up MessagingService, and notification actions are played by handing their saved
 * intents to the receiver directly.
 */
package app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TableLayout;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.messaging.RemoteMessage;

import app.data.DataManager;
import app.task.FollowTrainTask;
import app.trip.RouteSearch;
import app.trip.Trip;
import app.util.DateUtils;
import eu.ralmetix.oraritrenitalia.BackendTestBase;
import eu.ralmetix.oraritrenitalia.R;
import eu.ralmetix.oraritrenitalia.UserManager;
import eu.ralmetix.oraritrenitalia.notifications.MessagingService;
import eu.ralmetix.oraritrenitalia.notifications.TripNotificationActionsReceiver;
import ui.notifications.NotificationsView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Trip notifications: a followed trip's documents in the Firestore stand-in, the notifications
 * page and its two dialogs hosted by MainActivity, the pushes and the notification action.
 */
@RunWith(RobolectricTestRunner.class)
public class TripNotificationsTest extends BackendTestBase {

    /**
     * The notification store is read through this manager, so it must be created after the
     * activity's own manager (see setUp).
     */
    private DataManager manager;

    @Before
    public void setUp() {
        // Clears Firestore's local cache so the documents one test writes are never seen by the
        // next.
        FirebaseFirestore.getInstance().clearPersistence();
        start(null);
        // created after the activity's own, so the notification store follows this list
        manager = new DataManager(app);
        manager.setListener(activity);
    }

    /** Searches Milano - Roma tomorrow from 08:00 and follows the first solution. */
    private Trip follow() {
        // searchRoutes comes from the base class and returns a search whose solutions are already
        // loaded.
        RouteSearch search = searchRoutes(manager);
        // Selects the first solution by its timestamp and number, which FollowTrainTask then
        // follows.
        search.findRoute(search.get(0).getTimestamp(), search.get(0).getNumber());
        new FollowTrainTask().start(manager);
        // The follow task finishes on the main looper, so the store is filled only after idling.
        idle();
        // The followed trip is the first entry of the store, since each test follows just one
        // trip.
        return manager.getStore().get(0).getTrip();
    }

    /**
     * Calls getResult on the query task right away, so it relies on the read having completed by
     * the time get returns.
     */
    private static List<QueryDocumentSnapshot> documents(String collection) {
        List<QueryDocumentSnapshot> found = new ArrayList<>();
        for (QueryDocumentSnapshot document : FirebaseFirestore.getInstance().collection(collection).get().getResult())
            found.add(document);
        return found;
    }

    /**
     * Returns the fields of the document with this id, or null when the collection has no such
     * document.
     */
    private static Map<String, Object> document(String collection, String id) {
        for (QueryDocumentSnapshot document : documents(collection))
            if (document.getId().equals(id)) return document.getData();
        return null;
    }

    /**
     * Gives the leg's departure time moved back by some minutes, in the app's time format. For
     * example, 08:15 minus 10 gives 08:05, and the date is taken into account across midnight.
     */
    private static String minus(Trip.Leg leg, int minutes) {
        Calendar calendar = DateUtils.parseDateTime(leg.getDate(), leg.getDepartureTime());
        calendar.add(Calendar.MINUTE, -minutes);
        return DateUtils.formatTime(calendar);
    }

    /**
     * Idling after the click lets the dialog fragment be added, so findFragmentByTag can find it.
     */
    private View showDialog(View opener, String tag) {
        opener.performClick();
        idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /**
     * Arguments go key, value, key, value. Each pair becomes a string entry of the push payload.
     */
    private void push(String... pairs) {
        Bundle data = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) data.putString(pairs[i], pairs[i + 1]);
        // setupService creates and sets up a new service each time, so no state is carried over
        // from an earlier push.
        Robolectric.setupService(MessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    /**
     * The notification id is the digitsDepArr value, so the tests look the notification up by that
     * number. The station and time fields come from the leg.
     */
    private void pushTrip(String id, Trip.Leg leg, String actionType) {
        push("notificationType", "TRIP", "notificationID", id, "digitsDepArr", "8001200",
                "depTime", leg.getDepartureTime(), "depStation", leg.getDepartureStation(),
                "arrTime", leg.getArrivalTime(), "arrStation", leg.getArrivalStation(),
                "trainType", leg.getType(), "trainNum", leg.getName(), "statusType", "LATE",
                "delayMinutes", "7", "lastUpdate", "08:10", "lastLocation", "Bologna",
                "actionType", actionType, "firstNotification", "1");
    }

    private static Notification.Action tapAction(Notification notification, Context context) {
        Notification.Action action = notification.actions[0];
        // Delivers the action's saved intent straight to the receiver, which does what a tap on
        // the action does. The action is returned so its title can be checked afterwards.
        new TripNotificationActionsReceiver().onReceive(context, shadowOf(action.actionIntent).getSavedIntent());
        return action;
    }

    @Test
    public void followingCreatesOneDocumentPerLegAndUnfollowingDeletesThem() {
        Trip trip = follow();
        List<QueryDocumentSnapshot> docs = documents("tripNotifications");
        // One document per leg of the trip.
        assertEquals(trip.getLegCount(), docs.size());
        Map<String, Object> doc = docs.get(0).getData();
        Trip.Leg leg = trip.getLeg(0);
        assertEquals(app.getUserManager().getUid(), doc.get("authUID"));
        assertEquals(app.getUserManager().getToken(), doc.get("instanceIdToken"));
        assertEquals(trip.getCode(), doc.get("routeCode"));
        // Firestore hands back whole numbers as Long, hence 0L for the first leg.
        assertEquals(0L, doc.get("legIndex"));
        assertEquals(leg.getDepartureTime(), doc.get("depTime"));
        // By default a leg's notification time is 10 minutes before its departure.
        assertEquals(minus(leg, 10), doc.get("notificationTime"));

        // a document saved under this device's older token is kept, with its time, and takes the new token
        String id = docs.get(0).getId();
        // The token is made stale both in Firestore and in local storage, as if it had been stored
        // under an older token.
        FirebaseFirestore.getInstance().collection("tripNotifications").document(id).update("instanceIdToken", "older");
        app.getStorage().getNotificationData(id).put("instanceIdToken", "older");
        app.getStorage().resync();
        // After the resync the same document is kept and now holds the current token, with its
        // notification time unchanged.
        assertEquals(app.getUserManager().getToken(), document("tripNotifications", id).get("instanceIdToken"));
        assertEquals(minus(leg, 10), document("tripNotifications", id).get("notificationTime"));

        // as DataFragment.removeFollowedRoute does
        manager.getStore().remove(app, trip.getCode());
        // Removing the route from the store and resyncing deletes every document of its legs.
        app.getStorage().resync();
        assertTrue(documents("tripNotifications").isEmpty());
    }

    @Test
    public void timeDialogSavesTheLegsTimeAndMode() {
        Trip trip = follow();
        // The page is built directly with the activity as its context. It shows one table row per
        // leg.
        NotificationsView page = new NotificationsView(activity, null, trip, true);
        TableLayout rows = page.findViewById(R.id.table_layout);
        assertEquals(trip.getLegCount(), rows.getChildCount());

        // Tapping a leg's row opens the time dialog for that leg.
        View dialog = showDialog(rows.getChildAt(0), "notificationDialog");
        // One plus click moves the notification one minute later, from 10 to 9 minutes before
        // departure.
        dialog.findViewById(R.id.plus).performClick();
        // Turning keep_me_updated on and then picking update_until_arr sets the update mode the
        // positive button saves.
        dialog.findViewById(R.id.keep_me_updated).performClick();
        dialog.findViewById(R.id.update_until_arr).performClick();
        dialog.findViewById(R.id.positive_button).performClick();

        // The first id is the one for leg 0, whose row was opened.
        String id = app.getStorage().getNotificationIds(trip.getCode())[0];
        Map<String, Object> doc = document("tripNotifications", id);
        assertEquals(minus(trip.getLeg(0), 9), doc.get("notificationTime"));
        assertEquals("UPDATE_UNTIL_ARR", doc.get("mode"));
    }

    @Test
    public void repeatDaysSaveAndReadBack() {
        Trip trip = follow();
        // the repeat switch on, as DataFragment.updateFollowed does
        manager.getStore().setFollowed(trip.getCode(), true);
        app.getStorage().resync();
        // Repeat days hold one Y or N per day, starting on Monday. The default is the five working
        // days.
        assertEquals("YYYYYNN", app.getStorage().getRepeatDays(trip.getCode()));

        NotificationsView page = new NotificationsView(activity, null, trip, true);
        // The days row is shown once the trip repeats, and tapping it opens the repeat days
        // dialog.
        assertEquals(View.VISIBLE, page.findViewById(R.id.days_layout).getVisibility());
        View dialog = showDialog(page.findViewById(R.id.days_layout), "repeatDaysDialog");
        // Toggling Monday off and Saturday on turns "YYYYYNN" into "NYYYYYN".
        dialog.findViewById(R.id.day_monday).performClick();
        dialog.findViewById(R.id.day_saturday).performClick();
        dialog.findViewById(R.id.positive_button).performClick();

        assertEquals("NYYYYYN", app.getStorage().getRepeatDays(trip.getCode()));
        String id = app.getStorage().getNotificationIds(trip.getCode())[0];
        // The dialog saves the days both in local storage and on the leg's Firestore document.
        assertEquals("NYYYYYN", document("tripNotifications", id).get("repeatDays"));
    }

    @Test
    public void tripPushShowsItsActionAndTheActionUpdatesThenStops() {
        Trip trip = follow();
        String id = app.getStorage().getNotificationIds(trip.getCode())[0];
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);

        pushTrip(id, trip.getLeg(0), "UPDATE_UNTIL_ARR");
        // Trip notifications are posted under the id taken from digitsDepArr.
        Notification notification = shadowOf(notifications).getNotification(8001200);
        assertEquals("followedtrips", notification.getChannelId());
        // The text is built from delayMinutes, lastUpdate and lastLocation.
        assertEquals("7 min late @ 08:10 Bologna", notification.extras.getString(Notification.EXTRA_TEXT));
        // Handling the push also stamps lastReceived on the leg's document.
        assertNotNull(document("tripNotifications", id).get("lastReceived"));

        // The first action tap sets the update mode on the document and records a request joining
        // the mode and the last location with a bar.
        assertEquals("Update until arrival", tapAction(notification, app).title);
        assertEquals("UPDATE_UNTIL_ARR", document("tripNotifications", id).get("mode"));
        assertEquals("UPDATE_UNTIL_ARR|Bologna", document("various", "ongoingNotificationRequests").get(id));

        // The tap posts a new notification under the same id, so it is read again to get its new
        // action.
        notification = shadowOf(notifications).getNotification(8001200);
        assertEquals("Stop updates", tapAction(notification, app).title);
        // Stopping clears the mode and records STOP_UPDATES as the request. It also removes the
        // notification.
        assertNull(document("tripNotifications", id).get("mode"));
        assertEquals("STOP_UPDATES", document("various", "ongoingNotificationRequests").get(id));
        assertNull(shadowOf(notifications).getNotification(8001200));
    }

    @Test
    public void newsPushShowsANewsNotification() {
        push("notificationType", "NEWS", "title", "Strike on Friday", "message", "Regional trains stop",
                "url", "https://news.example/strike");
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // News pushes have no digitsDepArr, so the notification is taken as the only one posted.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("news", notification.getChannelId());
        assertEquals("Strike on Friday", notification.extras.getString(Notification.EXTRA_TITLE));
        // The news notification's single action uses the app's "click for more info" string.
        assertEquals(app.getString(R.string.notification_click_for_more_infos), notification.actions[0].title);
    }

    @Test
    public void userManagerCreatesTheChannels() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Both channels are deleted first, so the assertions only pass if constructing UserManager
        // creates them again.
        notifications.deleteNotificationChannel("followedtrips");
        notifications.deleteNotificationChannel("news");
        new UserManager(app);
        // Trip updates get high importance and news default importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("followedtrips").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, notifications.getNotificationChannel("news").getImportance());
    }
}
