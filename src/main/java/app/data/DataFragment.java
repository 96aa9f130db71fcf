/*
 * Retained fragment that owns one DataManager for the hosting activity. It turns screen actions
 * into status codes, DataManager calls and background tasks started on that manager. onAttach
 * takes the activity as the DataListener and reads the app object, onCreate builds the DataManager
 * from that app, and onActivityCreated hands the listener to the manager so that task results
 * reach the current activity. Several actions limit how often they reload by comparing the current
 * time with timestamps kept on the manager.
 */
package app.data;

import app.task.CheckAppVersionTask;
import app.task.LoadTrainTask;
import app.task.SelectSolutionTask;
import app.task.SendPayloadTask;
import app.task.SaveTrainTask;
import app.task.FollowTrainTask;
import app.task.RefreshWaitTask;
import app.task.RefreshTrainTask;
import app.task.ResolveShortUrlTask;
import app.task.ShareTrainTask;
import app.trip.RouteSearch;
import app.trip.Trip;
import app.trip.RouteList;
import app.util.DeviceInfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import eu.ralmetix.oraritrenitalia.R;
import eu.ralmetix.oraritrenitalia.TheApp;
import eu.ralmetix.oraritrenitalia.tickets.TicketsWebviewActivity;

import trains.Signer;

public class DataFragment extends Fragment {


    /**
     * Application object, set in onAttach. onCreate needs it to be set first, because the
     * DataManager is built from it.
     */
    private TheApp app;
    /**
     * Hosting activity, used as the callback target. It is null between onDetach and the next
     * onAttach, which is why some methods copy it and check it for null before use.
     */
    private DataListener listener;

    private DataManager dataManager;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // Needs dataManager (created in onCreate) and listener (set in onAttach) to be non-null,
        // or this throws a NullPointerException.
        dataManager.setListener(listener);

        // getStationRepository returns null until openStationRepository has run.
        listener.setStationRepository(dataManager.getStationRepository());

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The cast fails when the fragment is attached if the activity does not implement
            // DataListener, not at the first callback.
            listener = (DataListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement IDataListener");
        }

        app = (TheApp) getActivity().getApplication();

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance, and with it the DataManager and its state, when the activity is
        // recreated. onCreate therefore runs once, while onAttach and onActivityCreated run again
        // for each new activity.
        setRetainInstance(true);

        dataManager = new DataManager(app);

