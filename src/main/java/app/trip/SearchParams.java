/*
 * Reads the fields of a short-link answer once and exposes them unchanged; missing strings become
 * empty and a missing time becomes 0.
 */
package app.trip;

import org.json.JSONObject;

/**
 * The search a short link stands for: stations, departure time of the linked trip (unix
 * seconds), its number and the passengers.
 */
public class SearchParams {

    private final String origin;
    private final String destination;
    private final Long time;
    private final String key;
    private final String passengers;

    public SearchParams(JSONObject json) {
        origin = json.optString("o");
        destination = json.optString("d");
        // optLong returns a primitive that is boxed here, so getTime never returns null.
        time = json.optLong("t");
        key = json.optString("k");
        passengers = json.optString("p");
    }

    public Long getTime() {
        return time;
    }

    public String getKey() {
        return key;
    }

    public String getOrigin() {
        return origin;
    }

    public String getDestination() {
        return destination;
    }

    public String getPassengers() {
        return passengers;
    }
}
