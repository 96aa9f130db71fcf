package eu.ralmetix.oraritrenitalia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import c5.j_2;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.c_2;

import java.util.List;

import p1.g_2;
import p1.h_2;
import p1.i_2;

import trains.Analytics;
import trains.AppPreferences;

public class BillingManager {
    private com.android.billingclient.api.a_2 billingClient;
    private h_2 purchaseListener;
    private p1.b_2 acknowledgeListener;
    private Analytics analytics=null;
    private Context context = null;
    private PurchaseEventListener listener;
    private PurchaseVerifiedListener verifiedListener;
    private AppPreferences preferences = null;
    private boolean ready = false;
    private com.android.billingclient.api.e_2 productDetails = null;
    private String price="1,99€";
    private String premiumStatus = "none";
    private boolean purchaseInProgress = false;

    public BillingManager(Application mApp) {
        this.analytics = ((TheApp)mApp).getAnalytics();
        this.context = mApp.getApplicationContext();
        this.preferences = new AppPreferences(context);
        premiumStatus = preferences.getString("full", "fullversion");
        verifiedListener = (PurchaseVerifiedListener) mApp;

        purchaseListener = new h_2() {
            @Override
            public void a(com.android.billingclient.api.d_2 result, List list) {
                purchaseInProgress = false;
                // response code 0: OK, 1: user cancelled
                if (result.b() == 0 && list != null) {
                    for (Purchase purchase : (List<Purchase>) list) {
                        handlePurchase(purchase);
                    }
                    Log.d("TRENIT", "InAppBilling: onPurchasesUpdated successfully");
                } else if (result.b() == 1) {
                    if (listener!=null)
                        listener.onPurchaseError("user cancelled");
                } else {
                    if (listener!=null)
                        listener.onPurchaseError("unknown error");
                }
            }
        };

        acknowledgeListener = new p1.b_2() {
            @Override
            public void a(com.android.billingclient.api.d_2 billingResult) {
                if (billingResult.b() == 0) {
                    premiumStatus = "fullversion";
                    preferences.putString("full", premiumStatus);
                    Log.d("TRENIT", "InAppBilling: onAcknowledgePurchaseResponse");
                    if (listener!=null)
                        listener.onPurchaseAcknowledged();
                }
            }
        };

        billingClient = com.android.billingclient.api.a_2
                .c(context)
                .c(purchaseListener)
                .b()
                .a();

        billingClient.f(new p1.d_2() {
            @Override
            public void b() {

            }

            @Override
            public void a(com.android.billingclient.api.d_2 billingResult) {
                if (billingResult.b() == 0) {
                    queryProductDetails();
                }
            }
        });
    }

    public String getPrice() {
        return price;
    }

    private void queryProductDetails() {
        com.android.billingclient.api.f_2 queryProductDetailsParams =
                com.android.billingclient.api.f_2.a()
                        .b(
                                j_2.y(
                                        com.android.billingclient.api.f_2.b_2.a()
                                                .b("fullversion")
                                                .c("inapp")
                                                .a(),
                                        com.android.billingclient.api.f_2.b_2.a()
                                                .b("fullversion_discount")
                                                .c("inapp")
                                                .a()
                                )
                        )
                        .a();

        billingClient.d(queryProductDetailsParams, new p1.f_2() {
            @Override
            public void a(com.android.billingclient.api.d_2 billingResult, List productDetailsList) {
                if (billingResult.b() == 0) {
                    for (com.android.billingclient.api.e_2 productDetails : (List<com.android.billingclient.api.e_2>) productDetailsList) {
                        if (productDetails.c().equals("inapp") && productDetails.b().equals("fullversion")) {
                            BillingManager.this.productDetails = productDetails;
                            price = productDetails.a().a();
                        }
                    }

                    if (productDetails == null) {
                        analytics.logSelectContent("error", "in_app_billing", "sku_details_null", null);
                        return;
                    }

                    premiumStatus = "none";
                    billingClient.e(i_2.a()
                                    .b("inapp")
                                    .a(),
                            new g_2() {
                                @Override
                                public void a(com.android.billingclient.api.d_2 billingResult, List list) {
                                    if (billingResult.b() == 0) {
                                        for (Purchase p : (List<Purchase>) list) {
                                            for(String sku : (List<String>) p.b()) {
                                                if (sku.equals("fullversion"))
                                                    premiumStatus = "fullversion";
                                                else if (sku.equals("fullversion_discount"))
                                                    premiumStatus = "fullversion_discount";
                                            }
                                        }
                                        preferences.putString("full", premiumStatus);
                                        verifiedListener.onPurchaseVerified(isPremium(), "", preferences.getNumSearches());
                                    }
                                }
                            }
                    );
                } else {
                    Log.d("TRENIT", "InAppBilling: init inventory failed: error " + billingResult.b());
                    analytics.logSelectContent("error", "in_app_billing", "init_inventory_request_failed", (long) billingResult.b());
                }
            }
        });
    }

    void handlePurchase(Purchase purchase) {
        // purchase state 1: purchased
        if (purchase.c() == 1) {
            if (!purchase.f()) {
                // Acknowledge purchase and grant the item to the user
                p1.a_2 acknowledgePurchaseParams = p1.a_2.b()
                        .b(purchase.d())
                        .a();
                billingClient.a(acknowledgePurchaseParams, acknowledgeListener);
            }
        }
    }

    public boolean isPremium() {
        return !premiumStatus.equals("none");
    }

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

        j_2 productDetailsParamsList = j_2
                .x(c_2.b_2
                        .a()
                        .b(productDetails)
                        .a()
                );

        c_2 billingFlowParams = c_2
                .a()
                .b(productDetailsParamsList)
                .a();
        // Launch the billing flow
        com.android.billingclient.api.d_2 billingResult = billingClient.b(activity, billingFlowParams);

        if (billingResult.b()!=0) {
            listener.onPurchaseError("error launching the purchase flow");
        } else {
            purchaseInProgress = true;
        }
    }

    public interface PurchaseEventListener {
        void onPurchaseError(String error);
        void onPurchaseAcknowledged();
    }

    public interface PurchaseVerifiedListener {
        void onPurchaseVerified(boolean isPremium, String productId, int numberOfSearches);
    }
}
