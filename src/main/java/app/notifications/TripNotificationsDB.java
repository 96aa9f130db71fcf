/*
 * Keeps the signed-in user's trip-notification documents in Firestore in step with the trip list,
 * one document per leg that has a departure time. After construction, initialize and setTripList
 * must be called before resync; the first resync loads the user's documents into
 * notificationsData, and later ones reuse that map. Reconciling matches each leg to a document by
 * leg index, stations and times, creates documents for unmatched legs, refreshes stale device
 * tokens and deletes documents no leg claims. Schedule, mode and repeat-day changes are written to
 * the map and to Firestore together, and live-update start or stop requests go to a shared
 * requests document.
 */
package app.notifications;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import app.trip.RouteList;
import app.trip.Trip;
import app.util.DateUtils;
import app.util.IdGenerator;
import eu.ralmetix.oraritrenitalia.UserManager;
import trains.AppPreferences;

public class TripNotificationsDB {

    /**
     * Supplies the IDs of newly created notification documents.
     */
    private IdGenerator idGenerator = new IdGenerator(20);
    private FirebaseFirestore firestore;
    private UserManager user;
    /**
     * Document ID to field map for this user's notifications; null until a query succeeds, and
     * reset to null by initialize.
     */
    private Map notificationsData;
    private RouteList tripList;
    /**
     * True while a query runs and, after a successful one, until initialize; resync consults it
     * only while the map is null.
     */
    private boolean syncInProgress;
    /**
     * One-shot listener, cleared after it is notified.
     */
    private SyncListener syncListener;
    private AppPreferences settings;

    public TripNotificationsDB(Context context) {
        settings = new AppPreferences(context);
    }

    /**
     * Writes the repeat setting of one leg's document and adjusts its schedule to match. A
     * non-null value clears the single date; the all-N value also clears time and mode, and
     * leaving all-N restores a time from the advance setting. A null value drops repetition and
     * gives the notification a date again. The local map changes before the merge write, so
     * readers see it at once; null entries are stored as null fields.
     */
    private void updateNotificationRepeatDays (String notificationID, Trip.Leg leg, String repeatDays) {

        Log.d("TRENIT","updateRepeatDaysByNotificationID" + notificationID + "/" + repeatDays);

        // The ID must be present in notificationsData, which must already be loaded.
        Map localData = (Map) notificationsData.get(notificationID);
        String prevRepeatDays = (String) localData.get("repeatDays");

        Map updateData = new HashMap();
        updateData.put("repeatDays", repeatDays);
        updateData.put("lastUpdated", FieldValue.serverTimestamp());
        if (repeatDays != null) {
            updateData.put("notificationDate", null);
            if (repeatDays.equals("NNNNNNN")) {
                updateData.put("notificationTime", null);
                updateData.put("mode", null);
            } else if ((prevRepeatDays != null) && prevRepeatDays.equals("NNNNNNN")) {
                Calendar startCal = getNotificationTime(leg.getDate(), leg.getDepartureTime());
                if (startCal != null) {
                    updateData.put("notificationTime", DateUtils.formatTime(startCal));
                }
            }
        } else {
            // The advance can move the notification to the day before the leg.
            Calendar startCal = getNotificationTime(leg.getDate(), leg.getDepartureTime());
            // With no advance set, the leg's own date is used.
            updateData.put("notificationDate", startCal != null ? DateUtils.formatDate(startCal) : leg.getDate());
        }

        localData.putAll(updateData);

        firestore
                .collection("tripNotifications")
                .document(notificationID)
                .set(updateData, SetOptions.merge());
    }

