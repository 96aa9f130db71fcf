/*
 * Sends the given code with the store's route id through the provider's unfollowRoute call, and
 * reloads the RouteList from any readable answer. runRequest returns null and handleResult is
 * empty, so the listener is not told.
 */
package app.task;

import org.json.JSONObject;

import app.data.DataManager;
import app.data.RequestTask;

public class SendPayloadTask extends RequestTask {
    String code;

    public SendPayloadTask(String code) {
        this.code = code;
    }

    @Override
    protected Object runRequest(DataManager manager) {
        JSONObject responseObj = manager.readResponse(
                manager.getProvider().unfollowRoute(
                        code,
                        manager.getStore().getRouteId()));
        // An unreadable answer leaves the store unchanged.
        if (responseObj != null) {
            manager.getStore().loadFromJson(responseObj);
        }
        return null;
    }

    @Override
    protected void handleResult(DataManager manager, Object o) {
    }
}
