/*
 * Resolves a short URL code through the provider into SearchParams, and on success starts a search
 * from them through the manager. A response with an error becomes null. handleResult then clears
 * the error status and reports an invalid link to the listener.
 */
package app.task;

import android.util.Log;

import eu.ralmetix.oraritrenitalia.R;

import app.data.DataListener;
import app.data.DataManager;
import app.data.RequestTask;
import app.trip.SearchParams;
import trains.WebserviceResponse;

public class ResolveShortUrlTask extends RequestTask {
    String shortUrlCode;

    public ResolveShortUrlTask(String shorturlCode) {
        Log.d("TRENIT", "GetShorturlParams: shorturlCode= " + shorturlCode);
        this.shortUrlCode = shorturlCode;
    }
    @Override
    protected Object runRequest(DataManager manager) {
        WebserviceResponse response = manager.getProvider().fetchShortUrl(shortUrlCode);
        if (response.getError() != null) {
            return null;
        } else {
            // Built from getJson() only when no error was reported.
            return new SearchParams(response.getJson());
        }
    }

    @Override
    protected void handleResult(DataManager manager, Object o) {
        SearchParams params = (SearchParams) o;
        DataListener listener = manager.getListener();
        // With no listener attached, neither the search nor the error report happens.
        if (listener != null) {
            if (params != null) {
                manager.searchFromParams(params);
            } else {
                manager.setErrorStatus(0);
                listener.onLinkResult(
                        false,
                        manager.getApp().getApplicationContext().getResources().getString(R.string.invalid_link));
            }
        }
    }
}