    /**
     * Stores a new document for one leg, locally and in Firestore. Date and time are set only when
     * an advance is configured, and the stored token identifies this device.
     */
    private void createNotification (Trip trip, int legIndex) {

        String notificationID = idGenerator.nextId();
        Trip.Leg leg = trip.getLeg(legIndex);

        Map newNotificationData = new HashMap<>();
        newNotificationData.put("datasource", trip.getDatasource());
        newNotificationData.put("routeCode",trip.getCode());
        // Stored as a long because Firestore returns integers as Long, which matchesLeg casts
        // back.
        newNotificationData.put("legIndex",(long)legIndex);
        newNotificationData.put("trainType", leg.getType());
        newNotificationData.put("trainNum", leg.getName());
        newNotificationData.put("depStation", leg.getDepartureStation());
        newNotificationData.put("arrStation", leg.getArrivalStation());
        newNotificationData.put("depTime", leg.getDepartureTime());
        newNotificationData.put("arrTime", leg.getArrivalTime());

        Calendar startCal = getNotificationTime(leg.getDate(), leg.getDepartureTime());
        if (startCal != null) {
            newNotificationData.put("notificationDate", DateUtils.formatDate(startCal));
            newNotificationData.put("notificationTime", DateUtils.formatTime(startCal));
        }
        newNotificationData.put("originalRouteDepUnixTime", trip.getTimestamp());
        newNotificationData.put("authUID",user.getUid());
        newNotificationData.put("instanceIdToken",user.getToken());
        newNotificationData.put("osType","android");
        newNotificationData.put("firstCreated",FieldValue.serverTimestamp());
        newNotificationData.put("lastUpdated",FieldValue.serverTimestamp());

        // Added after reconcileNotifications has listed its deletion candidates, so a document
        // created during that pass is not deleted by it.
        notificationsData.put(notificationID, newNotificationData);

        Log.d("TRENIT","newNotificationData: " + newNotificationData.toString());

        firestore
                .collection("tripNotifications")
                .document(notificationID)
                .set(newNotificationData);
    }

    public static void sendOngoingRequest (String id, String mode) {
        sendOngoingRequestWithValue(id, mode, null);
    }
    /**
     * All requests share one document with one field per notification ID; the merge keeps the
     * other IDs' requests.
     */
    public static void sendOngoingRequestWithValue (String id, String mode, String value) {

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        Map request = new HashMap();
        // The request is the mode, followed by "|" and the value when one is given (never for STOP_UPDATES).
        String inst = !mode.equals("STOP_UPDATES") && (value != null) ? mode + "|" + value : mode;
        // E.g. mode UPDATE_UNTIL_ARR with value 5 stores "UPDATE_UNTIL_ARR|5" under the ID, while
        // STOP_UPDATES stores just "STOP_UPDATES".
        request.put(id, inst);
        firestore
                .collection("various")
                .document("ongoingNotificationRequests")
                .set(request, SetOptions.merge());
    }

    /**
     * The ID must be in the loaded map. A stop request is sent first for a notification in a
     * live-update mode, then the entry leaves the map and Firestore.
     */
    private void deleteNotification (String notificationID) {

        Map localData = (Map) notificationsData.get(notificationID);
        String mode = (String) localData.get("mode");
        if (isUpdateUntilMode(mode)) {
            sendOngoingRequestWithValue(notificationID, "STOP_UPDATES", null);
        }

        notificationsData.remove(notificationID);

        firestore
                .collection("tripNotifications")
                .document(notificationID)
                .delete();
    }

    /**
     * Loads every document whose authUID is the current user's, then reconciles; syncInProgress
     * keeps resync from starting a second query meanwhile.
     */
    private void queryAndSyncData() {
        syncInProgress = true;
        Log.d ("TRENIT", "TripNotificationsDB.queryAndSyncData() called");
        firestore
                .collection("tripNotifications")
                .whereEqualTo("authUID", user.getUid())
                .get()
                .addOnCompleteListener(new OnCompleteListener <QuerySnapshot> () {
                    @Override
                    public void onComplete(Task <QuerySnapshot> task) {
                        Log.d("TRENIT","QUERY OnComplete " + user.getUid());
                        // Only a successful query replaces the map and reconciles. After a
                        // failure the map stays null, so the next resync queries again.
                        if (task.isSuccessful()) {
                            notificationsData = new HashMap();
                            for (QueryDocumentSnapshot document: task.getResult()) {
                                notificationsData.put(document.getId(),document.getData());
                                Log.d ("TRENIT", "DATA RETRIEVED: " + document.getId() + " => " + document.getData());
                            }
                            reconcileNotifications();
                        } else {
                            Log.d ("TRENIT", "TASK FAILED: ", task.getException());
                            syncInProgress = false;
                        }
                    }
                });
    }

