// Stand-in for the app's backend, the server trains.Signer talks to (the real one can't be had).
// A JDK HttpServer on 127.0.0.1 that computes every answer from the request and its timetable
// (backend/timetable.txt): solutions, trip details with a live status worked out from the clock,
// followed lists per list id with the limits of its config and their starred trips, share codes
// and ticket metadata.
// Errors come in the {"err", "errmsg", "errlink"} envelope. Start it with TimetableServer.start().
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All mutable maps below are touched only from handle, which is synchronized, so requests are
 * served one at a time; the timetable collections are filled once by load before the server is
 * created.
 */
public class TimetableServer {

    /**
     * Every conversion between epoch seconds and clock times uses this zone, so every HH:mm and
     * date in the JSON is a Rome wall-clock value.
     */
    static final ZoneId ROME = ZoneId.of("Europe/Rome");
    /**
     * HMAC key verify checks tokens with; a token passes only if it was signed with these same
     * bytes.
     */
    static final String SIGN_KEY = "timetable-android";
    /**
     * Number of solutions on the reply to /solutions; PAGE is the size of a /solutions/later
     * reply.
     */
    static final int FIRST_PAGE = 3;
    static final int PAGE = 8;

    /**
     * Stored in stations under the lowercased name; lat and lon are degrees and feed km.
     */
    static class Station { String name, city; double lat, lon; }
    /**
     * arr and dep are minutes after the run's start, -1 where the file has "-" (no arrival at the
     * first stop, no departure at the last).
     */
    static class Stop { String station, platform; int arr, dep; }
    /**
     * rate is the fare per km that fare multiplies; shortType also chooses the fare table and the
     * regional flags.
     */
    static class Route { String id, type, shortType, source; double rate; List<Stop> stops = new ArrayList<>(); }
    /**
     * start is minutes after midnight; delay is minutes added to every stop in status and stops,
     * negative for early.
     */
    static class Run { Route route; String number; int start, delay; }

    /** One solution: a run between two of its stops on a day, and who travels. */
    static class Sol {
        /**
         * from and to index route.stops with from < to; date is the run's service day, and
         * passengers is the raw passenger string from the request.
         */
        Run run; int from, to; LocalDate date; String passengers;
        /**
         * Example: start 465 (07:45) and minutes 30 give 08:15 on date; plusMinutes carries past
         * midnight, so a stop after 24:00 lands on the next day's epoch second.
         */
        long at(int minutes) { return date.atStartOfDay(ROME).plusMinutes(run.start + minutes).toEpochSecond(); }
        /**
         * Scheduled departure from the boarding stop; like arrival, it leaves the delay out.
         */
        long dx() { return at(run.route.stops.get(from).dep); }
        long arrival() { return at(run.route.stops.get(to).arr); }
        Stop stop(int i) { return run.route.stops.get(i); }
    }

    private final Map<String, Station> stations = new HashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private final List<Run> runs = new ArrayList<>();
    private final JSONObject config = new JSONObject();
    /**
     * List id to its followed solutions in departure order; these Sol objects are the ones codes
     * points to.
     */
    private final Map<String, List<Sol>> lists = new HashMap<>();
    /**
     * List id to the share codes starred in it, replaced whole by each followed call that sends
     * fav.
     */
    private final Map<String, Set<String>> favourites = new HashMap<>();
    /**
     * Keyed by the station name as written in the promo line; banner looks up the canonical names
     * resolve returns.
     */
    private final Map<String, JSONObject> promos = new HashMap<>();
    /**
     * Share code to solution; entries are added by code and never removed.
     */
    private final Map<String, Sol> codes = new HashMap<>();
    /**
     * Purchase id to the progress steps posted to buy/progress.
     */
    private final Map<String, List<String>> purchases = new HashMap<>();
    private final Random random = new Random();
    private HttpServer server;

    /** Starts a server on a free port of 127.0.0.1 and points Signer at it (webservice.url). */
    public static TimetableServer start() throws IOException {
        TimetableServer backend = new TimetableServer();
        // Loading first means a bad timetable fails before a port is bound and no request ever
        // sees partial data.
        backend.load();
        // Port 0 lets the system choose a free port; getUrl reads the one actually bound.
        backend.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.server.createContext("/", backend::handle);
        backend.server.start();
        // Set only after binding, so the URL carries the real port.
        System.setProperty("webservice.url", backend.getUrl());
        return backend;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        // A delay of 0 stops at once without waiting for exchanges in progress.
        server.stop(0);
    }

