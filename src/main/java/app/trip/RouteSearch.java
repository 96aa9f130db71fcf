/*
 * Collects the solutions of one search as Trip objects and keeps the state around them: the
 * selected solution, error fields, paging key and display extras. updateFromResponse is the only
 * place solutions enter; it merges them by isSameTrip, re-sorts by departure timestamp and, for
 * the later answer, moves the selected reference to the replacing object. findRoute and
 * replaceTrip then work on that merged list, and sortedBy hands out a shallow copy ordered by
 * price or duration for display. The mutating methods are synchronized because the two answers may
 * arrive on different threads.
 */
package app.trip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import trains.WebserviceResponse;
import util.JsonUtils;

/**
 * The solutions of one search, in departure order. The first answer and the later one arrive on
 * two threads in either order and are merged here: a solution is identified by its departure
 * timestamp and number, and the later answer (with prices) replaces what the first one gave,
 * unless its details were already loaded. Only the later answer carries the next-page key and
 * the extras (results button, banner, car-ride search id, count).
 */
public class RouteSearch extends ArrayList<Trip> {

    /**
     * The button shown above the results; without a URL only its label shows. When it does not
     * open in the browser, a dialog with its title and message offers its action (a search URL).
     */
    public static class ResultsButtonInfo {
        /**
         * The raw JSON is kept and each getter reads it on demand; missing text fields give empty
         * strings.
         */
        private final JSONObject json;

        ResultsButtonInfo(JSONObject json) {
            this.json = json;
        }

        public String getLabel() {
            return json.optString("l");
        }

        public String getText() {
            return json.optString("x");
        }

        public String getUrl() {
            return JsonUtils.getString(json, "u");
        }

        public boolean opensInBrowser() {
            return json.optBoolean("w");
        }

        public String getTitle() {
            return json.optString("ti");
        }

        public String getMessage() {
            return json.optString("m");
        }

        public String getAction() {
            return json.optString("a");
        }
    }

    private final String origin;
    private final String destination;
    private final String timeCondition;
    private final String passengers;

    private String error;
    private String errorMessage;
    private String errorExtra;
    private String nextKey;
    private boolean prices;
    /**
     * Text as the server sends it; "0" until a later answer sets it.
     */
    private String resultsCount = "0";
    private String carpoolSearchId;
    private PromoBanner promoBanner;
    private ResultsButtonInfo resultsButton;
    /**
     * 0 means departure order; only copies made by sortedBy carry another value.
     */
    private int sortType = 0;
    private Trip selected;
    /**
     * Set once by countSearch and never cleared; the private copy constructor doesn't carry it, so
     * a sorted copy starts uncounted.
     */
    private boolean counted;

    /**
     * timeCondition has the form yyyy-MM-dd-HH; passengers is the selection, e.g. "Aa2-Ca1".
     */
    public RouteSearch(String origin, String destination, String timeCondition, String passengers) {
        this.origin = origin;
        this.destination = destination;
        this.timeCondition = timeCondition;
        this.passengers = passengers;
    }

    private RouteSearch(RouteSearch other, int sortType) {
        // Shallow copy: both lists share the same Trip objects, so details merged into one show in
        // the other.
        super(other);
        this.origin = other.origin;
        this.destination = other.destination;
        this.timeCondition = other.timeCondition;
        this.passengers = other.passengers;
        this.error = other.error;
        this.errorMessage = other.errorMessage;
        this.errorExtra = other.errorExtra;
        this.nextKey = other.nextKey;
        this.prices = other.prices;
        this.resultsCount = other.resultsCount;
        this.carpoolSearchId = other.carpoolSearchId;
        this.promoBanner = other.promoBanner;
        this.resultsButton = other.resultsButton;
        this.selected = other.selected;
        this.sortType = sortType;
    }

