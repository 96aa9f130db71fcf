/*
 * Holds the search and follow state shared by DataFragment and the background tasks. That state is
 * the current RouteSearch, the followed-route list, two status codes, reload timestamps and
 * intervals, and the last webservice response waiting to be saved. searchRoutes validates a search
 * and turns it into a five-part time key, which searchFromKey splits into the arguments of two
 * tasks started together. The listener must be set through setListener before searchRoutes or
 * showFollowedRouteDetails can report a result.
 */
package app.data;

import app.task.SearchSolutionsTask;
import app.task.LoadLaterSolutionsTask;
import app.task.RefreshTrainTask;
import app.trip.RouteList;
import app.trip.RouteSearch;
import app.trip.SearchParams;
import app.trip.Trip;
import app.stations.StationRepository;
import app.util.DeviceInfo;
import trains.AppPreferences;
import trains.WebserviceResponse;
import trains.Signer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import eu.ralmetix.oraritrenitalia.R;
import eu.ralmetix.oraritrenitalia.TheApp;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {

    private TheApp app;

    private ConnectivityManager connectivityManager;
    private StationRepository stationRepository;
    private AppPreferences preferences;
    private Signer provider;
    /**
     * Body of the last response that carried data; saveResponse writes it to preferences.
     */
    private String pendingResponse;

    private RouteSearch currentSearch;
    private boolean isFollowing;
    private int sortMode;
    private DataListener listener;
    /**
     * Timestamp and number of a trip that showFollowedRouteDetails looks for in the next search
     * result. Both are cleared once the trip is found.
     */
    private Long followedRouteId;
    private String followedRouteKey;

    private Long searchTime;

    private RouteList store;

    /**
     * Status codes, where 0 means none; isLoading and hasError test for non-zero values.
     */
    private int errorStatus = 0;
    private int loadStatus = 0;
    /**
     * Minimum gaps, in seconds, between route reloads and between followed-route refreshes.
     * applyConfig may replace them.
     */
    private int routesInterval = 5;
    private int refreshInterval = 10;

    /**
     * Times in milliseconds of the last refresh and the last load; DataFragment sets them just
     * before it starts the tasks.
     */
    private long lastRefreshTime = 0;
    private long lastLoadTime = 0;



    public DataManager(TheApp app) {
        this.app = app;

        connectivityManager = (ConnectivityManager) app.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        preferences = new AppPreferences(app.getApplicationContext());
        provider = this.app.getDataSync();

        store = new RouteList();
        // The same RouteList object is registered with app storage, so changes made to the store
        // here are what the storage resyncs.
        app.getStorage().setTripList(store);
    }


    public void searchForRoute(Trip route, boolean isFollow) {
        // Remembered so that showFollowedRouteDetails can pick this trip out of the new search
        // result.
        followedRouteId = route.getTimestamp();
        followedRouteKey = route.getNumber();
        isFollowing = isFollow;

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH", Locale.ITALY);
        df.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));

        // The timestamp is in seconds, and appending "000" turns it into milliseconds: 42 becomes
        // 42000. The date is then formatted as yyyy-MM-dd-HH in Europe/Rome time.
        String date = df.format(new Date(Long.valueOf(route.getTimestamp() + "000")));
        String passengers = DeviceInfo.getPassengers(app.getApplicationContext());

        searchRoutes(route.getDepartureStation(), route.getArrivalStation(), date, passengers, null);
    }


    public void searchRoutes(String originCode, String destinationCode, String timeCondition, String passengers, String trainNumber) {
        // The new search replaces the old one before any validation, so a rejected search stays
        // current and carries its error code.
        currentSearch = new RouteSearch(originCode, destinationCode, timeCondition, passengers);
        searchTime = System.currentTimeMillis();

        // The checks run in this order. Each failure sets an error on the search, shows the search
        // to the listener and clears the error status.
        if (passengers.equals("")) {

            getCurrentSearch().setError("NO_PASSENGERS");
            listener.showSearchResult(getCurrentSearch(), true, false);
            setErrorStatus(0);

            return;
        }

        if (isConnected() == false) {

            getCurrentSearch().setError("NO_CONNECTION");
            listener.showSearchResult(getCurrentSearch(), true, false);
            setErrorStatus(0);

            return;
        }

        if (originCode.equals("") || destinationCode.equals("") || originCode.equals(destinationCode)){

            getCurrentSearch().setError("NON_VALID_SEARCH_PARAMS");
            listener.showSearchResult(getCurrentSearch(), true, false);
            setErrorStatus(0);

            return;
        }

        // Appends a zero minute, so a yyyy-MM-dd-HH condition becomes a five-part key ending in
        // -00.
        searchFromKey(timeCondition + "-" + "00", trainNumber);
    }


    public void setSortMode(int button) {
        sortMode = button;
    }


    public void setErrorStatus(int error) {
        errorStatus = error;

        // An error status of 0 is reported only while no load status is set. For example, with
        // load status 202, setErrorStatus(0) stays silent and the listener keeps showing 202.
        if (error != 0 || loadStatus == 0) {
            if (listener != null)
                listener.onStatusChanged(error);
        }
    }


    public void setLoadStatus(int load) {
        loadStatus = load;

        // Mirrors setErrorStatus: clearing the load status is reported only when no error status
        // is set.
        if (load != 0 || errorStatus == 0) {
            if (listener != null)
                listener.onStatusChanged(load);
        }
    }


    public void setListener(DataListener callbacks) {
        listener = callbacks;
    }


    public void setLastLoadTime(long time) {
        lastLoadTime = time;
    }


    public void setLastRefreshTime(long time) {
        lastRefreshTime = time;
    }


    public void resetWebsiteStatus() {
        if (loadStatus == 205) {
            setLoadStatus(0);
        }
    }


    public void clearSearch() {
        currentSearch = null;
    }


    public void searchFromParams(SearchParams params) {
        followedRouteId = params.getTime();
        followedRouteKey = params.getKey();
        // Searches started from parameters never take the follow path in showFollowedRouteDetails.
        isFollowing = false;

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH", Locale.ITALY);
        df.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));

        String date = df.format(new Date(Long.valueOf(params.getTime() + "000")));

        searchRoutes(params.getOrigin(), params.getDestination(), date, params.getPassengers(), null);
    }


    public void openStationRepository(Context context) {
        stationRepository = new StationRepository(context);
        stationRepository.open();
    }


    // The key is split on "-" into its five parts
    private void searchFromKey(String key, String trainNumber) {

        // Expects year, month, day, hour and minute in that order, separated by dashes.
        String[] split = key.split("-");

        String year = split[0];
        String month = split[1];
        String day = split[2];
        String hour = split[3];
        String minute = split[4];


        // Both tasks start with the same time and train number and run side by side on the thread
        // pool.
        new SearchSolutionsTask(year, month, day, hour, minute, trainNumber).start(this);
        new LoadLaterSolutionsTask(year, month, day, hour, minute, trainNumber).start(this);
    }


    public void loadMoreRoutes() {
        if (getProvider() == null) {
            Log.e("TRENIT", "DataManager.loadMoreRoutesRequest: No webservice provider has been instantiated");
            return;
        }

        if (getCurrentSearch().canLoadMore() == false) {
            Log.e("TRENIT", "DataManager.loadMoreRoutesRequest: Cannot load more data");
            return;
        }

        // The next key comes from the current search and goes through the same split as a new
        // search.
        searchFromKey(getCurrentSearch().getNextSearchKey(), null);
    }


    public void showFollowedRouteDetails(boolean check) {
        if (followedRouteId == null) {
            return;
        }

        RouteSearch routes = getCurrentSearch();

        if (routes != null) {
            Trip item = routes.findRoute(followedRouteId, followedRouteKey);

            if (item != null) {
                setLoadStatus(201);

                // For a followed route, the found trip takes the code of the store's selected
                // trip.
                if (isFollowing) {
                    Trip prev = getStore().getSelected();

                    if (prev != null)
                        item.setCode(prev.getCode());
                }

                // Clearing these makes later calls return at the first check until a new search
                // records another route.
                followedRouteId = null;
                followedRouteKey = null;

                listener.onLinkResult(true, null);
                new RefreshTrainTask().start(this);

                return;
            }
        }

        // When the route is not found, a failed link result with the invalid-link message is sent
        // only if check is true.
        if (check) {
            String message = getApp().getApplicationContext().getResources().getString(R.string.invalid_link);
            getListener().onLinkResult(false, message);
        }
    }


    public void saveResponse() {
        // pendingResponse is set only by readResponse, and only when the response has data.
        if (pendingResponse != null) {
            preferences.setFollowedRoutesResponse(pendingResponse);
        }
    }

    public void closeStationRepository() {
        if (stationRepository != null) {
            stationRepository.close();
        }
    }


    public boolean isConnected() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        return activeNetwork != null && activeNetwork.isConnected();
    }


    public TheApp getApp() {
        return app;
    }


    public RouteList getStore() {
        return store;
    }



    /**
     * Returns the data object of the saved response. It returns null when nothing is saved, when
     * the text is not valid JSON, or when there is no data key.
     */
    public JSONObject getStoredData() {
        String stored = preferences.getFollowedRoutesResponse();

        if (stored != null) {
            try {
                JSONObject response = new JSONObject(stored);

                if (response.has("data")) {
                    JSONObject data = response.getJSONObject("data");

                    return data;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }


    public JSONObject readResponse(WebserviceResponse response) {
        JSONObject data = response.getData();

        if (data != null) {
            // Only responses with data are kept for saveResponse, so a reply without data does not
            // overwrite the saved one.
            pendingResponse = response.getResponseBody();
        }

        return data;
    }


    public AppPreferences getPreferences() {
        return preferences;
    }


    public long getLastRefreshTime() {
        return lastRefreshTime;
    }


    public long getLastLoadTime() {
        return lastLoadTime;
    }


    public DataListener getListener() {
        return listener;
    }


    public Long getSearchTime() {
        return searchTime;
    }


    public int getLoadStatus() {
        return loadStatus;
    }


    public int getErrorStatus() {
        return errorStatus;
    }


    public RouteSearch getCurrentSearch() {
        return currentSearch;
    }


    public int getRefreshInterval() {
        return refreshInterval;
    }


    public int getRoutesInterval() {
        return routesInterval;
    }


    public int getSortMode() {
        return sortMode;
    }


    public StationRepository getStationRepository() {
        return stationRepository;
    }


    public Signer getProvider() {
        return provider;
    }


    public boolean isPurchased() {
        return app.getBilling().isPremium();
    }


    public void applyConfig(boolean showBanner, Integer freeLimit, Integer paidLimit, Integer routesSeconds, Integer refreshSeconds, String resultsMode){
        app.setEnabled(showBanner);

        // Each null argument leaves the current setting unchanged, and the list is resized only
        // when both limits are given.
        if (freeLimit != null && paidLimit != null)
            store.resize(freeLimit, paidLimit);

        if (routesSeconds != null)
            routesInterval = routesSeconds;

        if (refreshSeconds != null)
            refreshInterval = refreshSeconds;

        app.getResultsSettings().setResultsMode(resultsMode);
    }


    public boolean isLoadingMore() {
        // 102 is the error status that requestMoreRoutes sets before it calls loadMoreRoutes.
        return errorStatus == 102;
    }


    public boolean isLoading() {
        return loadStatus != 0;
    }


    public boolean hasError() {
        return errorStatus != 0;
    }
}