    private void load() throws IOException {
        // timetable.txt is read from the classpath beside this class: one record per line, fields
        // separated by '|', the first field naming the kind.
        BufferedReader in = new BufferedReader(new InputStreamReader(
                TimetableServer.class.getResourceAsStream("timetable.txt"), StandardCharsets.UTF_8));
        Map<String, Route> byId = new HashMap<>();
        Route route = null;
        for (String line; (line = in.readLine()) != null; ) {
            // The -1 limit keeps trailing empty fields, so a line ending in '|' still has its full
            // field count.
            String[] p = line.split("\\|", -1);
            try {
                // Lines with an unknown first field are skipped.
                switch (p[0]) {
                    case "config":
                        // These values are returned as they are by /config; follow reads mfrf and
                        // mfrp as list size limits.
                        config.put("ssbr", Boolean.parseBoolean(p[1])).put("mfrf", Integer.parseInt(p[2]))
                                .put("mfrp", Integer.parseInt(p[3])).put("srsr", Integer.parseInt(p[4]))
                                .put("srfr", Integer.parseInt(p[5])).put("brd", p[6]);
                        break;
                    case "promo":
                        promos.put(p[1], new JSONObject().put("id", p[2]).put("cmp", p[3]).put("t", p[4]).put("u", p[5]));
                        break;
                    case "station":
                        Station s = new Station();
                        s.name = p[1]; s.city = p[2]; s.lat = Double.parseDouble(p[3]); s.lon = Double.parseDouble(p[4]);
                        // Lowercased keys let resolve and km find a station in any letter case.
                        stations.put(s.name.toLowerCase(Locale.ROOT), s);
                        break;
                    case "route":
                        route = new Route();
                        route.id = p[1]; route.type = p[2]; route.shortType = p[3]; route.source = p[4];
                        route.rate = Double.parseDouble(p[5]);
                        routes.add(route);
                        byId.put(route.id, route);
                        break;
                    case "stop":
                        Stop stop = new Stop();
                        stop.station = p[1]; stop.arr = minutes(p[2]); stop.dep = minutes(p[3]); stop.platform = p[4];
                        // A stop joins the latest route line, so a route's stops must come right
                        // after it.
                        route.stops.add(stop);
                        break;
                    case "run":
                        Run run = new Run();
                        // byId holds only routes read so far, so a run line must come after its
                        // route.
                        run.route = byId.get(p[1]); run.number = p[2];
                        // "HH:MM" becomes minutes after midnight: "07:45" gives 7 × 60 + 45 = 465.
                        run.start = minutes(p[3].substring(0, 2)) * 60 + minutes(p[3].substring(3));
                        run.delay = Integer.parseInt(p[4]);
                        runs.add(run);
                        break;
                }
            } catch (JSONException e) {
                // JSON errors become IOException so start fails; number format errors propagate
                // unchanged.
                throw new IOException(e);
            }
        }
    }

    private static int minutes(String text) {
        // "-" maps to the -1 sentinel for a missing time.
        return text.equals("-") ? -1 : Integer.parseInt(text);
    }

    // ---------------------------------------------------------------- HTTP