    /**
     * Brings the documents in line with the trip list, then notifies and clears any pending
     * listener.
     */
    private void reconcileNotifications() {

        ArrayList toBeDeletedNotifications = new ArrayList();
        // Every known ID starts as a deletion candidate, and a leg removes its match. A match
        // stored with an older token of this device gets the current one.
        toBeDeletedNotifications.addAll(notificationsData.keySet());

        // Analyze every trip of the list.
        for (RouteList.TripEntry tripEntry : (Iterable<RouteList.TripEntry>) new RouteList(tripList)) {
            String routeCode = tripEntry.getKey();
            Trip trip = tripEntry.getTrip();
            Trip.Leg[] legs = trip.getLegs();

            for (int legIndex = 0; legIndex < legs.length; legIndex++) {
                Trip.Leg leg = legs[legIndex];
                // Legs with a "--:--" departure get no document, and an existing one for them
                // stays a deletion candidate.
                if (!leg.getDepartureTime().equals("--:--")) {
                    String notificationID = null;
                    Map localData = null;
                    boolean matchFound = false;
                    Iterator it;
                    // The first matching document wins; a second document matching the same leg
                    // stays a candidate and is deleted.
                    for (it = notificationsData.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry mapEntry = (Map.Entry) it.next();
                        notificationID = (String) mapEntry.getKey();
                        localData = (Map) mapEntry.getValue();

                        if (matchesLeg(trip, legIndex, localData)) {
                            matchFound = true;
                            // Repeat days are read from the first leg's document but set for the
                            // whole trip: a favourite without them gets all-N when it has no time,
                            // or YYYYYNN when it has one, and a trip no longer favourite loses
                            // them. This changes only map values, not keys, so the enclosing
                            // iteration stays valid.
                            if (legIndex == 0) {
                                if (tripEntry.isFavourite() && (localData.get("repeatDays") == null)) {
                                    if (localData.get("notificationTime") == null) {
                                        setRepeatDaysForTrip(routeCode, "NNNNNNN");
                                    } else {
                                        setRepeatDaysForTrip(routeCode, "YYYYYNN");
                                    }
                                } else if (!tripEntry.isFavourite() && (localData.get("repeatDays") != null)) {
                                    setRepeatDaysForTrip(routeCode, null);
                                }
                            }
                            break;
                        }
                    }

                    // An unmatched leg gets a new document and skips the token check and candidate
                    // removal.
                    if (!matchFound) {
                        createNotification (trip, legIndex);
                        continue;
                    }

                    // Only the token field is rewritten, in the map and in Firestore.
                    if (!user.getToken().equals(localData.get("instanceIdToken"))) {
                        localData.put("instanceIdToken", user.getToken());
                        firestore.collection("tripNotifications").document(notificationID)
                                .update("instanceIdToken", user.getToken());
                    }
                    toBeDeletedNotifications.remove(notificationID);
                }
            }
        }

        Iterator it;
        // Deletions run after the scan so the map is not structurally changed while it is
        // iterated.
        for (it = toBeDeletedNotifications.iterator(); it.hasNext();) {
            String notificationID = (String) it.next();
            deleteNotification (notificationID);
        }

        if (syncListener != null) {
            syncListener.onSynced();
            syncListener = null;
        }
    }

    /**
     * Stamps the server time as lastReceived on the document named by the map's notificationID; it
     * needs no initialized instance.
     */
    public static void markReceived (Map notData) {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        String notificationID = (String) notData.get("notificationID");
        firestore
                .collection("tripNotifications")
                .document(notificationID)
                .update("lastReceived",FieldValue.serverTimestamp());
    }

