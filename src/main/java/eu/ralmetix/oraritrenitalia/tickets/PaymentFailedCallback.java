/*
 * Reports a failed payment when a WebView script evaluation returns the JSON literal true, logging
 * the PAYMENT_FAILED step; any other result, including null or a quoted "true", is only written to
 * the log.
 */
package eu.ralmetix.oraritrenitalia.tickets;

import android.util.Log;
import android.webkit.ValueCallback;

import java.util.Objects;

class PaymentFailedCallback implements ValueCallback<String> {
    final TicketsWebviewActivity activity;

    PaymentFailedCallback(TicketsWebviewActivity activity) {
        this.activity = activity;
    }

    void handlePaymentFailed(String value) {
        Log.d("WebView", "paymentFailedIfJsValueIsTrue: jsValue " + value);
        if (Objects.equals(value, "true")) {
            activity.logStep("PAYMENT_FAILED");
        }
    }

    @Override
    public void onReceiveValue(String value) {
        handlePaymentFailed(value);
    }
}
