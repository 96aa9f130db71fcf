/*
 * Produces a share link and a title for a trip. The trip comes from the current search if there is
 * one, and otherwise from the store's selected route. runRequest uses the trip's stored code, or
 * asks the provider for one using the search's trip key. handleResult builds the URL from the
 * code, or picks a no-connection or unknown-error message. It passes the title, URL and error to
 * the listener's showError.
 */
package app.task;

import android.content.Context;

import eu.ralmetix.oraritrenitalia.R;

import app.data.DataListener;
import app.data.DataManager;
import app.data.RequestTask;
import app.trip.RouteList;
import app.trip.RouteSearch;
import app.trip.Trip;
import trains.WebserviceResponse;

public class ShareTrainTask extends RequestTask {

    Trip train;
    String shareTitle;

    public ShareTrainTask(RouteSearch currentSearch, RouteList store) {
        // Search for a valid train object to share
        if (currentSearch != null) {
            train = currentSearch.getTrip();
        } else if (store != null) {
            train = store.getSelected();
        }

        // Format title
        if (train != null) {
            // Trip order is short date, departure time, departure station, arrival station and
            // arrival time. With no trip, shareTitle stays null.
            shareTitle = String.format(
                    "%s: (%s) %s - %s (%s)",
                    train.formatShortDate(false),
                    train.getDepartureTime(),
                    train.getDepartureStation(),
                    train.getArrivalStation(),
                    train.getArrivalTime());
        }
    }

    @Override
    protected Object runRequest(DataManager manager) {
        String shortCode = null;
        if (this.train != null) {
            // A known code skips the request. Otherwise the trip key comes from the manager's
            // current search; without one there is no key and no code.
            if (this.train.getCode() != null) {
                // Short code already known
                shortCode = this.train.getCode();
            } else if (manager.getCurrentSearch() != null) {
                WebserviceResponse response = manager.getProvider().fetchShareCode(
                        manager.getCurrentSearch().getTripKey(this.train));
                // On an error shortCode stays null, and handleResult reports that as a connection
                // or unknown error.
                if (response.getError() == null) {
                    shortCode = response.getStringValue("c");
                }
            }
        }
        return shortCode;
    }

    @Override
    protected void handleResult(DataManager manager, Object o) {
        // Cleared before the listener check, so the load status resets even without a listener.
        manager.setLoadStatus(0);
        String shortCode = (String) o;
        DataListener listener = manager.getListener();
        if (listener != null) {
            String trenitShortUrl = null;
            String errorMessage = null;
            if (shortCode != null) {
                trenitShortUrl = String.format("https://share.example/%s", shortCode);
            } else {
                Context context = manager.getApp().getApplicationContext();
                if (!manager.isConnected()) {
                    errorMessage = context.getResources().getString(R.string.WEBSERVICE_ERROR_NO_CONNECTION);
                } else {
                    errorMessage = context.getResources().getString(R.string.WEBSERVICE_ERROR_UNKNOWN);
                }
            }
            // Exactly one of trenitShortUrl and errorMessage is non-null here, so the listener can
            // tell success from failure.
            listener.showError(shareTitle, trenitShortUrl, errorMessage);
        }
    }
}
