// Stand-in for Google Play Billing (com.android.billingclient.api.BillingClient): there is no Play
// Store here, so it answers as for a user who has bought nothing: setup OK, product details for
// "fullversion" (in-app, with a price), purchase queries OK with no purchase, and a billing flow
// that cannot start. Only a test's own call to addPurchaseForTest makes a purchase owned. Answers
// come at once, on the calling thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {
    static final int OK = 0;
    static final int BILLING_UNAVAILABLE = 3;

    private static final String STORE = "billing_stand_in";
    private static final String OWNED = "owned_products";

    /** The stand-in's catalogue: product id, product type, formatted price. */
    private static final String[][] PRODUCTS = { { "fullversion", "inapp", "2,49 €" } };

    private final Context context;

    private BillingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** Test use only: records that this device's account owns productId. */
    public static void addPurchaseForTest(Context context, String productId) {
        SharedPreferences store = context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
        Set<String> owned = new HashSet<>(store.getStringSet(OWNED, new HashSet<String>()));
        owned.add(productId);
        store.edit().putStringSet(OWNED, owned).commit();
    }

    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(new BillingResult(OK));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products)
            for (String[] known : PRODUCTS)
                if (known[0].equals(product.productId) && known[1].equals(product.productType))
                    found.add(new ProductDetails(known[0], known[1], known[2]));
        listener.onProductDetailsResponse(new BillingResult(OK), found);
    }

    /**
     * Ownership comes from this app's own preferences file, filled by addPurchaseForTest, not from
     * a Play account.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> owned = new ArrayList<>();
        Set<String> productIds = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
                .getStringSet(OWNED, new HashSet<String>());
        for (String[] known : PRODUCTS)
            if (productIds.contains(known[0]) && known[1].equals(params.productType))
                owned.add(new Purchase(known[0]));
        listener.onQueryPurchasesResponse(new BillingResult(OK), owned);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(BILLING_UNAVAILABLE);
    }

    /**
     * Ignores the params and reports OK at once, where the library sends the acknowledgement to
     * Google Play.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(new BillingResult(OK));
    }

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            // The stand-in's billing flow never starts, so purchases are never updated.
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * No checks are made; the library's builder rejects a build without a purchases listener.
         */
        public BillingClient build() {
            return new BillingClient(context);
        }
    }
}
