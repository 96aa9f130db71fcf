/*
 * Asks the server to follow the trip of the current search and reports the outcome as an integer
 * code. runRequest first lets the RouteList validate the trip against the purchase state, and any
 * code other than 101 is returned unchanged. Otherwise the follow request is sent, the store is
 * reloaded from the JSON answer, and its result code is mapped to 104, 802 or 102. handleResult
 * clears the load status and turns the code into a message for onRouteSaved, or, for 105, into an
 * options dialog.
 */
package app.task;

import android.content.Context;

import eu.ralmetix.oraritrenitalia.R;

import org.json.JSONObject;

import app.data.DataListener;
import app.data.DataManager;
import app.data.RequestTask;
import app.trip.RouteList;
import app.trip.RouteSearch;
import app.trip.Trip;
import trains.Signer;

public class FollowTrainTask extends RequestTask {
    /**
     * Send follow request to server.
     * @param manager The data manager.
     * @return An integer result code.
     */
    @Override
    protected Object runRequest(DataManager manager) {
        RouteSearch currentSearch = manager.getCurrentSearch();
        RouteList store = manager.getStore();
        // This default is kept when there is no search or store, when the trip is null, or when no
        // answer could be read while still connected.
        int saveResult = 802;
        if (currentSearch != null && store != null) {
            int checkResult = store.validateTrip(currentSearch.getTrip(), manager.isPurchased());
            // runRequest itself only ever sets 102, 104, 801 and 802. So codes 103, 105 and 106 in
            // handleResult can only arrive from this validation result.
            if (checkResult != 101) {
                saveResult = checkResult;
            } else {
                Signer provider = manager.getProvider();
                Trip trip = currentSearch.getTrip();
                if (trip != null) {
                    String tripKey = manager.getCurrentSearch().getTripKey(trip);
                    JSONObject responseObj = manager.readResponse(provider.followRoute(tripKey, store.getRouteId()));
                    // A null reading means no usable answer, and control falls through to the
                    // connection check below.
                    if (responseObj != null) {
                        store.loadFromJson(responseObj);
                        String resultCode = store.getResultCode();
                        // A missing result code counts as success, just like any code other than
                        // the two named ones.
                        if (resultCode != null) {
                            if (resultCode.equals("CANNOT_FOLLOW_ROUTE")) {
                                saveResult = 104;
                            } else if (resultCode.equals("RETRY_LATER")) {
                                saveResult = 802;
                            } else {
                                saveResult = 102;
                            }
                        } else {
                            saveResult = 102;
                        }
                        // Returning here keeps a server answer from being replaced by the 801
                        // connectivity check.
                        return saveResult;
                    }
                }
                // Reached only when no answer was read. A lost connection gives 801; otherwise the
                // result stays 802.
                if (!manager.isConnected()) {
                    saveResult = 801;
                }
            }
        }
        return saveResult;
    }

    @Override
    protected void handleResult(DataManager manager, Object o) {
        // Cleared before the listener check, so the load status resets even when no listener is
        // attached.
        manager.setLoadStatus(0);
        DataListener listener = manager.getListener();
        if (listener != null) {
            int saveResult = (int) o;
            String resultMessage = null;
            boolean showIcon = false;
            Context context = manager.getApp().getApplicationContext();
            switch (saveResult) {
                case 801:
                    resultMessage = context.getResources().getString(R.string.WEBSERVICE_ERROR_NO_CONNECTION);
                    break;
                case 802:
                    resultMessage = context.getResources().getString(R.string.WEBSERVICE_ERROR_UNKNOWN);
                    break;
                case 102:
                    // On success, storage is resynced before the listener receives the updated
                    // store.
                    manager.getApp().getStorage().resync();
                    listener.updateStore(manager.getStore(), true);
                    resultMessage = context.getResources().getString(R.string.follow_success_toast);
                    showIcon = true;
                    break;
                case 103:
                    resultMessage = context.getResources().getString(R.string.follow_already_following_toast);
                    showIcon = true;
                    break;
                case 104:
                    resultMessage = context.getResources().getString(R.string.follow_cannot_follow_route);
                    break;
                case 105:
                    // Code 105 reports through showOptions with a title, a text and a button
                    // label instead of a toast, so resultMessage stays null.
                    String[] params = new String[3];
                    params[0] = context.getResources().getString(R.string.follow_reached_free_limit_title);
                    params[1] = context.getResources().getString(
                            R.string.follow_reached_free_limit_text,
                            RouteList.FREE_LIMIT,
                            RouteList.PAID_LIMIT,
                            manager.getApp().getBilling().getPrice());
                    params[2] = context.getResources().getString(R.string.follow_reached_free_limit_upgrade_button);
                    manager.getListener().showOptions(105, null, params);
                    break;
                case 106:
                    resultMessage = context.getResources().getString(
                            R.string.follow_reached_paid_limit_toast,
                            RouteList.PAID_LIMIT);
                    showIcon = true;
                    break;
                // Codes with no case produce no message and no listener call.
                default:
                    break;
            }
            // 105 leaves resultMessage null, so it never reaches onRouteSaved.
            if (resultMessage != null) {
                listener.onRouteSaved(resultMessage, showIcon);
            }
        }
    }
}
