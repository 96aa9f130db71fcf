/*
 * Refetches the details of the current search's trip, swaps the received trip into the search and
 * rebuilds its routes. The result is returned for handleResult to show. If the search has no trip
 * or the answer carries no data, the existing trip is returned instead.
 */
package app.task;

import org.json.JSONObject;

import app.data.DataListener;
import app.data.DataManager;
import app.data.RequestTask;
import app.trip.RouteSearch;
import app.trip.Trip;
import trains.Signer;

public class RefreshTrainTask extends RequestTask {
    @Override
    protected Object runRequest(DataManager manager) {
        RouteSearch search = manager.getCurrentSearch();
        // With no search, null is returned and handleResult passes null to showRouteDetails.
        if (search == null) {
            return null;
        }
        Signer provider = manager.getProvider();
        Trip trip = search.getTrip();
        if (trip != null) {
            JSONObject responseObj = provider.fetchTripDetails(search.getTripKey(trip), trip).getData();
            if (responseObj != null) {
                Trip receivedTrip = new Trip(responseObj, search.getSearchDate());
                // If replaceTrip gives null, null is returned and shown, not the old trip.
                Trip modifiedTrip = search.replaceTrip(receivedTrip);
                if (modifiedTrip != null) {
                    modifiedTrip.buildRoutes();
                }
                return modifiedTrip;
            }
        }
        return trip;
    }

    @Override
    protected void handleResult(DataManager manager, Object o) {
        manager.setLoadStatus(0);
        Trip trip = (Trip) o;
        DataListener listener = manager.getListener();
        if (listener != null) {
            // The details count as complete only when the manager reports no error.
            listener.showRouteDetails(trip, !manager.hasError());
        }
    }
}