    /**
     * Applies one repeat value to the first matching document of each leg; does nothing while the
     * map is not loaded. The route must exist in the trip list.
     */
    public void setRepeatDaysForTrip(String routeCode, String repeatDays) {

        Trip trip = tripList.findTrip(routeCode);

        int legCount = trip.getLegCount();
        for (int legIndex = 0; legIndex < legCount; legIndex++) {
            if (notificationsData == null) continue;
            for (Iterator it = notificationsData.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry mapEntry = (Map.Entry) it.next();
                String notificationID = (String) mapEntry.getKey();
                Map localData = (Map) mapEntry.getValue();
                Trip.Leg leg = trip.getLeg(legIndex);
                if (matchesLeg(trip, legIndex, localData)) {
                    updateNotificationRepeatDays(notificationID, leg, repeatDays);
                    break;
                }
            }
        }
    }

    /*
     Returns the departure date/time moved back by the advance minutes set in the preferences,
     or null when no positive advance is set.
     */
    public Calendar getNotificationTime (String date, String departureTime) {

        // With an advance of 30 minutes, an 08:10 departure gives 07:40; zero or a negative value
        // means no advance.
        int prefTimeToDep = settings.getNotificationMinutesBeforeDeparture();
        if (prefTimeToDep > 0) {
            Calendar startCal = DateUtils.parseDateTime(date,departureTime);
            startCal.add(Calendar.MINUTE, -prefTimeToDep);
            return startCal;
        } else {
            return null;
        }
    }

    public Map getNotificationData (String notificationID) {
        return notificationsData != null ? (Map) notificationsData.get(notificationID) : null;
    }

    /**
     * Returns one slot per leg holding the first matching document ID or null; all slots stay null
     * while the map is not loaded, and null is returned for an unknown route.
     */
    public String[] getNotificationIds (String routeCode) {
        Trip trip = tripList.findTrip(routeCode);
        if (trip != null) {
            int legCount = trip.getLegCount();
            String[] ids = new String[legCount];
            for (int legIndex = 0; legIndex < legCount; legIndex++) {
                if (notificationsData == null) continue;
                for (Iterator it = notificationsData.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry mapEntry = (Map.Entry) it.next();
                    String notificationID = (String) mapEntry.getKey();
                    Map localData = (Map) mapEntry.getValue();
                    if (matchesLeg(trip, legIndex, localData)) {
                        ids[legIndex] = notificationID;
                        break;
                    }
                }
            }
            return ids;
        } else {
            return null;
        }
    }


    /**
     * Repeat days are kept on the first leg's document, so only that one is read.
     */
    public String getRepeatDays(String routeCode) {
        String[] ids = getNotificationIds(routeCode);
        if ((ids != null) && (ids.length > 0)) {
            Map data = getNotificationData(ids[0]);
            if (data != null) return (String) data.get("repeatDays");
        }
        return null;
    }

    /**
     * Binds the user and drops loaded data and the query flag, so the next resync queries again
     * for this user.
     */
    public void initialize (UserManager user) {
        Log.d ("TRENIT", "TripNotificationsDB.initialize() " + user.getUid());
        this.user = user;
        this.firestore = FirebaseFirestore.getInstance();
        notificationsData = null;
        syncInProgress = false;
    }

