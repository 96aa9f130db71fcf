/*
 * Reads the installed version code from the PackageManager and fetches remote configuration for
 * the current user. When the response has no error, the configuration is applied to the
 * DataManager. The version is then compared with the one stored in preferences. runRequest returns
 * 1 when the stored version was older and the user has searched at least once, and 2 otherwise.
 * handleResult asks the listener for option 102 only in the 1 case and only when showDialog was
 * set.
 */
package app.task;

import android.content.pm.PackageManager;

import com.google.firebase.messaging.FirebaseMessaging;

import app.data.DataListener;
import app.data.DataManager;
import app.data.RequestTask;
import trains.AppPreferences;
import trains.WebserviceResponse;

public class CheckAppVersionTask extends RequestTask {
    /**
     * When false, no dialog is shown, but the config and the stored version are still updated.
     */
    boolean showDialog;

    public CheckAppVersionTask(boolean showDialog) {
        this.showDialog = showDialog;
    }

    /**
     * Returns true only for an upgrade seen by a user with earlier searches. For example, stored
     * 40, installed 41 and 3 searches gives true, while a downgrade to 39, or 0 searches, gives
     * false. Any change in either direction still subscribes to the "android" topic and stores the
     * new code.
     */
    private boolean updateStoredVersion(AppPreferences prefs, int packageVersionCode) {
        int oldVersion = prefs.getLastInstalledAppVersion();
        if (oldVersion == packageVersionCode) {
            // Version unchanged
            return false;
        }
        // App version changed
        FirebaseMessaging.getInstance().subscribeToTopic("android");
        prefs.setLastInstalledAppVersion(packageVersionCode);
        return prefs.getNumSearches() > 0 && oldVersion < packageVersionCode;
    }

    @Override
    protected Object runRequest(DataManager manager) {
        // Get version from PackageManager
        int versionCode = 0;
        // If the package lookup fails, versionCode stays 0 and is compared and stored like any
        // other code.
        try {
            versionCode = manager.getApp().getPackageManager().getPackageInfo(
                    manager.getApp().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // Get settings from webservice
        WebserviceResponse response = manager.getProvider().fetchConfig(manager.getApp().getUserManager().getUid());
        // On an error the current config is left as it is, and the version check still runs.
        if (response.getError() == null) {
            manager.applyConfig(
                    response.getBooleanValue("ssbr"),
                    response.getIntValue("mfrf"),
                    response.getIntValue("mfrp"),
                    response.getIntValue("srsr"),
                    response.getIntValue("srfr"),
                    response.getStringValue("brd"));
        }

        // Update stored version to detect app updates
        if (updateStoredVersion(manager.getPreferences(), versionCode)) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    protected void handleResult(DataManager manager, Object o) {
        int result = (int) o;
        DataListener listener = manager.getListener();
        if (showDialog && result == 1 && listener != null) {
            listener.showOptions(102, null, null);
        }
    }
}
