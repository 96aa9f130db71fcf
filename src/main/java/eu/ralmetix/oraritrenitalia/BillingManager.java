/*
 * Wraps the Play Billing client for one one-time product and tracks whether the user owns the full
 * version. The constructor reads the last saved status, builds the client and connects. Once
 * connected, it fetches product details and the price, then queries owned purchases, saves the
 * resulting status and reports it to the application. launchPurchaseFlow starts a purchase from an
 * activity, which then receives the results. New purchases are acknowledged, and only a successful
 * acknowledgement marks the user as full version.
 */
package eu.ralmetix.oraritrenitalia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.List;

import trains.Analytics;
import trains.AppPreferences;

public class BillingManager {
    private BillingClient billingClient;
    private PurchasesUpdatedListener purchaseListener;
    private AcknowledgePurchaseResponseListener acknowledgeListener;
    private Analytics analytics=null;
    private Context context = null;
    /**
     * Set only by launchPurchaseFlow, so purchase errors and acknowledgements before a purchase
     * has started have no receiver; the callbacks check it for null.
     */
    private PurchaseEventListener listener;
    private PurchaseVerifiedListener verifiedListener;
    private AppPreferences preferences = null;
    private boolean ready = false;
    /**
     * Null until the details query returns the fullversion product; while it is null,
     * launchPurchaseFlow refuses to start.
     */
    private ProductDetails productDetails = null;
    /**
     * Fallback text returned by getPrice until the store supplies its formatted price.
     */
    private String price="1,99€";
    /**
     * Holds none, fullversion or fullversion_discount; isPremium treats anything but none as
     * premium, and the value is mirrored in preferences under key full.
     */
    private String premiumStatus = "none";
    /**
     * Set when a billing flow opens and cleared on the next onPurchasesUpdated, so a second launch
     * in between is rejected.
     */
    private boolean purchaseInProgress = false;