    /**
     * Both strings use the fixed-width yyyy-MM-dd HH:mm form in Rome time, so comparing them as
     * text orders them as times. A null date means today: time 09:30 checked at 10:00 counts as
     * passed, while the current minute does not.
     */
    public boolean isTimePassed (String date, String time) {

        DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ITALY);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
        Date nowTime = new Date();
        String now = dateFormatter.format(nowTime);
        String checkTime = date != null ? date + " " + time : now.substring(0,10) + " " + time;
        return now.compareTo(checkTime)>0;
    }

    public boolean hasUser() {
        return user != null;
    }

    public boolean isInitialized() {
        // Ready only with a user, a uid and a token; the uid filters the query and the token is
        // written into documents.
        return (user == null || user.getUid() == null || user.getToken() == null) ? false : true;
    }

    public boolean isUpdateUntilMode (String mode) {
        return mode != null && (mode.equals("UPDATE_UNTIL_DEP") || mode.equals("UPDATE_UNTIL_ARR"));
    }

    /**
     * Matches a document to a leg by leg index, both stations and both times; for future trips the
     * route timestamp must also equal the stored one. The stored legIndex must be a Long.
     */
    public boolean matchesLeg(Trip trip, int legIndex, Map localData) {
        // For future trips the original departure time of the route must match too.
        if (trip.isFuture() && !trip.getTimestamp().equals(localData.get("originalRouteDepUnixTime"))) return false;
        Trip.Leg leg = trip.getLeg(legIndex);
        int localIndex = ((Long) localData.get("legIndex")).intValue();
        String localDepStation = (String) localData.get("depStation");
        String localArrStation = (String) localData.get("arrStation");
        String localDepTime = (String) localData.get("depTime");
        String localArrTime = (String) localData.get("arrTime");
        if ((legIndex == localIndex) &&
                (leg.getDepartureStation().equals(localDepStation)) &&
                (leg.getArrivalStation().equals(localArrStation)) &&
                (leg.getDepartureTime().equals(localDepTime)) &&
                (leg.getArrivalTime().equals(localArrTime))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * With data loaded it reconciles at once; otherwise it starts a query only when ready and none
     * is running, and otherwise does nothing.
     */
    public void resync() {
        Log.d ("TRENIT", "TripNotificationsDB.resync() called");
        if (notificationsData != null) {
            reconcileNotifications();
        } else if (isInitialized() && !syncInProgress) {
            queryAndSyncData();
        }
    }

    /**
     * The listener fires after the next reconcile; if this call starts neither a query nor a
     * reconcile, it waits for a later one or is replaced by the next call.
     */
    public void resyncWithListener (SyncListener listener) {
        syncListener = listener;
        resync();
    }

    public void setTripList(RouteList tripList) {
        this.tripList = tripList;
    }

    /**
     * Updates the mode locally when loaded and always in Firestore; a Firestore update needs the
     * document to exist.
     */
    public void setMode (String notificationID, String mode) {

        // Update current data.
        if (notificationsData != null) {
            Map localData = (Map) notificationsData.get(notificationID);
            if (localData != null) {
                localData.put("mode",mode);
            }
        }

        FirebaseFirestore.getInstance()
                .collection("tripNotifications")
                .document(notificationID)
                .update("mode", mode, "lastUpdated", FieldValue.serverTimestamp());
    }

    /**
     * Sets date, time and mode of one loaded document. Repeating notifications keep no single
     * date; giving an all-N document a time switches it to YYYYYNN, and clearing the time on the
     * first leg switches it to all-N.
     */
    public void updateNotificationSchedule (String notificationID, String notificationDate, String notificationTime, String newMode) {

        Map localData = (Map) notificationsData.get(notificationID);
        int localIndex = ((Long) localData.get("legIndex")).intValue();
        String repeatDays = (String) localData.get("repeatDays");
        String prevMode = (String) localData.get("mode");

        Map updateData = new HashMap();
        if (repeatDays == null) {
            updateData.put("notificationDate", notificationDate);
        }
        updateData.put("notificationTime", notificationTime);
        updateData.put("mode",newMode);
        updateData.put("lastUpdated", FieldValue.serverTimestamp());
        if (repeatDays != null) {
            if (notificationTime != null) {
                if (repeatDays.equals("NNNNNNN")) {
                    updateData.put("repeatDays","YYYYYNN");
                }
            } else {
                if (localIndex == 0) {
                    updateData.put("repeatDays","NNNNNNN");
                }
            }
        }

        localData.putAll(updateData);

        firestore.collection("tripNotifications")
                .document(notificationID)
                .set(updateData, SetOptions.merge());

        // Entering a live-update mode starts updates now only if the scheduled moment has passed;
        // leaving one sends a stop request.
        if (isUpdateUntilMode(newMode)) {
            if (isTimePassed(notificationDate,notificationTime)) {
                sendOngoingRequest(notificationID, newMode);
            }
        } else if (isUpdateUntilMode(prevMode)) {
            sendOngoingRequest(notificationID,"STOP_UPDATES");
        }
    }

    /**
     * Notified once after a reconcile requested through resyncWithListener.
     */
    public interface SyncListener {
        public void onSynced();
    }

}
