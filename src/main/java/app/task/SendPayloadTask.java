package app.task;

import org.json.JSONObject;

import app.data.DataManager;
import app.data.RequestTask;

public class SendPayloadTask extends RequestTask {
    String payload;

    public SendPayloadTask(String string) {
        this.payload = string;
    }

    /**
     * A non-null response reloads the store. Nothing is returned, and handleResult does nothing.
     */
    @Override
    protected Object runRequest(DataManager manager) {
        JSONObject responseObj = manager.readResponse(
                manager.getProvider().submitPayload(
                        payload,
                        manager.getStore().getRouteId()));
        if (responseObj != null) {
            manager.getStore().loadFromJson(responseObj);
        }
        return null;
    }

    @Override
    protected void handleResult(DataManager manager, Object o) {
    }
}
