package app.task;

import app.data.DataListener;
import app.data.DataManager;
import app.data.RequestTask;
import app.trip.RouteSearch;
import trains.WebserviceResponse;

public class SearchSolutionsTask extends RequestTask {
    /**
     * Creation time, compared with the manager's search time to tell whether a newer search has
     * replaced this one.
     */
    Long startTime;
    String year;
    String month;
    String day;
    String hour;
    String minute;
    String trainNumber;

    public SearchSolutionsTask(
            String year,
            String month,
            String day,
            String hour,
            String minute,
            String trainNumber) {
        this.startTime = System.currentTimeMillis();
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.trainNumber = trainNumber;
    }

    @Override
    protected Object runRequest(DataManager manager) {
        RouteSearch search = manager.getCurrentSearch();
        if (search != null) {
            WebserviceResponse response = manager.getProvider().fetchSolutions(
                    search.getFrom(),
                    search.getTo(),
                    year,
                    month,
                    day,
                    hour,
                    minute,
                    search.getPassengers(),
                    trainNumber
            );

            // Results are discarded if a newer search was started after this one
            if (startTime - manager.getSearchTime() >= 0) {
                // The search is returned whether or not the update succeeds. A non-zero sort mode
                // returns a copy sorted that way.
                if (search.updateFromResponse(response, false)) {
                    int sortMode = manager.getSortMode();
                    if (sortMode != 0) {
                        return search.sortedBy(sortMode);
                    } else {
                        return search;
                    }
                } else {
                    return search;
                }
            }
        }
        // Returns null when there is no current search or the results are stale, so handleResult
        // shows nothing.
        return null;
    }

    @Override
    protected void handleResult(DataManager manager, Object o) {
        // The followed route reloads before the pending check, so it runs even when the results
        // are dropped.
        manager.showFollowedRouteDetails(false);
        if (startTime - manager.getSearchTime() < 0) {
            // A newer search is pending
            return;
        }
        DataListener listener = manager.getListener();
        if (o != null && listener != null) {
            listener.showSearchResult((RouteSearch) o, false, false);
            // A search is counted once, when its solutions have been shown: not again for its
            // later pages ("load more"), and not when the answer is an error.
            RouteSearch search = manager.getCurrentSearch();
            if (search != null && search.countSearch())
                manager.getPreferences().incrementSearchCount();
        }
    }
}
