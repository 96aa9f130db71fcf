/*
 * Fetches further solutions for the current search from the given date, time and train number. It
 * merges them into the same RouteSearch by calling updateFromResponse with true. runRequest
 * returns null when there is no search or when a newer search started after this task was built.
 * Otherwise it returns the search, sorted by the manager's sort mode if the update succeeded.
 * handleResult always resets the followed-route flag and the error status before showing the
 * result and the trip's details.
 */
package app.task;

import app.data.DataListener;
import app.data.DataManager;
import app.data.RequestTask;
import app.trip.RouteSearch;
import app.trip.Trip;
import trains.WebserviceResponse;

public class LoadLaterSolutionsTask extends RequestTask {
    /**
     * Creation time in milliseconds. For example, a task created at 5000 while the manager's
     * search time is 5200 gives 5000 - 5200 < 0, so runRequest returns null.
     */
    Long startTime;
    String year;
    String month;
    String day;
    String hour;
    String minute;
    String trainNumber;

    public LoadLaterSolutionsTask(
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
            WebserviceResponse response = manager.getProvider().fetchLaterSolutions(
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
                if (search.updateFromResponse(response, true)) {
                    // Sorting happens only after a successful update; a failed update returns the
                    // search in its current order.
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
        return null;
    }

    @Override
    protected void handleResult(DataManager manager, Object o) {
        // These two calls also run when a stale or search-less task returned null.
        manager.showFollowedRouteDetails(true);
        manager.setErrorStatus(0);
        DataListener listener = manager.getListener();
        if (o != null && listener != null) {
            RouteSearch search = (RouteSearch) o;
            // A sorted list is shown from its top.
            boolean scrollToTop = manager.getSortMode() != 0;
            listener.showSearchResult(search, true, scrollToTop);
            Trip trip = search.getTrip();
            if (trip != null) {
                // The details are flagged complete only once the manager is no longer loading.
                listener.showRouteDetails(trip, !manager.isLoading());
            }
        }
    }
}
