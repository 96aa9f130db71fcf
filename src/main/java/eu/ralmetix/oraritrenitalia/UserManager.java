/*
 * Keeps the app's Firebase user, creating an anonymous one when none exists or the saved one was
 * removed. Each confirmed user is reported to the application through UserListener. One shared
 * instance is built on the first getInstance call. Its constructor creates notification channels
 * and requests the messaging token, then checks the user once that request finishes. buildUserData
 * collects the uid, token, device, locale, search count and install details into a map.
 */
package eu.ralmetix.oraritrenitalia;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Locale;

import app.notifications.NotificationChannels;

import trains.AppPreferences;

public class UserManager {
    /**
     * Shared instance. It is set back to null when anonymous sign-in fails, so the next
     * getInstance call builds a new manager and tries again.
     */
    private static UserManager instance;

    private Context context;
    private FirebaseAuth auth;
    private FirebaseUser user;
    private String fcmToken;
    private AppPreferences searches;
    /**
     * Holds the application itself, cast in the constructor, so the application must implement
     * UserListener.
     */
    private UserListener listener;

    // Constructor that is called by the Application class
    public UserManager(Application mApp) {
        this.context = mApp.getApplicationContext();
        this.auth = FirebaseAuth.getInstance();
        this.user = auth.getCurrentUser();
        this.searches = new AppPreferences(context);
        listener = (UserListener) mApp;

        NotificationChannels.createChannels(this.context);

        // refreshUser runs after the token request whether or not that request succeeded, so a
        // token failure only leaves fcmToken null.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful())
                    fcmToken = task.getResult();

                refreshUser();
            }
        });
    }

    private void createAnonymousUser() {
        auth.signInAnonymously()
            .addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    if (task.isSuccessful()) {
                        user = auth.getCurrentUser();
                        Log.d("TRENIT", "user created " + user.getUid());
                        // justCreated is true here, which makes the application initialize storage
                        // for the new user.
                        listener.onUserChanged(user.getUid(), true);
                        FirebaseCrashlytics.getInstance().log("user_created: " + user.getUid());
                    } else {
                        Log.d("TRENIT", "user generation: FAILED", task.getException());
                        UserManager.instance = null;
                    }
                }
            });
    }

    /**
     * The lookup blocks, and any exception it raises is logged and turned into an empty id.
     */
    private String getAdvertisingId() {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            Log.e("TRENIT", "getAdvertising failed", e);
            return "";
        }
    }

    public static UserManager getInstance(Application application) {
        if (instance == null)
            instance = new UserManager(application);

        return instance;
    }

    /**
     * An existing user is reloaded to confirm it still exists. Only an invalid-user error replaces
     * it with a new anonymous user; other failures leave the user unchanged and send no
     * notification.
     */
    private void refreshUser() {
        if (user != null) {
            user.reload()
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        if (exception instanceof FirebaseAuthInvalidUserException) {
                            // user doesn't exist anymore
                            Log.d("TRENIT", "user doesn't exist anymore");
                            createAnonymousUser();
                        }
                    }
                }).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        listener.onUserChanged(user.getUid(), false);
                        FirebaseCrashlytics.getInstance().log("firebase_user_reloaded: " + user.getUid());
                    }
                });
        } else {
            createAnonymousUser();
        }
    }

    public String getUid() {
        if (user!=null)
            return user.getUid();
        else
            return null;
    }

    public String getToken() {
        return this.fcmToken;
    }

    /**
     * Values are strings or null. The uid and token can be null before sign-in or after a failed
     * token request.
     */
    public HashMap buildUserData() {
        HashMap userTable = new HashMap();

        userTable.put("auth_uid", this.getUid());
        userTable.put("instance_id_token", this.getToken());
        userTable.put("os_type", "android");
        userTable.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        userTable.put("device_model", Build.MANUFACTURER + " " + Build.MODEL);
        userTable.put("advertising_id", getAdvertisingId());
        userTable.put("lang", Locale.getDefault().getLanguage());
        userTable.put("num_searches", String.valueOf(searches.getNumSearches()));

        try {
            // If the package lookup fails, app_version and install_ts are left out of the map.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            userTable.put("app_version", pInfo.versionName);
            // firstInstallTime is in milliseconds and is stored in whole seconds; for example,
            // 5,500 ms becomes 5.
            userTable.put("install_ts", String.valueOf(pInfo.firstInstallTime / 1000));
        } catch (PackageManager.NameNotFoundException e) {
        }

        Log.d("TRENIT", "userData: " + userTable.toString());

        return userTable;
    }

    /**
     * Lets a caller replace the token that buildUserData reports.
     */
    public void setToken(String s) {
        this.fcmToken = s;
    }

    public interface UserListener {
        void onUserChanged(String uid, boolean justCreated);
    }
}
