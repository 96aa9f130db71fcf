/*
 * Looks up stations in a read-only SQLite file opened through StationsDbHelper: a text search for
 * suggestion lists, an exact lookup by name, and a background search for stations near a location.
 * open() has to run before any query, because query() returns null while the database is not open,
 * and open() also picks the language column that searchStations reads. refreshNearby starts an
 * AsyncTask that reads a coordinate box from the table, keeps stations under 20 km, sorts them by
 * distance and stores the list in nearbyStations, which getNearbyStations returns.
 */
package app.stations;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import eu.ralmetix.oraritrenitalia.R;
import eu.ralmetix.oraritrenitalia.mainactivity.AlertDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StationRepository {

    private Context context;

    /**
     * Written only by NearbyStationsTask; null until the first task finishes. Each map holds
     * "name" as a String and "distance" as a Float in km.
     */
    private List<HashMap<String, Object>> nearbyStations;

    private SQLiteDatabase database;
    private StationsDbHelper dbHelper;

    private String allStationsLabel;
    /**
     * Name of the stations column with localized names, set by open(); it is placed into the SQL
     * text, not bound as a parameter.
     */
    private String languageCode;

    /**
     * Wall-clock millis of the last started lookup; starting at 0 lets the first call through.
     */
    private long lastLookupTime = 0;

    public class Station {

        double latitude;
        double longitude;
        String name;

        public Station(String name, double latitude, double longitude) {
            this.name = name;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public String getName() {
            return name;
        }
    }


    public StationRepository(Context context) {
        dbHelper = new StationsDbHelper(context);
        this.context = context;
    }

    public void close() {
    }

    public List getNearbyStations() {
        return nearbyStations;
    }

    /**
     * Returns a cursor already on its first row, or null for a null constraint or an unopened
     * database. Example: "Roma " trims to "Roma", prefix "r"; names containing roma match (SQLite
     * LIKE ignores ASCII case), and those starting with r sort first.
     */
    public Cursor searchStations(String constraint) {

        if (constraint != null) {

            constraint = constraint.trim();
            String prefix = "";
            // An empty constraint leaves the prefix empty and the pattern "%%", so every named row
            // matches and the order falls back to _id.
            if (constraint.length() > 0)
                prefix = constraint.toLowerCase().substring(0, 1);

            // 1 - Show the localized name (if any) after the standard one
            // 2 - Append the "all stations" label to city-wide items
            // 3 - Order by items whose name starts with the prefix first, then by _id
            String SQL = "SELECT _id," +
                    "name || " +
                    "CASE WHEN " + languageCode + " IS NOT NULL " +
                        "THEN ' / ' || " + languageCode + " " +
                        "ELSE '' " +
                    "END " +
                    " || CASE WHEN city=1 " +
                        "THEN ' ("+allStationsLabel+")' " +
                        "ELSE '' " +
                    "END AS string_to_display " +
                    "FROM stations " +
                    "WHERE name LIKE ? OR "+languageCode+" LIKE ? " +
                    "ORDER BY (CASE WHEN lower(substr(name,1,1)) = ? THEN 0 ELSE 1 END), _id " +
                    "LIMIT 30";

            return query(SQL, new String[]{("%" + constraint + "%"), ("%" + constraint + "%"), prefix});
        }

        return null;
    }

    /**
     * Matches the name case-insensitively and returns a Station with the caller's spelling rather
     * than the stored one; if several rows match, only the first is read.
     */
    public StationRepository.Station findStation(String stationName) {

        StationRepository.Station station = null;

        if (stationName != null) {

            Cursor cursor = query("SELECT lat, lon " +
                        "FROM stations WHERE lower(name) = ?",
                    new String[]{stationName.toLowerCase()});
            if (cursor != null) {
                // query() has already moved to the first row, so its columns are read without
                // another move.
                if (cursor.getCount() != 0) {
                    double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
                    double lon = cursor.getDouble(cursor.getColumnIndex("lon"));
                    station = new StationRepository.Station(stationName, lat, lon);

                } else Log.w("TRENIT", "STATION IS NOT IN DB: " + stationName);
                cursor.close();
            }
        }
        return station;
    }

    /**
     * The box is ±0.20° latitude by ±0.26° longitude; e.g. at lat 45.0, lon 9.0 it spans about
     * 44.8–45.2 and 8.74–9.26. City-wide rows (city=1) are left out.
     */
    public Cursor queryNearby(Location location) {
        // half size of the search box around the location
        double dLat = 0.20000000298023224;
        double dLon = 0.2599999943375586;

        double lat = location.getLatitude();
        double lon = location.getLongitude();
        // A location with latitude or longitude at or below 0 gets no query and returns null.
        if (lat > 0 && lon > 0)
            return query("SELECT _id, name, lat, lon FROM stations " +
                            "WHERE lat BETWEEN " + (lat - dLat) + " AND " + (lat + dLat) + " " +
                            "AND lon BETWEEN " + (lon - dLon) + " AND " + (lon + dLon) + " " + "AND city!=1",
                    null);

        return null;
    }

    /**
     * The caller owns the returned cursor and has to close it; findStation and queryStations do,
     * while searchStations hands it on to its own caller.
     */
    private Cursor query(String query, String[] args) {
        if (database != null && database.isOpen()) {
            Cursor cursor = database.rawQuery(query, args);
            if (cursor != null && !cursor.isClosed()) {
                cursor.moveToFirst();
                return cursor;
            }
        }

        return null;
    }

    /**
     * If openDatabase returns null, the label and languageCode stay unset. The device language is
     * used only when the languages table has exactly one row for it; e.g. "de" with no row falls
     * back to "en".
     */
    public void open() {
        database = dbHelper.openDatabase();

        if (database != null) {
            allStationsLabel = context.getResources().getString(R.string.all_stations);

            try {
                //get supported language
                String language = Locale.getDefault().getLanguage();
                long hasLanguage = DatabaseUtils.queryNumEntries(database, "languages", "lang='" + language + "'");
                if (hasLanguage != 1)
                    language = "en";
                languageCode = language;

            } catch (Exception e) {
                e.printStackTrace();

                //show prominent error message
                DialogFragment dialog = AlertDialogFragment.newInstance(101, null, null);
                try {
                    dialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "alertDialog");
                } catch (IllegalStateException ignored) { }
            }

        }
    }

    /**
     * The timestamp is set when the task starts, so calls at 0 and 2 minutes start one lookup, and
     * only a call after 3 minutes (more than 180000 ms) starts the next, whatever the first task
     * returned.
     */
    public void refreshNearby(Location nLocation) {

        //limit lookup operations to every 3 minutes; a null location starts no lookup and no wait
        if (nLocation != null && System.currentTimeMillis() - lastLookupTime > 3 * 60 * 1000) {
            lastLookupTime = System.currentTimeMillis();
            if (nLocation != null)

                //run nearby search async
                new NearbyStationsTask().execute(nLocation);
        }
    }

    /**
     * Queries on a background thread and publishes through onPostExecute on the main thread; it
     * also serves as the comparator that sorts its own results by distance.
     */
    private class NearbyStationsTask extends AsyncTask<Location, Void, List<HashMap<String, Object>>> implements Comparator<HashMap<String, Object>> {

        @Override
        protected List<HashMap<String, Object>> doInBackground(Location... nLocation) {
            return queryStations(nLocation);
        }

        protected List<HashMap<String, Object>> queryStations(Location... nLocation) {

            List<HashMap<String, Object>> stations = null;
            Cursor cursor = queryNearby(nLocation[0]);
            if (cursor != null) {
                stations = new ArrayList<>();

                // query() left the cursor on the first row; step back so the loop reads it too.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    Location stationLoc = new Location("station");
                    stationLoc.setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
                    stationLoc.setLongitude(cursor.getDouble(cursor.getColumnIndex("lon")));

                    //stations that are too far are ignored: 20 kms is too far
                    float distance = nLocation[0].distanceTo(stationLoc) / 1000;
                    if (distance < 20) {
                        HashMap<String, Object> item = new HashMap<>();
                        item.put("name", cursor.getString(cursor.getColumnIndex("name")));
                        item.put("distance", distance);
                        stations.add(item);
                    }
                }
                cursor.close();

                // Sorts ascending with compare below, so the nearest station comes first.
                Collections.sort(stations, this);
            }

            return stations;
        }

        @Override
        protected void onPostExecute(List<HashMap<String, Object>> list) {

            // Replaces the previous list even with null, which happens when the location is not
            // positive or the database is not open.
            setNearbyStations(list);
        }

        protected void setNearbyStations(List<HashMap<String, Object>> list) {
            nearbyStations = list;
        }

        @Override
        public int compare(HashMap<String, Object> first, HashMap<String, Object> second) {
            return compareByDistance(first, second);
        }

        public int compareByDistance(Map<String, Object> first, Map<String, Object> second) {
            // queryStations stores every distance as a Float, so both casts hold for each item it
            // creates.
            return ((Float) first.get("distance")).compareTo((Float) second.get("distance"));
        }
    }

}
