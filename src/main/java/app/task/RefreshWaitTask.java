/*
 * Waits one second on the worker thread without any request. It then shows the trip passed at
 * construction and clears the load status.
 */
package app.task;

import app.data.DataListener;
import app.data.DataManager;
import app.data.RequestTask;
import app.trip.Trip;

public class RefreshWaitTask extends RequestTask {
    Trip train;

    public RefreshWaitTask(Trip train) {
        this.train = train;
    }

    @Override
    protected Object runRequest(DataManager manager) {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up the worker thread can still see
            // the interruption.
            Thread.currentThread().interrupt();
        }
        return null;
    }

    @Override
    protected void handleResult(DataManager manager, Object o) {
        DataListener listener = manager.getListener();
        if (listener != null) {
            listener.showRouteDetails(train, !manager.hasError());
            // The load status is cleared only when a listener is attached.
            manager.setLoadStatus(0);
        }
    }
}
