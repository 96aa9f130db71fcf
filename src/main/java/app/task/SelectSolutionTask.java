package app.task;

import app.data.DataListener;
import app.data.DataManager;
import app.data.RequestTask;
import app.trip.RouteSearch;

public class SelectSolutionTask extends RequestTask {
    private int solutionIndex;

    public SelectSolutionTask(int index) {
        this.solutionIndex = index;
    }

    @Override
    protected Object runRequest(DataManager manager) {
        RouteSearch search = manager.getCurrentSearch();
        // Index 0 is treated as no selection and gives null, so the listener is not called.
        if (search != null && solutionIndex != 0) {
            return search.selectRoute(solutionIndex);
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
                // Routes are reported complete only with no error and no load in progress.
                boolean loadComplete = !manager.hasError() && !manager.isLoading();
                listener.showSearchResult(currentSearch, loadComplete, true);
            }
        }
    }
}
