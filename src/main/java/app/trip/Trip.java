/*
 * Turns a compact JSON trip record into a Trip with summary fields, an array of Leg objects (each
 * with an optional Stop list and LegStatus), and raw ticket data that buildRoutes later parses
 * into RouteDetails. Each JSON constructor catches JSONException, prints it and keeps whatever
 * fields were set before the failure, so most fields may be null or left at their defaults. The
 * summary getters for stations, times and date fall back to the first or last leg when the
 * trip-level key was absent. mergeWith and copyFrom combine this trip with another Trip instance,
 * and isSameTrip and matchesKey compare trips by timestamp and number. getDurationMinutes and
 * getPriceValue turn text into numbers, with sentinel values for missing data.
 */
package app.trip;

import android.content.res.Resources;

import eu.ralmetix.oraritrenitalia.R;

import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Trip {
    /**
     * Holds one ticket entry from the "tk" array as four arrays read from keys "i", "c", "f" and
     * "p". The getters hand back these arrays themselves, and fares is jagged, so its rows may
     * differ in length.
     */
    public class RouteDetails {
        int[] ids;
        String[] codes;
        String[] labels;
        String[][] fares;

        public RouteDetails(JSONObject json) {
            // Keys are read in the order i, c, f, p. A missing key or wrong type jumps out of the
            // try, prints the trace and leaves that array and every later one null, so callers
            // must expect a partly filled object.
            try {
                JSONArray iArray = json.getJSONArray("i");
                this.ids = new int[iArray.length()];
                for (int i = 0; i < this.ids.length; i++) {
                    this.ids[i] = iArray.getInt(i);
                }
                JSONArray cArray = json.getJSONArray("c");
                this.codes = new String[cArray.length()];
                for (int i = 0; i < this.codes.length; i++) {
                    this.codes[i] = cArray.getString(i);
                }
                JSONArray lArray = json.getJSONArray("f");
                this.labels = new String[lArray.length()];
                for (int i = 0; i < this.labels.length; i++) {
                    this.labels[i] = lArray.getString(i);
                }
                JSONArray pArray = json.getJSONArray("p");
                this.fares = new String[pArray.length()][];
                for (int i = 0; i < this.fares.length; i++) {
                    JSONArray row = pArray.getJSONArray(i);
                    this.fares[i] = new String[row.length()];
                    for (int j = 0; j < this.fares[i].length; j++) {
                        this.fares[i][j] = row.getString(j);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String[] getCodes() {
            return this.codes;
        }

        /**
         * i indexes the outer "p" array, one row of fares per code.
         */
        public String[] getFares(int i) {
            return this.fares[i];
        }

        public String[] getLabels() {
            return this.labels;
        }

        public int[] getIds() {
            return this.ids;
        }
    }

    public class Leg {

        /**
         * Every key is optional: absent strings stay null and delayMinutes stays 0, which reads
         * the same as a reported delay of zero.
         */
        public class LegStatus {
            int delayMinutes;
            String location;
            String note;
            String orientation;
            String type;
            String updated;

            public LegStatus(JSONObject json) {
                try {
                    if (json.has("t")) {
                        this.type = json.getString("t");
                    }
                    if (json.has("d")) {
                        this.delayMinutes = json.getInt("d");
                    }
                    if (json.has("loc")) {
                        this.location = json.getString("loc");
                    }
                    if (json.has("upd")) {
                        this.updated = json.getString("upd");
                    }
                    if (json.has("or")) {
                        this.orientation = json.getString("or");
                    }
                    if (json.has("n")) {
                        this.note = json.getString("n");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            public int getDelayMinutes() {
                return this.delayMinutes;
            }

            public String getLocation() {
                return this.location;
            }

            public String getUpdated() {
                return this.updated;
            }

            public String getOrientation() {
                return this.orientation;
            }

            public String getNote() {
                return this.note;
            }

            public String getType() {
                return this.type;
            }

            /**
             * The status is plain data with nothing running, so there is nothing to stop.
             */
            public void cancel() {
            }
        }

        /**
         * A Stop is either parsed from JSON or built empty and then filled by setArrivalOnly or
         * setDepartureOnly. stopStatus holds a one-letter code that drives the status helpers
         * below.
         */
        public class Stop {
            String arrival;
            String departure;
            String delay;
            String platform;
            boolean platformChanged;
            String station;
            String stopStatus;

            public Stop() {
            }

            public Stop(JSONObject json) {
                try {
                    // "s", "a" and "d" are required. If one is missing, the later fields,
                    // including delay, stay null rather than falling back to the empty default.
                    this.station = json.getString("s");
                    this.arrival = json.getString("a");
                    this.departure = json.getString("d");
                    if (json.has("p")) {
                        this.platform = json.getString("p");
                        // Keeps at most the first three characters, so "10 bis" becomes "10 " and
                        // a two-character platform is left as is.
                        if (this.platform != null && this.platform.length() > 3) {
                            this.platform = this.platform.substring(0, 3);
                        }
                    }
                    if (json.has("pc")) {
                        this.platformChanged = json.getBoolean("pc");
                    }
                    if (json.has("i")) {
                        this.stopStatus = json.getString("i");
                    }
                    if (json.has("v")) {
                        this.delay = json.getString("v");
                    } else {
                        // An absent delay becomes the empty string, so getStatusText never appends
                        // the word null; the text then ends in a lone trailing space.
                        this.delay = "";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            public String getArrival() {
                return this.arrival;
            }

            public String getDeparture() {
                return this.departure;
            }

            /**
             * Maps the status code to a localized string. "A", "D", "L" and "E" get the delay
             * appended after a space, "C" gets none, and a null or any other code yields null,
             * which callers must handle.
             */
            public String getStatusText(Resources resources) {
                if (this.stopStatus != null) {
                    String text = this.stopStatus;
                    if (text.equals("A")) {
                        return resources.getString(R.string.STOP_ARRIVED) + " " + this.delay;
                    }
                    if (text.equals("D")) {
                        return resources.getString(R.string.STOP_DEPARTED) + " " + this.delay;
                    }
                    if (text.equals("L")) {
                        return resources.getString(R.string.STOP_LATE) + " " + this.delay;
                    }
                    if (text.equals("E")) {
                        return resources.getString(R.string.STOP_EARLY) + " " + this.delay;
                    }
                    if (text.equals("C")) {
                        return resources.getString(R.string.STOP_CANCELLED);
                    }
                }
                return null;
            }

            public String getStatusCode() {
                return this.stopStatus;
            }

            public String getPlatform() {
                return this.platform;
            }

            public String getStation() {
                return this.station;
            }

            public boolean isCancelled() {
                return this.stopStatus != null && this.stopStatus.equals("C");
            }

            /**
             * True only for the arrived or departed codes; a cancelled, late or early stop does
             * not count as passed by this test.
             */
            public boolean hasPassed() {
                return this.stopStatus != null && (this.stopStatus.equals("D") || this.stopStatus.equals("A"));
            }

            public boolean isPlatformChanged() {
                return this.platformChanged;
            }

            public boolean isDelayedOrEarly() {
                return this.stopStatus != null && (this.stopStatus.equals("L") || this.stopStatus.equals("E"));
            }

            /**
             * Fills the unknown time with "--:--", the same placeholder text that
             * getDurationMinutes tests the trip's arrival time against.
             */
            public Stop setArrivalOnly(String station, String arrival) {
                this.station = station;
                this.arrival = arrival;
                this.departure = "--:--";
                return this;
            }

            public Stop setDepartureOnly(String station, String departure) {
                this.station = station;
                this.arrival = "--:--";
                this.departure = departure;
                return this;
            }
        }

        String arrivalStation;
        String arrivalTime;
        String departureDate;
        String departureStation;
        String departureTime;
        LegStatus legStatus;
        String[] notes;
        boolean allStopsLink;
        String shortType;
        Stop[] stops;
        String trainId;
        String trainName;
        String type;

        /**
         * "n" is the only key read unconditionally. "as" is read only when "ds" exists, and "at"
         * only when "dt" exists. If "ds" is present but "as" is missing, parsing stops there and
         * the stops, status, notes and later fields stay unset.
         */
        public Leg(JSONObject json) {
            try {
                if (json.has("t")) {
                    this.type = json.getString("t");
                }
                if (json.has("ts")) {
                    this.shortType = json.getString("ts");
                }
                this.trainName = json.getString("n");
                if (json.has("dd")) {
                    this.departureDate = json.getString("dd");
                }
                if (json.has("ds")) {
                    this.departureStation = json.getString("ds");
                    this.arrivalStation = json.getString("as");
                    if (json.has("dt")) {
                        this.departureTime = json.getString("dt");
                        this.arrivalTime = json.getString("at");
                    }
                }
                if (json.has("stops")) {
                    JSONArray array = json.getJSONArray("stops");
                    this.stops = new Stop[array.length()];
                    for (int j = 0; j < this.stops.length; j++) {
                        this.stops[j] = new Stop(array.getJSONObject(j));
                    }
                }
                if (json.has("status")) {
                    this.legStatus = new LegStatus(json.getJSONObject("status"));
                }
                if (json.has("nts")) {
                    JSONArray array2 = json.getJSONArray("nts");
                    this.notes = new String[array2.length()];
                    for (int i = 0; i < array2.length(); i++) {
                        this.notes[i] = array2.getString(i);
                    }
                }
                if (json.has("tid")) {
                    this.trainId = json.getString("tid");
                }
                if (json.has("sas")) {
                    this.allStopsLink = json.getBoolean("sas");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Replaces any stops with a two-entry list: the departure station with only a departure
         * time, then the arrival station with only an arrival time. mergeWith calls it for a leg
         * that has a departure station but no stops.
         */
        public void createDefaultStops() {
            this.stops = new Stop[2];
            this.stops[0] = new Stop();
            this.stops[0].setDepartureOnly(getDepartureStation(), getDepartureTime());
            this.stops[1] = new Stop();
            this.stops[1].setArrivalOnly(getArrivalStation(), getArrivalTime());
        }

        public String getArrivalStation() {
            return this.arrivalStation;
        }

        public String getArrivalTime() {
            return this.arrivalTime;
        }

        public String getDate() {
            return this.departureDate;
        }

        public String getDepartureStation() {
            return this.departureStation;
        }

        public String getDepartureTime() {
            return this.departureTime;
        }

        public String[] getNotes() {
            return this.notes;
        }

        public String getTrainId() {
            return this.trainId;
        }

        public String getName() {
            return this.trainName;
        }

        public LegStatus getStatus() {
            return this.legStatus;
        }

        public Stop[] getStops() {
            return this.stops;
        }

        /**
         * Falls back to shortType when "t" was absent, so the result is null only if neither "t"
         * nor "ts" was given or set.
         */
        public String getType() {
            if (this.type == null) {
                return this.shortType;
            }
            return this.type;
        }

        public String getShortType() {
            return this.shortType;
        }

        public boolean hasStatus() {
            return this.legStatus != null;
        }

        public boolean hasStops() {
            return this.stops != null;
        }

        public void setNotes(String[] notes) {
            this.notes = notes;
        }

        public void setStatus(LegStatus legStatus) {
            this.legStatus = legStatus;
        }

        public void setShortType(String shortType) {
            this.shortType = shortType;
        }

        public boolean hasAllStopsLink() {
            return this.allStopsLink;
        }
    }

    String arrivalPlatform;
    String arrivalStation;
    String arrivalTime;
    boolean arrivalChanged;
    String code;
    String date;
    String departurePlatform;
    String departureStation;
    String departureTime;
    boolean departureChanged;
    String duration;
    boolean favorite;
    boolean flexibleBooking;
    Leg[] legs;
    /**
     * Set to true only by mergeWith, or taken over from another trip by copyFrom.
     */
    boolean linked;
    boolean national;
    String name;
    String number;
    String price;
    /**
     * Text supplied by the caller; isQueryDifferent compares it as a plain string with getDate.
     */
    String query;
    String remarks;
    boolean reservationHint;
    RouteDetails[] routes;
    String datasource;
    /**
     * Raw ticket array from "tk"; it becomes routes only when buildRoutes runs.
     */
    JSONArray tickets;
    String ticketCode;
    String ticketDate;
    String ticketNumber;
    /**
     * Seconds since the epoch, read from "dx". The date helpers multiply it by 1000 for Date, and
     * the time checks compare it with the current milliseconds divided by 1000.
     */
    long timestamp;
    boolean upcoming;
    String ymdHi;

    /**
     * "dx" and "ns" are read first, so if either is missing nothing else is set. If "l" is
     * missing, legs stays null and "tk", "tc", "td", "tn" and "up" are skipped.
     */
    public Trip(JSONObject json, String query) {
        this.query = query;
        try {
            this.timestamp = json.getLong("dx");
            this.number = json.getString("ns");
            // The time, station and duration keys are read only when "dd" is present. Without it
            // those fields stay null and the getters below fall back to the legs.
            if (json.has("dd")) {
                this.date = json.getString("dd");
                if (json.has("dt")) {
                    this.departureTime = json.getString("dt");
                }
                if (json.has("ds")) {
                    this.departureStation = json.getString("ds");
                }
                if (json.has("at")) {
                    this.arrivalTime = json.getString("at");
                }
                if (json.has("as")) {
                    this.arrivalStation = json.getString("as");
                }
                if (json.has("dur")) {
                    this.duration = json.getString("dur");
                }
            }
            if (json.has("pr")) {
                this.price = json.getString("pr");
            }
            if (json.has("s")) {
                this.datasource = json.getString("s");
            }
            if (json.has("YmdHi")) {
                this.ymdHi = json.getString("YmdHi");
            }
            if (json.has("re")) {
                this.remarks = json.getString("re");
            }
            if (json.has("n")) {
                this.name = json.getString("n");
            }
            // Platform, platform-change, favourite and national values are read only for a trip
            // that carries "code".
            if (json.has("code")) {
                this.code = json.getString("code");
                if (json.has("nat")) {
                    this.national = json.getBoolean("nat");
                }
                if (json.has("fav")) {
                    this.favorite = json.getBoolean("fav");
                }
                if (json.has("dp")) {
                    this.departurePlatform = json.getString("dp");
                }
                if (json.has("dpc")) {
                    this.departureChanged = json.getBoolean("dpc");
                }
                if (json.has("ap")) {
                    this.arrivalPlatform = json.getString("ap");
                }
                if (json.has("apc")) {
                    this.arrivalChanged = json.getBoolean("apc");
                }
            }
            if (json.has("rh")) {
                this.reservationHint = json.getBoolean("rh");
            }
            if (json.has("fb")) {
                this.flexibleBooking = json.getBoolean("fb");
            }
            JSONArray array = json.getJSONArray("l");
            this.legs = new Leg[array.length()];
            for (int i = 0; i < this.legs.length; i++) {
                // A JSON null entry leaves a null slot in legs, which is why the getters and
                // mergeWith test each leg for null.
                if (!array.isNull(i)) {
                    this.legs[i] = new Leg(array.getJSONObject(i));
                }
            }
            if (json.has("tk")) {
                this.tickets = json.getJSONArray("tk");
            }
            if (json.has("tc")) {
                this.ticketCode = json.getString("tc");
            }
            if (json.has("td")) {
                this.ticketDate = json.getString("td");
            }
            if (json.has("tn")) {
                this.ticketNumber = json.getString("tn");
            }
            if (json.has("up")) {
                this.upcoming = json.getBoolean("up");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 rather than failing when "l" was missing or parsing stopped before it.
     */
    public int getLegCount() {
        return this.legs != null ? this.legs.length : 0;
    }

    public int getRouteCount() {
        return this.routes != null ? this.routes.length : 0;
    }

    public String getCode() {
        return this.code;
    }

    public String getYmdHi() {
        return this.ymdHi;
    }

    /**
     * index must be below getRouteCount, which is 0 until buildRoutes has run with tickets
     * present.
     */
    public RouteDetails getRoute(int index) {
        return this.routes[index];
    }

    public String getTicketCode() {
        return this.ticketCode;
    }

    public String getTicketDate() {
        return this.ticketDate;
    }

    public String getTicketNumber() {
        return this.ticketNumber;
    }

    public JSONArray getTickets() {
        return this.tickets;
    }

    public String getNumber() {
        return this.number;
    }

    /**
     * Applies the same comma test that getPriceValue uses to decide whether to parse; a missing
     * price or one without a comma gives false.
     */
    public boolean hasPriceRange() {
        return this.price != null && this.price.contains(",");
    }

    public boolean isArrivalChanged() {
        return this.arrivalChanged;
    }

    /**
     * Compares the first leg's short type with a fixed literal. The checks before it make a trip
     * with no legs, or with an empty first slot, answer false.
     */
    public boolean isBlaBlaCar() {
        return this.legs != null && this.legs.length > 0 && this.legs[0] != null && "BlaBlaCar".equals(this.legs[0].getShortType());
    }

    public boolean isDepartureChanged() {
        return this.departureChanged;
    }

    public boolean isFavorite() {
        return this.favorite;
    }

    public boolean hasCode() {
        return this.code != null;
    }

    /**
     * Needs a code and a departure earlier than now plus 86400 seconds (one day), so past
     * departures count too. With now at 1,000,000 s, a timestamp of 1,050,000 is imminent.
     */
    public boolean isImminent() {
        return this.code != null && this.timestamp < (System.currentTimeMillis() / 1000) + 86400;
    }

    /**
     * Compares the effective date from getDate, which may come from the timestamp or the first
     * leg, with the constructor's query text, so both must use the same format to match.
     */
    public boolean isQueryDifferent() {
        return !getDate().equals(this.query);
    }

    public boolean isNational() {
        return this.national;
    }

    /**
     * Parses each ticket object into RouteDetails at the same index; an entry that is not an
     * object leaves a null slot. When tickets is null, routes keeps its previous value.
     */
    public void buildRoutes() {
        if (this.tickets != null) {
            int length = this.tickets.length();
            RouteDetails[] tempRoutes = new RouteDetails[length];
            for (int i = 0; i < length; i++) {
                try {
                    tempRoutes[i] = new RouteDetails(this.tickets.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            this.routes = tempRoutes;
        }
    }

    public boolean isUpcoming() {
        return this.upcoming;
    }

    /**
     * Also drops the price. Afterwards getPriceValue returns 10000, hasPriceRange returns false
     * and getRouteCount returns 0.
     */
    public void clearRoutes() {
        this.routes = null;
        this.tickets = null;
        this.price = null;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * The result adopts oldTrip's leg array as its own and edits it in place. Where oldTrip's slot
     * is null and this trip has a leg at that index, this trip's leg fills the slot. For any slot
     * where this trip has a leg, notes and short type missing from the adopted leg are copied over
     * from this trip's leg. An index beyond this trip's legs keeps oldTrip's leg untouched. If
     * oldTrip has no legs, this trip's own legs stay.
     */
    public Trip mergeWith(Trip oldTrip) {
        if (oldTrip.getLegs() != null) {
            Leg[] newLegs = oldTrip.getLegs();
            for (int i = 0; i < newLegs.length; i++) {
                if (this.legs.length > i && this.legs[i] != null) {
                    if (newLegs[i] == null) {
                        // A leg moved into an empty slot gets two default stops when it has a
                        // departure station but no stop list.
                        if (this.legs[i].getStops() == null && this.legs[i].getDepartureStation() != null) {
                            this.legs[i].createDefaultStops();
                        }
                        newLegs[i] = this.legs[i];
                    }
                    if (newLegs[i].getNotes() == null) {
                        newLegs[i].setNotes(this.legs[i].getNotes());
                    }
                    if (newLegs[i].getShortType() == null) {
                        newLegs[i].setShortType(this.legs[i].getShortType());
                    }
                }
            }
            this.legs = newLegs;
        }
        // The two flags are taken from oldTrip unconditionally. Remarks and the ticket fields
        // below are taken only when oldTrip's value is non-null, so this trip's own values survive
        // otherwise.
        this.reservationHint = oldTrip.hasReservationHint();
        this.flexibleBooking = oldTrip.isFlexibleBooking();
        String text = oldTrip.getRemarks();
        if (text != null) {
            this.remarks = text;
        }
        JSONArray tempTickets = oldTrip.getTickets();
        if (tempTickets != null) {
            this.tickets = tempTickets;
        }
        String tempTicketCode = oldTrip.getTicketCode();
        if (tempTicketCode != null) {
            this.ticketCode = tempTicketCode;
        }
        String tempTicketDate = oldTrip.getTicketDate();
        if (tempTicketDate != null) {
            this.ticketDate = tempTicketDate;
        }
        String tempTicketNumber = oldTrip.getTicketNumber();
        if (tempTicketNumber != null) {
            this.ticketNumber = tempTicketNumber;
        }
        // Marks the trip as combined; copyFrom later passes this flag on.
        this.linked = true;
        return this;
    }

    public boolean isFlexibleBooking() {
        return this.flexibleBooking;
    }

    public boolean hasReservationHint() {
        return this.reservationHint;
    }

    /**
     * Shares oldTrip's leg array instead of copying it, and takes its code even when null. Unlike
     * mergeWith, it leaves remarks, tickets and price alone.
     */
    public void copyFrom(Trip oldTrip) {
        this.legs = oldTrip.getLegs();
        this.reservationHint = oldTrip.hasReservationHint();
        this.flexibleBooking = oldTrip.isFlexibleBooking();
        this.linked = oldTrip.isLinked();
        this.code = oldTrip.getCode();
    }

    /**
     * Strictly more than one day ahead. A timestamp exactly equal to now plus 86400 seconds is
     * neither future here nor imminent by isImminent.
     */
    public boolean isFuture() {
        return this.timestamp > (System.currentTimeMillis() / 1000) + 86400;
    }

    public boolean isLinked() {
        return this.linked;
    }

    /**
     * A null timestamp argument gives false, because the boxed Long.equals returns false for null.
     */
    public boolean matchesKey(Long timestamp, String number) {
        return getTimestamp().equals(timestamp) && getNumber().equals(number);
    }

    public boolean isSameTrip(Trip other) {
        return getTimestamp().equals(other.getTimestamp()) && getNumber().equals(other.getNumber());
    }

    public String getArrivalPlatform() {
        return this.arrivalPlatform;
    }

    /**
     * Prefers the trip-level value and otherwise asks the last leg. When the trip field is null,
     * legs must be non-empty.
     */
    public String getArrivalStation() {
        if (this.arrivalStation != null) {
            return this.arrivalStation;
        }
        if (this.legs == null || this.legs[this.legs.length - 1] == null) {
            return null;
        }
        return this.legs[this.legs.length - 1].getArrivalStation();
    }

    /**
     * Uses the same last-leg fallback as getArrivalStation.
     */
    public String getArrivalTime() {
        if (this.arrivalTime != null) {
            return this.arrivalTime;
        }
        if (this.legs == null || this.legs[this.legs.length - 1] == null) {
            return null;
        }
        return this.legs[this.legs.length - 1].getArrivalTime();
    }

    public String getDatasource() {
        return this.datasource;
    }

    public Long getTimestamp() {
        return this.timestamp;
    }

    public String getDeparturePlatform() {
        return this.departurePlatform;
    }

    /**
     * Expects a date in yyyy-MM-dd form. The middle part "03" selects month index 2, and the
     * result is the day part, keeping any leading zero, then a space and the month name in the
     * default locale. shortened picks the abbreviated name.
     */
    public String formatShortDate(boolean shortened) {
        String date = getDate();
        if (date == null) {
            return null;
        }
        String[] parts = date.split("-");
        DateFormatSymbols symbols = DateFormatSymbols.getInstance(Locale.getDefault());
        String monthName = shortened ? symbols.getShortMonths()[Integer.parseInt(parts[1]) - 1] : symbols.getMonths()[Integer.parseInt(parts[1]) - 1];
        return parts[2] + " " + monthName;
    }

    /**
     * Sources are tried in order: the "dd" string, then the timestamp formatted as yyyy-MM-dd in
     * the Europe/Rome zone, then the first leg's date. A timestamp of zero or less skips the
     * second step.
     */
    public String getDate() {
        if (this.date != null) {
            return this.date;
        }
        if (this.timestamp > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
            return sdf.format(new Date(1000 * this.timestamp));
        } else if (this.legs == null || this.legs[0] == null) {
            return null;
        } else {
            return this.legs[0].getDate();
        }
    }

    /**
     * Prefers the trip-level value and otherwise asks the first leg; getDepartureTime below
     * follows the same order.
     */
    public String getDepartureStation() {
        if (this.departureStation != null) {
            return this.departureStation;
        }
        if (this.legs == null || this.legs[0] == null) {
            return null;
        }
        return this.legs[0].getDepartureStation();
    }

    public String getDepartureTime() {
        if (this.departureTime != null) {
            return this.departureTime;
        }
        if (this.legs == null || this.legs[0] == null) {
            return null;
        }
        return this.legs[0].getDepartureTime();
    }

    /**
     * Gives the full weekday name in the default locale for the Europe/Rome date, and an empty
     * string rather than null when the timestamp is zero or negative.
     */
    public String getWeekday() {
        if (this.timestamp > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
            return sdf.format(new Date(1000 * this.timestamp));
        }
        return "";
    }

    public String getRemarks() {
        return this.remarks;
    }

    public String getDuration() {
        return this.duration;
    }

    // Converts a duration such as "1g2h30'" (days, hours, minutes) to minutes; 10000 when unknown.
    public Integer getDurationMinutes() {
        String duration = getDuration();
        // An arrival time of "--:--" also yields the 10000 sentinel, the same as a missing
        // duration. This needs a non-null getArrivalTime, from the trip or its last leg.
        if (duration == null || getArrivalTime().equals("--:--")) {
            return 10000;
        }
        String value = duration.replace("'", "");
        int result = 0;
        try {
            // Worked case: "2g1h5'" loses the quote to become "2g1h5". The day split gives 2 ×
            // 1440 = 2880 and leaves "1h5", and the hour split then adds 60 + 5, for 2945. A plain
            // "45'" skips both branches and returns 45.
            if (value.contains("g")) {
                String[] split = value.split("g");
                if (split.length > 1) {
                    result = Integer.parseInt(split[0]) * 60 * 24;
                    value = split[1];
                }
            }
            if (value.contains("h")) {
                String[] split2 = value.split("h");
                if (split2.length > 1) {
                    return result + (Integer.parseInt(split2[0]) * 60) + Integer.parseInt(split2[1]);
                }
                // "2h" has no minutes after the hour marker.
                return result + (Integer.parseInt(split2[0]) * 60);
            }
            return result + Integer.parseInt(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            // When a part is not a number, returns the minutes gathered so far, for example the
            // day minutes alone.
            return result;
        }
    }

    /**
     * index must be below getLegCount, and the slot it picks may hold null.
     */
    public Leg getLeg(int index) {
        return this.legs[index];
    }

    public Leg[] getLegs() {
        return this.legs;
    }

    public String getPrice() {
        return this.price;
    }

    // 10000 when there is no price, 9000 when it is not a parsable amount.
    public Float getPriceValue() {
        Float result = 9000.0f;
        String price = getPrice();
        // Only a price containing a comma is parsed, using Italian number rules where the comma is
        // the decimal mark and the dot groups thousands, so "1.234,50" gives 1234.5. A price such
        // as "25", without a comma, keeps 9000.
        if (price != null && price.contains(",")) {
            NumberFormat format = NumberFormat.getInstance(Locale.ITALY);
            try {
                // parse reads the leading number and ignores any text after it, so "19,90 EUR"
                // gives 19.9. A ParseException leaves 9000.
                result = format.parse(price).floatValue();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (price == null) {
            return 10000.0f;
        }
        return result;
    }

    /**
     * Never returns null: an absent "n" key gives the empty string.
     */
    public String getDisplayName() {
        return this.name == null ? "" : this.name;
    }
}