        // SaveTrainTask runs on a background thread, so it is not ordered against the opening of
        // the station repository on the next line.
        new SaveTrainTask().start(dataManager);
        dataManager.openStationRepository(getActivity());
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the repository opened in onCreate; closeStationRepository skips the close if it
        // was never opened.
        dataManager.closeStationRepository();
    }


    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }


    @Override
    public void onPause() {
        super.onPause();

        // Writes only when a response has set pendingResponse.
        dataManager.saveResponse();
    }


    @Override
    public void onResume() {
        super.onResume();

        // When the user comes back, this clears load status 205, which openRouteWebsite sets
        // before it launches the browser.
        dataManager.resetWebsiteStatus();
    }


    @Override
    public void onStart() {
        super.onStart();

        // Replays the current status to the listener. An error status takes precedence, and a load
        // status is reported only when there is no error.
        if (dataManager.hasError()) {
            listener.onStatusChanged(dataManager.getErrorStatus());
        }
        else {
            if (dataManager.isLoading()) {
                listener.onStatusChanged(dataManager.getLoadStatus());
            }
        }
    }


    public void handleIntent() {
        // The flag is true when the launching intent carries no data URI.
        new CheckAppVersionTask(getActivity().getIntent().getData() == null).start(dataManager);
    }



    public void selectFollowedRoute(Long routeId, String routeCode, boolean exit) {
        // Load status 201 is reported before the lookup, and the refresh task below starts whether
        // or not a trip is found.
        dataManager.setLoadStatus(201);

        Trip trip = dataManager.getCurrentSearch().findRoute(routeId, routeCode);

        // The listener shows the trip's details, with check false, only when exit is set and a
        // trip was found.
        if (exit && trip != null) {
            DataListener listener = this.listener;

            if (listener != null) {
                listener.showRouteDetails(trip, false);
            }
        }

        new RefreshTrainTask().start(dataManager);
    }


    public void searchRoutes(String originCode, String destinationCode, String date, String trainNumber) {
        // DataManager.searchRoutes clears error status 101 back to 0 when it rejects the search
        // for missing passengers, no connection or bad station codes.
        dataManager.setErrorStatus(101);

        // Passenger string from the device settings. An empty value makes DataManager.searchRoutes
        // reject the search with NO_PASSENGERS.
        String passengers = DeviceInfo.getPassengers(getContext());

        dataManager.searchRoutes(originCode, destinationCode, date, passengers, trainNumber);
    }


    public void requestReload() {
        dataManager.setLoadStatus(203);
        new FollowTrainTask().start(dataManager);
    }


    public void loadRoutes() {
        dataManager.setLoadStatus(202);

        RouteSearch routes = dataManager.getCurrentSearch();
        boolean followed = false;
        Trip trip;

        // With no current search, the trip comes from the store's selected entry, and the reload
        // uses LoadTrainTask instead of RefreshTrainTask.
        if (routes != null) {
            trip = routes.getTrip();

        } else {

            trip = dataManager.getStore().getSelected();
            followed = true;
        }

        long now = System.currentTimeMillis();

        // Reloads at most once per routes interval, which is in seconds. With the default of 5, a
        // call 3000 ms after the last load tests 3000 > 5000, which is false, so RefreshWaitTask
        // runs for the trip instead.
        if (now - dataManager.getLastLoadTime() > dataManager.getRoutesInterval() * 1000) {
            dataManager.setLastLoadTime(System.currentTimeMillis());

            if (followed == false)
                new RefreshTrainTask().start(dataManager);
            else
                new LoadTrainTask(true).start(dataManager);
        } else {
            new RefreshWaitTask(trip).start(dataManager);
        }
    }


    public void requestMoreRoutes() {
        dataManager.setErrorStatus(102);

        dataManager.loadMoreRoutes();
    }


    public void requestRouteSearch(String url) {
        // When offline, the listener gets a failed link result with the no-connection message, and
        // no status code is set.
        if (dataManager.isConnected() == false) {
            DataListener listener = this.listener;

            String message = app.getApplicationContext().getResources().getString(R.string.WEBSERVICE_ERROR_NO_CONNECTION);
            listener.onLinkResult(false, message);

            return;
        }

        // Error status 103 is set only once the URL is going to be resolved.
        dataManager.setErrorStatus(103);
        new ResolveShortUrlTask(url).start(dataManager);
    }


    public void requestRouteDetails() {
        dataManager.setLoadStatus(204);

        RouteSearch routes = dataManager.getCurrentSearch();
        RouteList follows = dataManager.getStore();

        new ShareTrainTask(routes, follows).start(dataManager);
    }


    public void openRouteWebsite(String originCode, String destinationCode) {
        // Load status 205 is set before any check, so it is also set when the method returns
        // early. onResume clears it through resetWebsiteStatus.
        dataManager.setLoadStatus(205);

        Signer sig = dataManager.getProvider();
        RouteSearch routes = dataManager.getCurrentSearch();

        if (routes == null)
            return;

        Trip trip = routes.getTrip();

        if (trip == null)
            return;


        Activity activity = getActivity();
        String url;

        if (activity != null) {
            // The provider builds the URL from the search's trip, time condition and passengers
            // plus the given station codes, and the browser opens it.
            url = sig.buildRouteUrl(trip, routes.getTimeCondition(), routes.getPassengers(), originCode, destinationCode);

            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }


    public void openTicketsWebview(String origin, String destination) {
        Signer signer = dataManager.getProvider();
        RouteSearch routes = dataManager.getCurrentSearch();

        if (routes == null)
            return;

        Trip trip = routes.getTrip();

        if (trip == null)
            return;

        Activity activity = getActivity();

        if (activity != null) {
            // Uses the same inputs as openRouteWebsite, but hands the URL to
            // TicketsWebviewActivity as an intent extra, together with the trip's data source.
            String url = signer.buildTicketsUrl(trip, routes.getTimeCondition(), routes.getPassengers(), origin, destination);
            Intent intent = new Intent(activity , TicketsWebviewActivity.class);

            intent.putExtra("datasource", trip.getDatasource());
            intent.putExtra("metadataUrl", url);
            Log.d("TRENIT", "DataFragment.openTicketsWebviewActivity: " + url);

            activity.startActivity(intent);
        }
    }


    public void followedRoutesFragmentRefresh() {
        Log.d("TRENIT", "DataFragment.refreshFollowedRoutes");

        // The listener is repainted from the store at once, with updateCache false. A network
        // reload follows only when the refresh interval has passed.
        listener.updateStore(dataManager.getStore(), false);

        long now = System.currentTimeMillis();

        // The refresh interval is in seconds. With the default of 10, a call 4000 ms after the
        // last refresh only repaints, while a call at 12000 ms starts LoadTrainTask(false).
        if (now - dataManager.getLastRefreshTime() > dataManager.getRefreshInterval() * 1000) {
            dataManager.setLastRefreshTime(System.currentTimeMillis());

            new LoadTrainTask(false).start(dataManager);
        }
    }


    public void followedRouteDetailsFragmentSelected(String code, boolean exit) {
        dataManager.setLoadStatus(201);

        // Looks the trip up in the followed store by its code. When no trip is found, only
        // LoadTrainTask(true) runs.
        Trip trip = dataManager.getStore().find(code);

        if (trip != null) {
            // Dropping the current search makes loadRoutes and searchRoutesFragmentSelected fall
            // back to the store's selected trip.
            dataManager.clearSearch();

            if (exit) {
                DataListener listener = this.listener;

                if (listener != null) {
                    listener.showRouteDetails(trip, false);
                }
            }

            // Details not loaded yet: search the route again when online
            if (trip.isLinked() == false && dataManager.isConnected()) {
                // Error status 104 is set, and searchForRoute is called with isFollow true so that
                // showFollowedRouteDetails later copies the followed code onto the found trip. The
                // return skips the LoadTrainTask below.
                dataManager.setErrorStatus(104);
                dataManager.searchForRoute(trip, true);
                return;
            }
        }

        new LoadTrainTask(true).start(dataManager);
    }


    public String findFollowedCode(String trainNumber, String departureTime) {
        return dataManager.getStore().findCode(trainNumber, departureTime);
    }


    public void searchRoutesFragmentStart() {
        RouteSearch routes = dataManager.getCurrentSearch();

        if (routes != null) {
            // A search that has neither routes nor an error shows nothing.
            if (routes.hasRoutes() == false && routes.getError() == null) {
                return;
            }

            // Sort mode 0 keeps the original order; any other mode passes on the result of
            // sortedBy.
            if (dataManager.getSortMode() != 0) {
                routes = routes.sortedBy(dataManager.getSortMode());
            }

            // The second argument is true only when no error status is set.
            listener.showSearchResult(routes, !dataManager.hasError(), false);
        } else {
            if (dataManager.hasError() == false)
                listener.showSearchResult(null, true, false);
        }
    }


    public void searchRoutesFragmentSelected() {
        RouteSearch routes = dataManager.getCurrentSearch();
        Trip trip;

        if (routes != null) {
            trip = routes.getTrip();

        } else {
            trip = dataManager.getStore().getSelected();
        }

        if (trip != null) {
            // The trip is shown with check true only when neither a load status nor an error
            // status is set.
            listener.showRouteDetails(trip, !dataManager.isLoading() && !dataManager.hasError());

            return;
        }

        // With no trip, an empty details view is shown only when nothing is loading.
        if (dataManager.isLoading() == false) {
            listener.showRouteDetails(null, true);
        }
    }


    public void updateFollowed(String myCode, boolean checked) {
        RouteList follows = dataManager.getStore();

        // follows and getStore() are the same list, so the listener receives the store after this
        // change.
        dataManager.getStore().setFollowed(myCode, checked);
        listener.updateStore(follows, true);

        // resync runs after the change. The store is the list that the DataManager constructor
        // registered with app storage through setTripList.
        app.getStorage().resync();

        new LoadTrainTask(false).start(dataManager);
    }


    public void removeFollowedRoute(String myCode) {
        RouteList follows = dataManager.getStore();

        dataManager.getStore().remove(app.getApplicationContext(), myCode);
        listener.updateStore(follows, true);

        app.getStorage().resync();

        // SendPayloadTask receives the removed code after the local removal and the resync.
        new SendPayloadTask(myCode).start(dataManager);
    }


    public void sortRoutes(int button) {
        RouteSearch routes = dataManager.getCurrentSearch();

        // Returns early only for a search that has no routes. A null search goes on, and is passed
        // to showSearchResult as null when button is 0.
        if (routes != null && routes.hasRoutes() == false) {
            Log.e("TRENIT", "DataFragment.sortRoutesRequest: No routes available");
            return;
        }

        // The mode is stored first, so searchRoutesFragmentStart can apply it again later.
        dataManager.setSortMode(button);

        if (button == 0) {
            listener.showSearchResult(routes, true, true);
        } else {
            new SelectSolutionTask(button).start(dataManager);
        }
    }

}
