/*
 * Re-sorts the current search by the given sort mode and shows the sorted copy scrolled to the
 * top. With no search, handleResult receives null and does nothing.
 */
package app.task;

import app.data.DataListener;
import app.data.DataManager;
import app.data.RequestTask;
import app.trip.RouteSearch;

public class SelectSolutionTask extends RequestTask {
    private int sortMode;

    public SelectSolutionTask(int sortMode) {
        this.sortMode = sortMode;
    }

    @Override
    protected Object runRequest(DataManager manager) {
        RouteSearch search = manager.getCurrentSearch();
        // Sort mode 0 is treated as no sorting and gives null, so the listener is not called.
        if (search != null && sortMode != 0) {
            return search.sortedBy(sortMode);
        } else {
            return null;
        }
    }

    @Override
    protected void handleResult(DataManager manager, Object o) {
        if (o != null) {
            RouteSearch currentSearch = (RouteSearch) o;
            DataListener listener = manager.getListener();
            if (listener != null) {
                // The result is flagged complete only when no error is set and nothing is still
                // loading.
                boolean loadComplete = !manager.hasError() && !manager.isLoading();
                listener.showSearchResult(currentSearch, loadComplete, true);
            }
        }
    }
}
