/*
 * Receives the result of one polling attempt's script evaluation that reads the purchase amount,
 * and ends the polling once a usable value appears. Each instance belongs to one attempt and
 * shares the poll's executor.
 */
package eu.ralmetix.oraritrenitalia.tickets;

import android.util.Log;
import android.webkit.ValueCallback;

import java.util.concurrent.ScheduledExecutorService;

class BuyAmountCallback implements ValueCallback<String> {
    final TicketsWebviewActivity activity;
    final int attempt;
    final int maxAttempts;
    final ScheduledExecutorService executor;

    BuyAmountCallback(TicketsWebviewActivity activity, int attempt, int maxAttempts, ScheduledExecutorService executor) {
        this.activity = activity;
        this.attempt = attempt;
        this.maxAttempts = maxAttempts;
        this.executor = executor;
    }

    void handleBuyAmount(String value) {
        // Quotes from the JSON-encoded result are stripped. Any value containing a dot counts as
        // the amount; on the last attempt a value under 10 characters is accepted instead.
        // Example: "12.50" logs AMOUNT*12.50; on attempt 5 of 5, 1250 is also logged. Shutting the
        // executor down stops any further ticks.
        String jsString = value.replace("\"", "");
        if (jsString.contains(".") || (attempt == maxAttempts && jsString.length() < 10)) {
            Log.d("WebView", "updateBuyAmountWithJsValue: jsString " + jsString);
            activity.logStep("AMOUNT*" + jsString);
            executor.shutdown();
        }
    }

    @Override
    public void onReceiveValue(String value) {
        handleBuyAmount(value);
    }
}
