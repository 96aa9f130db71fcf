/*
 * Reloads the followed route held in the manager's RouteList from the server and tells the
 * listener to redraw it. runRequest returns 1 when the answer was read and loaded, 2 when either
 * step failed, and 3 when the store's route id is empty. handleResult ignores 3. With forceReload
 * it also clears the load status and shows the selected route's details.
 */
package app.task;

import org.json.JSONObject;

import app.data.DataListener;
import app.data.DataManager;
import app.data.RequestTask;
import app.trip.RouteList;
import trains.Signer;
import trains.WebserviceResponse;

public class LoadTrainTask extends RequestTask {
    boolean forceReload;

    public LoadTrainTask(boolean forceReload) {
        this.forceReload = forceReload;
    }

    @Override
    protected Object runRequest(DataManager manager) {
        Signer provider = manager.getProvider();
        String routeId = manager.getStore().getRouteId();
        WebserviceResponse response = provider.fetchFollowedRoute(routeId, manager.getStore().getFavourites());
        int loadResult;
        if (!"".equals(routeId)) {
            JSONObject responseObj = manager.readResponse(response);
            if (responseObj != null && manager.getStore().loadFromJson(responseObj)) {
                loadResult = 1;
            } else {
                loadResult = 2;
            }
        } else {
            loadResult = 3;
        }
        return loadResult;
    }

    @Override
    protected void handleResult(DataManager manager, Object o) {
        // Only a forced reload clears the load status.
        if (forceReload) {
            manager.setLoadStatus(0);
        }
        int loadResult = (int) o;
        DataListener listener = manager.getListener();
        // A failed load (2) still refreshes the listener with the store as it currently stands.
        if (listener != null && loadResult != 3) {
            RouteList store = manager.getStore();
            listener.updateStore(store, true);
            if (forceReload) {
                listener.showRouteDetails(store.getSelected(), true);
            }
        }
    }
}
