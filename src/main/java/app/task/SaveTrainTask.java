/*
 * Loads the locally stored route data from the manager into the RouteList. When that works, the
 * listener is refreshed with the store. Code 1 means loaded; 2 means the data was missing or could
 * not be loaded.
 */
package app.task;

import org.json.JSONObject;

import app.data.DataListener;
import app.data.DataManager;
import app.data.RequestTask;
import app.trip.RouteList;

public class SaveTrainTask extends RequestTask {
    @Override
    protected Object runRequest(DataManager manager) {
        RouteList store = manager.getStore();
        JSONObject storeJson = manager.getStoredData();
        if (storeJson != null && store.loadFromJson(storeJson)) {
            return 1;
        }
        return 2;
    }

    @Override
    protected void handleResult(DataManager manager, Object o) {
        int result = (int) o;
        DataListener listener = manager.getListener();
        if (result == 1 && listener != null) {
            // Passes false as the second argument, while the server-driven loads in LoadTrainTask
            // and FollowTrainTask pass true.
            listener.updateStore(manager.getStore(), false);
        }
    }
}