    /**
     * Returns false when the answer is an error or has no data. An error is kept only while the
     * search has no solutions, so a failed answer never hides what the other one brought.
     */
    public synchronized boolean updateFromResponse(WebserviceResponse response, boolean later) {
        JSONObject data = response.getData();
        // A failed answer returns before touching the solutions or the extras.
        if (response.getError() != null || data == null) {
            if (isEmpty()) {
                // An answer with no data and no error code is recorded as INVALID_RESPONSE.
                error = response.getError() != null ? response.getError() : "INVALID_RESPONSE";
                errorMessage = response.getErrorMessage();
                errorExtra = response.getErrorLink();
            }
            return false;
        }
        // A successful answer clears any error the other answer left, even when it brings no
        // solutions.
        error = null;
        errorMessage = null;
        errorExtra = null;
        try {
            JSONArray solutions = data.getJSONArray("sol");
            for (int i = 0; i < solutions.length(); i++) {
                // Each trip gets the searched day, so timeCondition must have at least ten
                // characters.
                Trip trip = new Trip(solutions.getJSONObject(i), getSearchDate());
                int index = indexOfTrip(trip);
                // New solutions are appended; a known one is replaced only by the later answer and
                // only while its details aren't linked, so loaded details are never overwritten by
                // a plain result.
                if (index < 0) {
                    add(trip);
                } else if (later && !get(index).isLinked()) {
                    // Identity decides, so the selection follows the replacing object.
                    if (get(index) == selected)
                        selected = trip;
                    set(index, trip);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Restores departure order after the appends; Collections.sort is stable, so equal
        // timestamps keep their insertion order.
        Collections.sort(this, new Comparator<Trip>() {
            @Override
            public int compare(Trip a, Trip b) {
                return a.getTimestamp().compareTo(b.getTimestamp());
            }
        });
        // Once either answer reports prices, hasPrices stays true.
        prices |= data.optBoolean("prc");
        if (later) {
            // isNull is true both for a missing key and for JSON null, and either ends paging.
            nextKey = data.isNull("next") ? null : data.optString("next");
            resultsCount = data.optString("cnt", "0");
            carpoolSearchId = JsonUtils.getString(data, "cps");
            // Each later answer sets or clears the banner and button, so they reflect the latest
            // page.
            promoBanner = data.has("bn") ? new PromoBanner(data.optJSONObject("bn")) : null;
            resultsButton = data.has("rb") ? new ResultsButtonInfo(data.optJSONObject("rb")) : null;
        }
        return true;
    }

    /**
     * Linear scan by isSameTrip; the first match wins.
     */
    private int indexOfTrip(Trip trip) {
        for (int i = 0; i < size(); i++) {
            if (get(i).isSameTrip(trip))
                return i;
        }
        return -1;
    }

    /**
     * Finds the solution by departure timestamp and number and makes it the selected one.
     */
    public synchronized Trip findRoute(Long timestamp, String number) {
        for (Trip trip : this) {
            // A miss leaves the previous selection in place.
            if (trip.matchesKey(timestamp, number)) {
                selected = trip;
                return trip;
            }
        }
        return null;
    }

    /**
     * The selected solution, or null.
     */
    public Trip getTrip() {
        return selected;
    }

    /**
     * Puts the fetched details into the matching solution and returns it; a trip no longer in
     * the list is returned as it came.
     */
    public synchronized Trip replaceTrip(Trip trip) {
        int index = indexOfTrip(trip);
        if (index < 0)
            return trip;
        // Returns what mergeWith gives for the stored trip, not the fetched object.
        return get(index).mergeWith(trip);
    }

    /**
     * A sorted copy: 1 by price, 2 by duration, both then by departure; 0 keeps departure order.
     */
    public synchronized RouteSearch sortedBy(final int mode) {
        // The copy takes the mode as its sortType, which the range getters read.
        RouteSearch sorted = new RouteSearch(this, mode);
        if (mode != 0) {
            Collections.sort(sorted, new Comparator<Trip>() {
                @Override
                public int compare(Trip a, Trip b) {
                    int result = mode == 1 ? a.getPriceValue().compareTo(b.getPriceValue())
                            : a.getDurationMinutes().compareTo(b.getDurationMinutes());
                    // Ties fall back to departure time. E.g. two trips at the same price keep the
                    // earlier departure first.
                    return result != 0 ? result : a.getTimestamp().compareTo(b.getTimestamp());
                }
            });
        }
        return sorted;
    }

    public int getSortType() {
        return sortType;
    }

    /**
     * The lowest value of the sort in use, as shown; "" when no solution has one.
     */
    public String getSortedRangeStart() {
        // Takes the first trip with a usable value, so it is the lowest only on a list sorted by
        // this sortType.
        for (Trip trip : this) {
            if (hasSortValue(trip))
                return sortValue(trip);
        }
        return "";
    }

    public String getSortedRangeEnd() {
        // Same scan from the end, giving the highest value of a sorted list.
        for (int i = size() - 1; i >= 0; i--) {
            if (hasSortValue(get(i)))
                return sortValue(get(i));
        }
        return "";
    }

    private boolean hasSortValue(Trip trip) {
        // Any sortType other than 1, including 0, reads the duration.
        return sortType == 1 ? trip.getPriceValue() < 9000 : trip.getDurationMinutes() < 10000;
    }

    private String sortValue(Trip trip) {
        // The price gets a euro sign appended; the duration is shown as Trip formats it.
        return sortType == 1 ? trip.getPrice() + "€" : trip.getDuration();
    }

    /**
     * True the first time it is called once the search has solutions and no error.
     */
    public synchronized boolean countSearch() {
        // E.g. the first call after solutions arrive returns true and every later call false; a
        // call on an empty or failed search returns false without using up the count.
        boolean first = !counted && error == null && !isEmpty();
        counted |= first;
        return first;
    }

    public boolean canLoadMore() {
        return nextKey != null;
    }

    /**
     * yyyy-MM-dd-HH-mm of the first departure the next page starts from.
     */
    public String getNextSearchKey() {
        return nextKey;
    }

    public boolean hasRoutes() {
        return !isEmpty();
    }

    public boolean hasPrices() {
        return prices;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * The link of the error, if the server sent one.
     */
    public String getErrorExtra() {
        return errorExtra;
    }

    public String getFrom() {
        return origin;
    }

    public String getTo() {
        return destination;
    }

    public String getTimeCondition() {
        return timeCondition;
    }

    public String getPassengers() {
        return passengers;
    }

    /**
     * What the server needs to find the solution again: stations, departure, number, passengers.
     */
    public String getTripKey(Trip trip) {
        // Fields joined by "*"; the passengers are the search's, the same for every trip.
        return trip.getDepartureStation() + "*" + trip.getArrivalStation() + "*" + trip.getTimestamp()
                + "*" + trip.getNumber() + "*" + passengers;
    }

    /**
     * The searched day, yyyy-MM-dd.
     */
    public String getSearchDate() {
        // A timeCondition shorter than ten characters throws here.
        return timeCondition.substring(0, 10);
    }

    public String getResultsCount() {
        return resultsCount;
    }

    public String getCarpoolSearchId() {
        return carpoolSearchId;
    }

    public PromoBanner getPromoBanner() {
        return promoBanner;
    }

    public ResultsButtonInfo getResultsButton() {
        return resultsButton;
    }
}
