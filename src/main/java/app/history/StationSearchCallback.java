/*
 * Keeps the search history in a private preferences file: searches as a JSON array of objects
 * (from, to, favourite flag) under "searches", and recent station names as a JSON array under
 * "stations". Every public call reads the whole array, edits it in memory and writes it back with
 * apply, so nothing is cached between calls. saveSearch is the only path that adds to either list:
 * it reorders and trims the searches, then pushes both stations. SearchState rows go to the home
 * list and are replaced rather than changed, since their fields are final.
 */
package app.history;

import android.content.Context;
import android.content.SharedPreferences;

import app.home.HomeItem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The recent searches (most recent first, at most 10 besides the favourite ones) and the recent
 * stations, kept in the "history" preferences. A search is keyed by "from*to".
 */
public class StationSearchCallback {

    /**
     * Counts only non-favourite searches; favourites are never trimmed, so the stored list can
     * grow past ten.
     */
    private static final int MAX_SEARCHES = 10;
    /**
     * Cap on the stored station names: addStation keeps the newest name plus at most nine older
     * ones.
     */
    private static final int MAX_STATIONS = 10;

    private final SharedPreferences prefs;

    public class SearchState extends HomeItem {
        private final String from;
        private final String to;
        private final boolean favourite;

        SearchState(String from, String to, boolean favourite) {
            this.from = from;
            this.to = to;
            this.favourite = favourite;
        }

        public String getFrom() {
            return from;
        }

        public String getTo() {
            return to;
        }

        @Override
        public String getKey() {
            return from + "*" + to;
        }

        @Override
        public String getDeparture() {
            return from;
        }

        @Override
        public String getArrival() {
            return to;
        }

        @Override
        public int getType() {
            return 102;
        }

        @Override
        public Boolean isFavourite() {
            return favourite;
        }
    }

    public StationSearchCallback(Context context) {
        prefs = context.getSharedPreferences("history", Context.MODE_PRIVATE);
    }

    private ArrayList<SearchState> load() {
        ArrayList<SearchState> list = new ArrayList<>();
        try {
            // A missing key reads as an empty array; a malformed entry ends the loop, and the
            // entries read before it are still returned.
            JSONArray array = new JSONArray(prefs.getString("searches", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // optBoolean gives false when "fav" is absent, so entries without the flag load as
                // non-favourites.
                list.add(new SearchState(o.getString("f"), o.getString("t"), o.optBoolean("fav")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    private void store(ArrayList<SearchState> list) {
        JSONArray array = new JSONArray();
        try {
            for (SearchState s : list)
                array.put(new JSONObject().put("f", s.from).put("t", s.to).put("fav", s.favourite));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Written even after a serialization error, in which case the stored array holds only the
        // entries put before it.
        prefs.edit().putString("searches", array.toString()).apply();
    }

    /**
     * Puts the search first (keeping its favourite flag) and both stations among the recent ones.
     */
    public void saveSearch(String from, String to) {
        ArrayList<SearchState> list = load();
        boolean favourite = false;
        int others = 0;
        // Walks backwards so a removal doesn't shift entries still to check; every copy of the key
        // is dropped, and the last one met (the earliest in the list) gives the kept favourite
        // flag.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getKey().equals(from + "*" + to))
                favourite = list.remove(i).favourite;
        }
        list.add(0, new SearchState(from, to, favourite));
        // Counts non-favourites from the front and removes the eleventh and later; i-- re-reads
        // the element that slid into the removed slot. E.g. with eleven non-favourites after the
        // insert, only the oldest one goes.
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).favourite && ++others > MAX_SEARCHES)
                list.remove(i--);
        }
        store(list);
        // to is added before from, so from ends up first among the recent stations.
        addStation(to);
        addStation(from);
    }

    public void removeSearch(String key) {
        ArrayList<SearchState> list = load();
        // Removes every entry with the key; an unknown key still rewrites the unchanged list.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getKey().equals(key))
                list.remove(i);
        }
        store(list);
    }

    public void setFavourite(String key, boolean favourite) {
        ArrayList<SearchState> list = load();
        for (int i = 0; i < list.size(); i++) {
            SearchState s = list.get(i);
            // SearchState is immutable, so a copy replaces it in the same position and its recency
            // is kept.
            if (s.getKey().equals(key))
                list.set(i, new SearchState(s.from, s.to, favourite));
        }
        store(list);
    }

    /**
     * Null when nothing was searched yet.
     */
    public SearchState getLastSearch() {
        ArrayList<SearchState> list = load();
        // Index 0 is always the latest saveSearch, whatever its favourite flag.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Favourite searches first, each group most recent first.
     */
    public ArrayList<HomeItem> getSearches() {
        ArrayList<HomeItem> result = new ArrayList<>();
        ArrayList<SearchState> list = load();
        for (SearchState s : list)
            if (s.favourite) result.add(s);
        for (SearchState s : list)
            if (!s.favourite) result.add(s);
        return result;
    }

    private void addStation(String name) {
        try {
            JSONArray old = new JSONArray(prefs.getString("stations", "[]"));
            // The new name goes first, then the older names in order, skipping its earlier copy,
            // until ten are held. E.g. old [A, B, C] and name B give [B, A, C].
            JSONArray array = new JSONArray().put(name);
            for (int i = 0; i < old.length() && array.length() < MAX_STATIONS; i++) {
                if (!old.getString(i).equals(name))
                    array.put(old.getString(i));
            }
            prefs.edit().putString("stations", array.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The most recent stations first, at most count of them.
     */
    public Set<String> getRecentStations(int count) {
        Set<String> result = new LinkedHashSet<>();
        try {
            JSONArray array = new JSONArray(prefs.getString("stations", "[]"));
            // LinkedHashSet keeps the stored order; a count of zero or less gives an empty set.
            for (int i = 0; i < array.length() && result.size() < count; i++)
                result.add(array.getString(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