    private synchronized void handle(HttpExchange exchange) throws IOException {
        // The path without its leading slash, matched against the call names below.
        String path = exchange.getRequestURI().getPath().substring(1);
        // Parameters come only from the form-encoded body; a query string is ignored.
        Map<String, String> q = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        int status = 200;
        String body;
        try {
            JSONObject answer;
            // The config object is sent bare, not inside a data envelope.
            if (path.equals("config")) answer = config;
            else if (path.equals("solutions")) answer = solutions(q, false);
            else if (path.equals("solutions/later")) answer = solutions(q, true);
            else if (path.equals("trip")) answer = trip(q);
            else if (path.equals("follow")) answer = follow(q);
            else if (path.equals("followed")) answer = followed(q);
            else if (path.equals("unfollow")) answer = unfollow(q);
            else if (path.equals("share")) answer = share(q);
            else if (path.equals("short")) answer = resolve(q);
            else if (path.startsWith("tickets/")) answer = tickets(path.substring(8));
            else if (path.startsWith("route/")) {
                // route/ reuses tickets and turns a success into a 302 to its booking page; an
                // error envelope still goes out with 200.
                answer = tickets(path.substring(6));
                if (!answer.has("err")) {
                    exchange.getResponseHeaders().add("Location", answer.getString("u"));
                    status = 302;
                }
            } else if (path.equals("buy/progress")) {
                // The step is recorded even for an id tickets never issued, and the reply is
                // always ok.
                purchases.computeIfAbsent(q.get("id"), k -> new ArrayList<>()).add(q.get("s"));
                answer = new JSONObject().put("ok", true);
            } else if (path.equals("user")) answer = new JSONObject().put("ok", true);
            else {
                answer = error("URL_NOT_FOUND", null);
                status = 404;
            }
            // Known calls send their error envelopes with 200; only unknown paths get 404 and
            // thrown exceptions 400.
            body = answer.toString();
        } catch (JSONException | RuntimeException e) {
            // A missing parameter or malformed number surfaces here as an exception and gets this
            // fixed body.
            body = "{\"err\":\"INVALID_REQUEST\"}";
            status = 400;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        // The length is known beforehand, so the response is sent with a fixed Content-Length.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * "o=Roma+Termini&p=x" gives {o: "Roma Termini", p: "x"}; pairs without '=' or with an empty
     * name are dropped, a repeated name keeps its last value, and an empty body gives an empty
     * map.
     */
    private static Map<String, String> form(String body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /**
     * errmsg is added only with a message; errlink is never set here.
     */
    private static JSONObject error(String code, String message) throws JSONException {
        JSONObject error = new JSONObject().put("err", code);
        if (message != null)
            error.put("errmsg", message);
        return error;
    }

    private static JSONObject data(Object data) throws JSONException {
        return new JSONObject().put("data", data);
    }

    // ---------------------------------------------------------------- timetable

    /** The station names a field text stands for: "Name / localized", "City (all stations)". */
    private Set<String> resolve(String text) {
        Set<String> names = new LinkedHashSet<>();
        if (text == null)
            return names;
        String name = text.split(" / ")[0].split(" \\(")[0].trim().toLowerCase(Locale.ROOT);
        if (stations.containsKey(name))
            names.add(stations.get(name).name);
        else
            for (Station s : stations.values())
                if (s.city.toLowerCase(Locale.ROOT).equals(name))
                    names.add(s.name);
        return names;
    }

    /** Solutions departing at or after the time, over that day and the next, in departure order. */
    private List<Sol> find(Set<String> from, Set<String> to, LocalDateTime after, String number, String passengers) {
        List<Sol> found = new ArrayList<>();
        // Covers the date of after and the next day, so a late search still finds the next
        // morning's trains.
        for (LocalDate day = after.toLocalDate(); !day.isAfter(after.toLocalDate().plusDays(1)); day = day.plusDays(1)) {
            for (Run run : runs) {
                // A null or empty number keeps every run.
                if (number != null && !number.isEmpty() && !number.equals(run.number))
                    continue;
                List<Stop> stops = run.route.stops;
                for (int i = 0; i < stops.size(); i++) {
                    // Stops without a departure cannot be boarded.
                    if (stops.get(i).dep < 0 || !from.contains(stops.get(i).station))
                        continue;
                    for (int j = i + 1; j < stops.size(); j++) {
                        if (to.contains(stops.get(j).station)) {
                            Sol sol = new Sol();
                            sol.run = run; sol.from = i; sol.to = j; sol.date = day; sol.passengers = passengers;
                            // Departures before after are dropped: with after at 08:00, today's
                            // 07:50 train is skipped but tomorrow's is kept.
                            if (sol.dx() >= after.atZone(ROME).toEpochSecond())
                                found.add(sol);
                            // The first later stop in to ends the search for this boarding stop.
                            break;
                        }
                    }
                    // Only the first boardable stop in from is tried per run, even when no stop in
                    // to follows it.
                    break;
                }
            }
        }
        // Ties on departure are ordered by run number as text.
        found.sort(Comparator.comparingLong(Sol::dx).thenComparing(s -> s.run.number));
        return found;
    }

    /** The solution a trip key (from*to*departure*number*passengers) names, or null. */
    private Sol find(String key) {
        // The -1 limit keeps an empty number or passengers field, so a key with five fields and
        // blanks still parses; fewer than five give null.
        String[] k = key == null ? new String[0] : key.split("\\*", -1);
        if (k.length < 5)
            return null;
        // The search starts at exactly the departure second, so only a solution with that dx can
        // match; an empty number lets any run match.
        LocalDateTime when = LocalDateTime.ofInstant(Instant.ofEpochSecond(Long.parseLong(k[2])), ROME);
        for (Sol sol : find(resolve(k[0]), resolve(k[1]), when, k[3], k[4]))
            if (sol.dx() == Long.parseLong(k[2]))
                return sol;
        return null;
    }

    private long now() {
        // Epoch seconds, the unit every Sol time uses.
        return System.currentTimeMillis() / 1000;
    }

    private static String hhmm(long epochSecond) {
        return DateTimeFormatter.ofPattern("HH:mm").format(LocalDateTime.ofInstant(Instant.ofEpochSecond(epochSecond), ROME));
    }

    private static String duration(long seconds) {
        long m = seconds / 60;
        // 45 minutes gives "45'"; 95 gives "1h35'".
        return m < 60 ? m + "'" : String.format(Locale.ROOT, "%dh%02d'", m / 60, m % 60);
    }

    private static String euro(double value) {
        // Rounds to tenths, then prints two decimals with a comma: 12.34 gives 12.3 and "12,30".
        return String.format(Locale.ITALY, "%.2f", Math.round(value * 10) / 10.0);
    }

    /**
     * Sums, for each pair of consecutive stops, the great-circle distance on a 6371 km sphere
     * times 1.2; every stop's station needs a station line.
     */
    private double km(Sol sol) {
        double km = 0;
        for (int i = sol.from; i < sol.to; i++) {
            Station a = stations.get(sol.stop(i).station.toLowerCase(Locale.ROOT));
            Station b = stations.get(sol.stop(i + 1).station.toLowerCase(Locale.ROOT));
            double dLat = Math.toRadians(b.lat - a.lat), dLon = Math.toRadians(b.lon - a.lon);
            double h = Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.pow(Math.sin(dLon / 2), 2);
            km += 6371 * 2 * Math.asin(Math.sqrt(h)) * 1.2;
        }
        return km;
    }

    /** The fare for all passengers: adults (A) full, youth (Y) 80%, children (C) half, infants (I) free. */
    private double fare(Sol sol) {
        double persons = 0;
        // A token's first character gives the kind and its count starts at the third character;
        // tokens shorter than three are skipped, and any kind other than A, Y or C counts as zero.
        for (String p : sol.passengers.split("-")) {
            if (p.length() < 3)
                continue;
            double share = p.charAt(0) == 'A' ? 1 : p.charAt(0) == 'Y' ? 0.8 : p.charAt(0) == 'C' ? 0.5 : 0;
            persons += share * Integer.parseInt(p.substring(2));
        }
        // Each full-fare person pays at least 1.5: 100 km at rate 0.1 with two adults and a child
        // gives 10 × 2.5 = 25.
        return Math.max(km(sol) * sol.run.route.rate, 1.5) * persons;
    }

    /** Fare table: rows by class, columns by offer; the cheapest offer sells out 3 days ahead. */
    private JSONObject fares(Sol sol) throws JSONException {
        // FR and Italo get three classes by three offers, IC two by two, every other type one by
        // one; the share arrays are read only up to these lengths.
        String type = sol.run.route.shortType;
        boolean fast = type.equals("FR") || type.equals("Italo");
        String[] rows = fast ? new String[]{"Standard", "Premium", "Business"} : type.equals("IC")
                ? new String[]{"2a classe", "1a classe"} : new String[]{"2a classe"};
        double[] rowShare = {1, 1.3, 1.7};
        String[] columns = fast ? new String[]{"Base", "Economy", "Super Economy"} : type.equals("IC")
                ? new String[]{"Base", "Economy"} : new String[]{"Ordinaria"};
        double[] columnShare = {1, 0.75, 0.55};
        JSONArray cells = new JSONArray();
        for (int r = 0; r < rows.length; r++) {
            JSONArray row = new JSONArray();
            for (int c = 0; c < columns.length; c++)
                row.put(c == 2 && sol.dx() - now() < 3 * 86400 ? "out" : euro(fare(sol) * rowShare[r] * columnShare[c]));
            cells.put(row);
        }
        return new JSONObject().put("i", new JSONArray().put(0)).put("c", new JSONArray(rows))
                .put("f", new JSONArray(columns)).put("p", cells);
    }

    private String cheapest(Sol sol) throws JSONException {
        // Walks row 0 from the cheapest offer back; column 0 is never "out", so the loop always
        // returns before the null.
        JSONArray cells = fares(sol).getJSONArray("p").getJSONArray(0);
        for (int c = cells.length() - 1; c >= 0; c--)
            if (!cells.getString(c).equals("out"))
                return cells.getString(c);
        return null;
    }

    private boolean today(Sol sol) {
        // Compares the service day, so a run that started yesterday and runs past midnight is not
        // today.
        return sol.date.equals(LocalDateTime.ofInstant(Instant.ofEpochSecond(now()), ROME).toLocalDate());
    }

    /** Where the train is now, from the clock and its delay of today. */
    private JSONObject status(Sol sol) throws JSONException {
        // d carries the delay in minutes even before departure.
        JSONObject status = new JSONObject().put("d", sol.run.delay);
        long now = now(), delay = sol.run.delay * 60L;
        // Measured from the run's first stop, not the boarding stop.
        if (now < sol.at(0) + delay)
            return status.put("t", "NOT_DEPARTED");
        if (now >= sol.arrival() + delay)
            return status.put("t", "LEG_COMPLETED").put("upd", hhmm(sol.arrival() + delay));
        String at = sol.stop(0).station;
        // Scans the whole route for the last stop whose time plus delay has passed; max(arr, dep)
        // takes dep, or arr at the final stop where dep is -1.
        for (Stop stop : sol.run.route.stops)
            if (sol.at(Math.max(stop.arr, stop.dep)) + delay <= now)
                at = stop.station;
        // The state follows the sign of the delay; loc is the last stop passed.
        return status.put("t", delay > 0 ? "LATE" : delay < 0 ? "EARLY" : "ON_TIME").put("loc", at).put("upd", hhmm(now));
    }

    private JSONArray stops(Sol sol) throws JSONException {
        JSONArray stops = new JSONArray();
        long now = now(), delay = sol.run.delay * 60L;
        // Boarding and alighting stops are both included.
        for (int i = sol.from; i <= sol.to; i++) {
            Stop stop = sol.stop(i);
            // The boarding stop shows no arrival and the alighting stop no departure, as does a
            // missing time.
            JSONObject json = new JSONObject().put("s", stop.station).put("p", stop.platform)
                    .put("a", stop.arr < 0 || i == sol.from ? "--:--" : hhmm(sol.at(stop.arr)))
                    .put("d", stop.dep < 0 || i == sol.to ? "--:--" : hhmm(sol.at(stop.dep)));
            if (today(sol)) {
                // A delay of 5 gives "+5'", -2 gives "-2'", 0 gives "".
                String v = sol.run.delay == 0 ? "" : String.format(Locale.ROOT, "%+d'", sol.run.delay);
                // D for a departure already made, A for an arrival made, else L or E on stops not
                // yet reached; an on-time stop not yet reached gets no "i".
                if (stop.dep >= 0 && i < sol.to && sol.at(stop.dep) + delay <= now)
                    json.put("i", "D").put("v", v);
                else if (stop.arr >= 0 && sol.at(stop.arr) + delay <= now)
                    json.put("i", "A").put("v", v);
                else if (sol.run.delay != 0)
                    json.put("i", sol.run.delay > 0 ? "L" : "E").put("v", v);
            }
            stops.put(json);
        }
        return stops;
    }

    /** The trip JSON that app.trip.Trip reads. */
    private JSONObject trip(Sol sol, boolean prices, boolean details, String code) throws JSONException {
        Route route = sol.run.route;
        String date = DateTimeFormatter.ISO_LOCAL_DATE.format(sol.date);
        // tid repeats the train number and sas is always true.
        JSONObject leg = new JSONObject().put("t", route.type).put("ts", route.shortType).put("n", sol.run.number)
                .put("dd", date).put("ds", sol.stop(sol.from).station).put("as", sol.stop(sol.to).station)
                .put("dt", hhmm(sol.dx())).put("at", hhmm(sol.arrival())).put("tid", sol.run.number).put("sas", true);
        if (today(sol))
            leg.put("status", status(sol));
        if (details)
            leg.put("stops", stops(sol));
        // rh tells whether live status is present, the same today test as for the leg.
        JSONObject trip = new JSONObject().put("dx", sol.dx()).put("ns", sol.run.number).put("dd", date)
                .put("dt", hhmm(sol.dx())).put("ds", sol.stop(sol.from).station).put("at", hhmm(sol.arrival()))
                .put("as", sol.stop(sol.to).station).put("dur", duration(sol.arrival() - sol.dx()))
                .put("s", route.source).put("rh", today(sol)).put("l", new JSONArray().put(leg));
        // pr is the cheapest offer of the first class.
        if (prices)
            trip.put("pr", cheapest(sol));
        // The full fare table, wrapped in a one-element array.
        if (details)
            trip.put("tk", new JSONArray().put(fares(sol)));
        // Same regional test as the search type in tickets.
        if (route.shortType.equals("RV") || route.shortType.equals("REG"))
            trip.put("tn", "EB");
        // Only followed trips carry a code; dpc and apc turn true 30 minutes (1800 s) before
        // departure and arrival, and nat is always false.
        if (code != null) {
            long now = now();
            trip.put("code", code).put("nat", false)
                    .put("dp", sol.stop(sol.from).platform).put("dpc", now >= sol.dx() - 1800)
                    .put("ap", sol.stop(sol.to).platform).put("apc", now >= sol.arrival() - 1800);
        }
        return trip;
    }

    // ---------------------------------------------------------------- calls

    private JSONObject solutions(Map<String, String> q, boolean later) throws JSONException {
        Set<String> from = resolve(q.get("o")), to = resolve(q.get("d"));
        if (from.isEmpty() || to.isEmpty())
            return error("UNKNOWN_STATION", "Unknown station: " + (from.isEmpty() ? q.get("o") : q.get("d")));
        // t needs five dash-separated integers, year, month, day, hour and minute; an out-of-range
        // value throws and becomes a 400.
        String[] t = q.getOrDefault("t", "").split("-");
        if (t.length != 5 || q.get("p") == null)
            return error("INVALID_REQUEST", null);
        LocalDateTime after = LocalDateTime.of(Integer.parseInt(t[0]), Integer.parseInt(t[1]), Integer.parseInt(t[2]),
                Integer.parseInt(t[3]), Integer.parseInt(t[4]));
        // n is an optional train number filter.
        List<Sol> found = find(from, to, after, q.get("n"), q.get("p"));
        if (found.isEmpty())
            return error("NO_SOLUTIONS", "No trains from " + q.get("o") + " to " + q.get("d") + " after "
                    + t[3] + ":" + t[4] + ".");
        // Both pages start at the first solution after the sent time; the client moves on by
        // sending back "next".
        List<Sol> page = found.subList(0, Math.min(later ? PAGE : FIRST_PAGE, found.size()));
        JSONArray sol = new JSONArray();
        for (Sol s : page)
            sol.put(trip(s, later, false, null));
        JSONObject data = new JSONObject().put("sol", sol).put("prc", later);
        if (later) {
            // One minute after the last shown departure: if it leaves at 10:42, next ends in
            // "-10-43"; JSON null when nothing more was found.
            LocalDateTime next = LocalDateTime.ofInstant(Instant.ofEpochSecond(page.get(page.size() - 1).dx() + 60), ROME);
            data.put("next", found.size() > page.size() ? DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm").format(next) : JSONObject.NULL);
            data.put("cnt", String.valueOf(page.size()));
            // The banner is sent only when pr is missing or "0".
            if (q.get("pr") == null || q.get("pr").equals("0"))
                data.put("bn", banner(from, to));
            // trains run every day, so two days from this hour hold every train back
            if (find(to, from, after, null, q.get("p")).isEmpty()) {
                data.put("rb", new JSONObject().put("l", "No trains back in this timetable")
                        .put("x", "Book on the carrier's site").put("u", bookingUrl(page.get(0))).put("w", true));
            } else {
                // Key for the way back: destination*origin*year*month*day*hour, the hour being
                // four after the search hour but at most 23 (21 gives 23, 09 gives 13), with
                // spaces made '_'.
                String back = page.get(0).stop(page.get(0).to).station + "*" + page.get(0).stop(page.get(0).from).station
                        + "*" + t[0] + "*" + t[1] + "*" + t[2] + "*" + String.format(Locale.ROOT, "%02d", Math.min(23, after.getHour() + 4));
                data.put("rb", new JSONObject().put("l", "Return trip").put("x", "Search the trains back")
                        .put("u", getUrl() + "search/" + back.replace(' ', '_')).put("w", false)
                        .put("ti", "Return trip").put("m", "Search the trains from " + q.get("d") + " to " + q.get("o") + "?")
                        .put("a", back.replace(' ', '_')));
            }
            // The car ride is added only for results modes "b" and "bwe".
            if ("b".equals(q.get("rm")) || "bwe".equals(q.get("rm")))
                carRide(data, sol, page.get(0), q);
        }
        return data(data);
    }

    /** The promotion of a station searched from or to ("promo" lines), else the default banner. */
    private JSONObject banner(Set<String> from, Set<String> to) throws JSONException {
        for (Set<String> names : List.of(from, to))
            for (String name : names)
                if (promos.containsKey(name))
                    return promos.get(name);
        return new JSONObject().put("def", true);
    }

    /** A car ride offered beside the trains (results mode "b"/"bwe"): the first train's route by road. */
    private void carRide(JSONObject data, JSONArray sol, Sol train, Map<String, String> q) throws JSONException {
        // Leaves 10 minutes after the first train and drives its km at 85 km/h: 170 km gives 7200
        // s.
        long dx = train.dx() + 600, arrival = dx + (long) (km(train) / 85 * 3600);
        String date = DateTimeFormatter.ISO_LOCAL_DATE.format(train.date);
        String from = train.stop(train.from).station, to = train.stop(train.to).station;
        JSONObject leg = new JSONObject().put("t", "BlaBlaCar").put("ts", "BlaBlaCar").put("n", "").put("dd", date)
                .put("ds", from).put("as", to).put("dt", hhmm(dx)).put("at", hhmm(arrival));
        // The price is 0.06 per km of the train's route.
        sol.put(new JSONObject().put("dx", dx).put("ns", "BBC" + dx).put("dd", date).put("dt", hhmm(dx)).put("ds", from)
                .put("at", hhmm(arrival)).put("as", to).put("dur", duration(arrival - dx)).put("pr", euro(km(train) * 0.06))
                .put("n", "Car ride, 3 seats").put("re", "https://www.blablacar.it/search?fn="
                        + URLEncoder.encode(from, StandardCharsets.UTF_8) + "&tn=" + URLEncoder.encode(to, StandardCharsets.UTF_8)
                        + "&db=" + date).put("l", new JSONArray().put(leg)));
        // cps is the last five digits of the car's departure epoch second.
        data.put("cps", String.valueOf(dx % 100000));
    }

    private JSONObject trip(Map<String, String> q) throws JSONException {
        Sol sol = find(q.get("k"));
        // A single trip comes with prices and full details but no code.
        return sol == null ? error("TRIP_NOT_FOUND", null) : data(trip(sol, true, true, null));
    }

    private JSONObject list(String id, String rc) throws JSONException {
        JSONArray trips = new JSONArray();
        boolean notifications = false;
        // The list must exist; follow creates it and followed and unfollow check it first.
        for (Sol sol : lists.get(id)) {
            String code = code(sol);
            trips.put(trip(sol, true, true, code).put("fav", favourites.getOrDefault(id, Set.of()).contains(code)));
            // ntf is true when any trip departs within 24 h, or already has, and has not yet
            // arrived.
            notifications |= sol.dx() - now() < 86400 && sol.arrival() > now();
        }
        JSONObject data = new JSONObject().put("id", id).put("trips", trips).put("ntf", notifications);
        // rc, the result code, is added only by follow.
        return data(rc == null ? data : data.put("rc", rc));
    }

    private String code(Sol sol) {
        // Matches by object identity, so a listed Sol keeps one code, while a freshly found equal
        // solution gets a new one.
        for (Map.Entry<String, Sol> e : codes.entrySet())
            if (e.getValue() == sol)
                return e.getKey();
        String code;
        do {
            // 100000000 to 999999999 in base 36 is always six characters (36^5 = 60466176, 36^6 =
            // 2176782336); drawn again until unused.
            code = Long.toString(100000000L + random.nextInt(900000000), 36);
        } while (codes.containsKey(code));
        codes.put(code, sol);
        return code;
    }

    private JSONObject follow(Map<String, String> q) throws JSONException {
        Sol sol = find(q.get("k"));
        if (sol == null)
            return error("TRIP_NOT_FOUND", null);
        String id = q.get("id");
        if (id == null || !lists.containsKey(id)) {
            // A missing or unknown id starts a new list: "L", the list count plus one, and up to
            // three base-36 characters (46656 = 36^3).
            id = "L" + (lists.size() + 1) + Integer.toString(random.nextInt(46656), 36);
            lists.put(id, new ArrayList<>());
        }
        List<Sol> list = lists.get(id);
        for (Sol s : list)
            if (s.dx() == sol.dx() && s.run == sol.run)
                return list(id, "OK");
        // pr "1" selects the mfrp limit, anything else mfrf.
        int limit = config.getInt("1".equals(q.get("pr")) ? "mfrp" : "mfrf");
        // A full list or a trip already arrived leaves the list unchanged.
        if (list.size() >= limit || sol.arrival() < now())
            return list(id, "CANNOT_FOLLOW_ROUTE");
        list.add(sol);
        // Keeps departure order for list and its clients.
        list.sort(Comparator.comparingLong(Sol::dx));
        return list(id, "OK");
    }

    /** The list; its "fav" (starred codes, comma-separated) is kept as the list's starred trips. */
    private JSONObject followed(Map<String, String> q) throws JSONException {
        if (!lists.containsKey(q.get("id")))
            return error("LIST_NOT_FOUND", null);
        if (q.get("fav") != null)
            favourites.put(q.get("id"), Set.of(q.get("fav").split(",")));
        return list(q.get("id"), null);
    }

    private JSONObject unfollow(Map<String, String> q) throws JSONException {
        if (!lists.containsKey(q.get("id")))
            return error("LIST_NOT_FOUND", null);
        // Removal matches the Sol by identity, so only a code issued for the listed object removes
        // it; an unknown code removes nothing.
        lists.get(q.get("id")).remove(codes.get(q.get("c")));
        return list(q.get("id"), null);
    }

    private JSONObject share(Map<String, String> q) throws JSONException {
        Sol sol = find(q.get("k"));
        return sol == null ? error("TRIP_NOT_FOUND", null) : new JSONObject().put("c", code(sol));
    }

    private JSONObject resolve(Map<String, String> q) throws JSONException {
        // The reply gives back what a search needs: origin, destination, departure epoch, number
        // and passengers.
        Sol sol = codes.get(q.get("c"));
        if (sol == null)
            return error("INVALID_CODE", null);
        return new JSONObject().put("o", sol.stop(sol.from).station).put("d", sol.stop(sol.to).station)
                .put("t", sol.dx()).put("k", sol.run.number).put("p", sol.passengers);
    }

    /** Ticket metadata for a signed purchase ("key|timeCondition|return|origin"); /route/ redirects to its page. */
    private JSONObject tickets(String signed) throws JSONException {
        String payload = verify(signed);
        // The trip key is the payload's first '|' field; the rest is not read here.
        Sol sol = payload == null ? null : find(payload.split("\\|")[0]);
        if (sol == null)
            return error("INVALID_REQUEST", null);
        String date = DateTimeFormatter.ofPattern("dd-MM-yyyy").format(sol.date);
        String url = bookingUrl(sol);
        // Every call, /route/ included, opens a new purchase "P" plus the count plus one with no
        // steps yet.
        String id = "P" + (purchases.size() + 1);
        purchases.put(id, new ArrayList<>());
        int adults = 0, children = 0;
        for (String p : sol.passengers.split("-")) {
            // C tokens count as children; every other kind except I, youth included, counts as
            // adults.
            if (p.length() >= 3 && p.charAt(0) == 'C')
                children += Integer.parseInt(p.substring(2));
            else if (p.length() >= 3 && p.charAt(0) != 'I')
                adults += Integer.parseInt(p.substring(2));
        }
        // the purchase handlers read: departure*arrival*search type (R regional, S other)*adults*children
        String regional = sol.run.route.shortType.equals("RV") || sol.run.route.shortType.equals("REG") ? "R" : "S";
        // Reads like "08:15*10:40*S*2*1".
        String actions = hhmm(sol.dx()) + "*" + hhmm(sol.arrival()) + "*" + regional + "*" + adults + "*" + children;
        return new JSONObject().put("id", id).put("u", url).put("a", actions)
                .put("t", "<b>" + sol.stop(sol.from).station + " - " + sol.stop(sol.to).station + "</b><br>"
                        + sol.run.route.shortType + " " + sol.run.number + ", " + date + " " + hhmm(sol.dx()));
    }

    /** The carrier's booking page for the solution's train. */
    private static String bookingUrl(Sol sol) {
        String date = DateTimeFormatter.ofPattern("dd-MM-yyyy").format(sol.date);
        String from = URLEncoder.encode(sol.stop(sol.from).station, StandardCharsets.UTF_8);
        String to = URLEncoder.encode(sol.stop(sol.to).station, StandardCharsets.UTF_8);
        // The route's source picks one of two booking pages; stations are URL-encoded and the date
        // is dd-MM-yyyy.
        return sol.run.route.source.equals("ITALO")
                ? "https://www.italotreno.it/it/acquista?from=" + from + "&to=" + to + "&date=" + date + "&train=" + sol.run.number
                : "https://www.lefrecce.it/Channels.Website.WEB/?departureDate=" + date + "&origin=" + from
                        + "&destination=" + to + "&train=" + sol.run.number;
    }

    /** The payload of a Signer.sign() token, or null when its signature does not match. */
    static String verify(String signed) {
        // A token is base64url(payload), a dot, then the lowercase hex HMAC-SHA256 of the decoded
        // payload bytes.
        int dot = signed.indexOf('.');
        if (dot < 0)
            return null;
        try {
            byte[] payload = Base64.getUrlDecoder().decode(signed.substring(0, dot));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGN_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(payload))
                hex.append(String.format(Locale.ROOT, "%02x", b));
            return hex.toString().equals(signed.substring(dot + 1)) ? new String(payload, StandardCharsets.UTF_8) : null;
        } catch (Exception e) {
            // Any failure, such as malformed base64, gives null, which tickets answers with
            // INVALID_REQUEST.
            return null;
        }
    }
}
