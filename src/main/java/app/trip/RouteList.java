/*
 * Followed trips wrapped as home rows, replaced wholesale by each server answer. loadFromJson
 * builds the new entries first, carrying over the local favourite flag and the selected trip by
 * trip code, and swaps them in only when every trip parsed. The selected trip is a separate
 * reference that find sets and a reload repoints to the fresh object with the same code. Most
 * readers and writers are synchronized on the list; the follow limits are static and shared by
 * every instance.
 */
package app.trip;

import android.content.Context;

import app.home.HomeItem;
import util.JsonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The followed trips, as the server keeps them under one list id, in departure order. The
 * favourite flag is set here and sent with the next load of the list (getFavourites), where the
 * server keeps it; a reload keeps the local flag of every trip already in the list.
 */
public class RouteList extends ArrayList<RouteList.TripEntry> {

    /**
     * Follow limits for free and premium users; the server config can change them.
     */
    public static int FREE_LIMIT = 3;
    public static int PAID_LIMIT = 20;

    public class TripEntry extends HomeItem {
        private final Trip trip;

        TripEntry(Trip trip) {
            this.trip = trip;
        }

        public Trip getTrip() {
            return trip;
        }

        @Override
        public String getKey() {
            return trip.getCode();
        }

        @Override
        public String getDeparture() {
            return trip.getDepartureTime() + " " + trip.getDepartureStation();
        }

        @Override
        public String getArrival() {
            return trip.getArrivalTime() + " " + trip.getArrivalStation();
        }

        @Override
        public int getType() {
            return 101;
        }

        @Override
        public Boolean isFavourite() {
            return trip.isFavorite();
        }

        public String getDeparturePlatform() {
            return trip.getDeparturePlatform();
        }

        public boolean isDeparturePlatformConfirmed() {
            return trip.isDepartureChanged();
        }

        public String getArrivalPlatform() {
            return trip.getArrivalPlatform();
        }

        public boolean isArrivalPlatformConfirmed() {
            return trip.isArrivalChanged();
        }
    }

    /**
     * Starts empty and keeps its last value when an answer has no "id".
     */
    private String routeId = "";
    private String resultCode;
    private boolean notifications;
    private Trip selected;

    public RouteList() {
    }

    /**
     * Shallow copy: both lists hold the same TripEntry and Trip objects.
     */
    public RouteList(RouteList other) {
        super(other);
        routeId = other.routeId;
        resultCode = other.resultCode;
        notifications = other.notifications;
        selected = other.selected;
    }

    /**
     * Writes the static limits, so every RouteList sees the new values.
     */
    public void resize(int free, int paid) {
        FREE_LIMIT = free;
        PAID_LIMIT = paid;
    }

    /**
     * Replaces the list with the server's. False when data has no trips array.
     */
    public synchronized boolean loadFromJson(JSONObject data) {
        try {
            JSONArray trips = data.getJSONArray("trips");
            ArrayList<TripEntry> entries = new ArrayList<>();
            for (int i = 0; i < trips.length(); i++) {
                // The second argument is null here, where RouteSearch passes the searched day.
                Trip trip = new Trip(trips.getJSONObject(i), null);
                // Looks in the old entries, which are still in place because clear runs only after
                // the loop.
                Trip old = findTrip(trip.getCode());
                if (old != null)
                    trip.setFavorite(old.isFavorite());
                // Repoints the selection to the new object so getSelected doesn't return the
                // replaced one; if the code is gone, the old object stays selected.
                if (selected != null && selected.getCode() != null && selected.getCode().equals(trip.getCode()))
                    selected = trip;
                entries.add(new TripEntry(trip));
            }
            // routeId survives a missing "id", while notifications falls back to false on every
            // load.
            routeId = data.optString("id", routeId);
            resultCode = JsonUtils.getString(data, "rc");
            notifications = data.optBoolean("ntf");
            // Reached only when every trip parsed; a JSONException leaves the entries, id and
            // flags as they were.
            clear();
            addAll(entries);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getResultCode() {
        return resultCode;
    }

    /**
     * The server's list id, "" before the first follow.
     */
    public String getRouteId() {
        return routeId;
    }

    public boolean hasNotifications() {
        return notifications;
    }

    /**
     * 101 the trip can be followed, 103 it already is, 105 the free limit is reached, 106 the
     * premium limit is reached.
     */
    public synchronized int validateTrip(Trip trip, boolean premium) {
        // A null trip skips the duplicate check and only tests the limit. E.g. with FREE_LIMIT 3
        // and three trips followed, a free user gets 105 for a new trip, while an already followed
        // trip gives 103 before any limit is checked.
        if (trip != null) {
            for (TripEntry entry : this) {
                if (entry.getTrip().isSameTrip(trip))
                    return 103;
            }
        }
        if (!premium && size() >= FREE_LIMIT)
            return 105;
        if (premium && size() >= PAID_LIMIT)
            return 106;
        return 101;
    }

    public synchronized Trip findTrip(String code) {
        if (code != null) {
            for (TripEntry entry : this) {
                // The entry key is the trip code; a null code finds nothing.
                if (code.equals(entry.getKey()))
                    return entry.getTrip();
            }
        }
        return null;
    }

    /**
     * Finds the followed trip and makes it the selected one.
     */
    public Trip find(String code) {
        // The selection is left unchanged when the code isn't followed.
        Trip trip = findTrip(code);
        if (trip != null)
            selected = trip;
        return trip;
    }

    public Trip getSelected() {
        return selected;
    }

    /**
     * The code of the followed trip with a leg of that train number departing at that time
     * ("HH:mm"), or null.
     */
    public synchronized String findCode(String trainNum, String depTime) {
        for (TripEntry entry : this) {
            Trip.Leg[] legs = entry.getTrip().getLegs();
            for (int i = 0; legs != null && i < legs.length; i++) {
                // depTime is the receiver of equals, so it must not be null; missing legs arrays
                // and null legs are skipped.
                if (legs[i] != null && legs[i].getName().equals(trainNum) && depTime.equals(legs[i].getDepartureTime()))
                    return entry.getKey();
            }
        }
        return null;
    }

    /**
     * The codes of the starred trips, comma-separated.
     */
    public synchronized String getFavourites() {
        StringBuilder codes = new StringBuilder();
        for (TripEntry entry : this) {
            // E.g. starred trips A and C out of A, B, C give "A,C"; none starred gives "".
            if (entry.getTrip().isFavorite())
                codes.append(codes.length() > 0 ? "," : "").append(entry.getKey());
        }
        return codes.toString();
    }

    public void setFollowed(String code, boolean followed) {
        Trip trip = findTrip(code);
        // An unknown code does nothing.
        if (trip != null)
            trip.setFavorite(followed);
    }

    public synchronized void remove(Context context, String code) {
        // Backwards so removals don't skip entries; every entry with the code goes.
        for (int i = size() - 1; i >= 0; i--) {
            if (code.equals(get(i).getKey()))
                remove(i);
        }
    }
}
