/*
 * Application object that lazily creates and holds the shared services: analytics, result
 * settings, billing, trip storage and data sync. The user manager is set up in onCreate. The
 * application receives user changes from UserManager and turns them into a local broadcast plus
 * storage setup. It receives purchase checks from BillingManager and turns them into analytics
 * events.
 */
package eu.ralmetix.oraritrenitalia;

import android.app.Application;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.notifications.TripNotificationsDB;

import trains.Analytics;
import trains.ResultsSettings;
import trains.Signer;

public class TheApp extends Application implements UserManager.UserListener, BillingManager.PurchaseVerifiedListener {
    private Analytics analytics;
    private ResultsSettings resultsSettings;
    private BillingManager billing;
    private Signer dataSync;
    private UserManager userManager;
    private TripNotificationsDB storage;
    private boolean busy;
    private boolean enabled=true;


    /**
     * Notifies app components through a local broadcast, and initializes storage only for a newly
     * created user.
     */
    @Override
    public void onUserChanged(String uid, boolean justCreated) {
        Intent intent = new Intent("BROADCAST_RECEIVER_INTENT");
        intent.putExtra("BROADCAST_RECEIVER_MESSAGE", "BROADCAST_RECEIVER_MESSAGE_USER_VERIFIED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        if (justCreated) {
            getStorage().initialize(getUserManager());
        }
    }

    @Override
    public void onPurchaseVerified(boolean isPremium, String productId, int numSearchesAtTheTime) {
        analytics.logSelectContent("user_info", "version", isPremium ? "full" : "free", (long) numSearchesAtTheTime);

        // A null product id skips the second event, so only the version event is logged.
        if (productId!=null)
            analytics.logSelectContent("user_info", "plus", productId, null);
    }

    public Analytics getAnalytics() {
        if (analytics == null)
            analytics = new Analytics(this);

        return analytics;
    }

    public ResultsSettings getResultsSettings() {
        if (resultsSettings == null)
            resultsSettings = new ResultsSettings(this);

        return resultsSettings;
    }

    public BillingManager getBilling() {
        if (billing == null)
            billing = new BillingManager(this);

        return billing;
    }

    /**
     * Besides creating the store, binds it to the current user the first time a uid is available,
     * so storage requested before sign-in gets its user on a later call.
     */
    public TripNotificationsDB getStorage() {
        if (this.storage == null)
            this.storage = new TripNotificationsDB(this.getApplicationContext());

        if (!storage.hasUser() && getUserManager().getUid() != null)
            storage.initialize(getUserManager());

        return this.storage;
    }

    /**
     * Null until onCreate runs, and getStorage and getDataSync depend on it.
     */
    public UserManager getUserManager() {
        return this.userManager;
    }

    /**
     * Creating the sync also creates billing if needed, which starts the store connection.
     */
    public Signer getDataSync() {
        if (this.dataSync == null) {
            this.dataSync = new Signer(
                    this.getApplicationContext(),
                    this.getUserManager(),
                    this.getBilling(),
                    this.getResultsSettings());
        }
        return this.dataSync;
    }


    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }
    public void setEnabled(boolean param) {
        enabled=param;
    }
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.userManager = UserManager.getInstance(this);
    }
}