    /**
     * mApp must be the TheApp instance, since it is cast both to TheApp for analytics and to
     * PurchaseVerifiedListener.
     */
    public BillingManager(Application mApp) {
        this.analytics = ((TheApp)mApp).getAnalytics();
        this.context = mApp.getApplicationContext();
        this.preferences = new AppPreferences(context);
        // Seeds the status from the last saved value, so isPremium has an answer before the store
        // queries finish.
        premiumStatus = preferences.getString("full", "fullversion");
        verifiedListener = (PurchaseVerifiedListener) mApp;

        purchaseListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult result, List list) {
                // Cleared for every outcome, including cancellation and errors, so the user can
                // start a new purchase.
                purchaseInProgress = false;
                // response code 0: OK, 1: user cancelled
                if (result.getResponseCode() == 0 && list != null) {
                    // Every returned purchase is passed on, but only purchased, unacknowledged
                    // ones lead to an acknowledgement call.
                    for (Purchase purchase : (List<Purchase>) list) {
                        handlePurchase(purchase);
                    }
                    Log.d("TRENIT", "InAppBilling: onPurchasesUpdated successfully");
                } else if (result.getResponseCode() == 1) {
                    if (listener!=null)
                        listener.onPurchaseError("user cancelled");
                } else {
                    if (listener!=null)
                        listener.onPurchaseError("unknown error");
                }
            }
        };

        acknowledgeListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    // The user is granted the full version only here, after the store accepts the
                    // acknowledgement. The status is saved so that it survives a restart.
                    premiumStatus = "fullversion";
                    preferences.putString("full", premiumStatus);
                    Log.d("TRENIT", "InAppBilling: onAcknowledgePurchaseResponse");
                    if (listener!=null)
                        listener.onPurchaseAcknowledged();
                }
            }
        };

        billingClient = BillingClient
                .newBuilder(context)
                .setListener(purchaseListener)
                .enablePendingPurchases()
                .build();

        // Product details are fetched only after setup reports success. On a setup error,
        // productDetails stays null and no purchase can be launched.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {

            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    queryProductDetails();
                }
            }
        });
    }

    public String getPrice() {
        return price;
    }

    /**
     * Requests both product ids but keeps details only for fullversion, whose formatted price
     * replaces the fallback.
     */
    private void queryProductDetails() {
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                List.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId("fullversion")
                                                .setProductType("inapp")
                                                .build(),
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId("fullversion_discount")
                                                .setProductType("inapp")
                                                .build()
                                )
                        )
                        .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List productDetailsList) {
                if (billingResult.getResponseCode() == 0) {
                    for (ProductDetails productDetails : (List<ProductDetails>) productDetailsList) {
                        if (productDetails.getProductType().equals("inapp") && productDetails.getProductId().equals("fullversion")) {
                            BillingManager.this.productDetails = productDetails;
                            price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                        }
                    }

                    // Without the fullversion details, the owned-purchase check is skipped and
                    // only an analytics error is logged.
                    if (productDetails == null) {
                        analytics.logSelectContent("error", "in_app_billing", "sku_details_null", null);
                        return;
                    }

                    // Reset before the query so that the status is rebuilt only from what the
                    // store reports; in memory it reads none until the callback arrives.
                    premiumStatus = "none";
                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                                    .setProductType("inapp")
                                    .build(),
                            new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(BillingResult billingResult, List list) {
                                    if (billingResult.getResponseCode() == 0) {
                                        for (Purchase p : (List<Purchase>) list) {
                                            // A later product overwrites an earlier one. For
                                            // example, a purchase listing fullversion and then
                                            // fullversion_discount ends as fullversion_discount.
                                            for(String sku : (List<String>) p.getProducts()) {
                                                if (sku.equals("fullversion"))
                                                    premiumStatus = "fullversion";
                                                else if (sku.equals("fullversion_discount"))
                                                    premiumStatus = "fullversion_discount";
                                            }
                                        }
                                        // Written only after a successful query, so a failed query
                                        // leaves the saved status as it was.
                                        preferences.putString("full", premiumStatus);
                                        // Reports to the application with an empty product id and
                                        // the saved search count.
                                        verifiedListener.onPurchaseVerified(isPremium(), "", preferences.getNumSearches());
                                    }
                                }
                            }
                    );
                } else {
                    Log.d("TRENIT", "InAppBilling: init inventory failed: error " + billingResult.getResponseCode());
                    analytics.logSelectContent("error", "in_app_billing", "init_inventory_request_failed", (long) billingResult.getResponseCode());
                }
            }
        });
    }

    /**
     * Acknowledges only purchases in state 1 that are not yet acknowledged. Already acknowledged
     * purchases are left alone here; the owned-purchase query picks them up instead.
     */
    void handlePurchase(Purchase purchase) {
        // purchase state 1: purchased
        if (purchase.getPurchaseState() == 1) {
            if (!purchase.isAcknowledged()) {
                // Acknowledge purchase and grant the item to the user
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
            }
        }
    }

    public boolean isPremium() {
        // For example, fullversion_discount gives true and none gives false.
        return !premiumStatus.equals("none");
    }

    /**
     * Refuses to start while another flow is open or before product details arrive, logging an
     * analytics event in either case. The activity must implement PurchaseEventListener, since it
     * is cast and kept as the receiver of this purchase's results.
     */
    public void launchPurchaseFlow(Activity activity) {
        if (purchaseInProgress) {
            Log.d("TRENIT", "InAppBilling: purchase already in progress");
            analytics.logSelectContent("error", "in_app_billing", "cannot_purchase_already_in_progress", null);
            return;
        }

        if (productDetails == null) {
            Log.d("TRENIT", "InAppBilling: productsDetails is null");
            analytics.logSelectContent("error", "in_app_billing", "cannot_purchase_productsDetails_is_null", null);
            return;
        }

        listener = (PurchaseEventListener) activity;

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = List
                .of(BillingFlowParams.ProductDetailsParams
                        .newBuilder()
                        .setProductDetails(productDetails)
                        .build()
                );

        BillingFlowParams billingFlowParams = BillingFlowParams
                .newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
        // Launch the billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);

        // A non-zero response means the flow never opened, so the error is reported at once and
        // purchaseInProgress stays false.
        if (billingResult.getResponseCode()!=0) {
            listener.onPurchaseError("error launching the purchase flow");
        } else {
            purchaseInProgress = true;
        }
    }

    /**
     * Implemented by the activity that starts a purchase.
     */
    public interface PurchaseEventListener {
        void onPurchaseError(String error);
        void onPurchaseAcknowledged();
    }

    /**
     * Implemented by the application and called after each successful owned-purchase query.
     */
    public interface PurchaseVerifiedListener {
        void onPurchaseVerified(boolean isPremium, String productId, int numberOfSearches);
    }
}
