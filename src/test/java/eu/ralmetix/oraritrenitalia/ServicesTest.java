/*
 * Checks two app services on a fresh Robolectric application: BillingManager's premium status and
 * price, and UserManager's anonymous sign-in. RecordingApp is set as the application through
 * @Config, so every user report reaches its list before TheApp handles it.
 */
package eu.ralmetix.oraritrenitalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Premium status from the billing stand-in, and the anonymous sign-in through UserManager. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServicesTest.RecordingApp.class)
public class ServicesTest {

    /** TheApp that also records what UserManager reports to it. */
    public static class RecordingApp extends TheApp {
        final List<String> users = new ArrayList<>();

        @Override
        public void onUserChanged(String uid, boolean justCreated) {
            // Each report becomes the uid followed by new or again, e.g. uid new for a freshly
            // created user.
            users.add(uid + (justCreated ? " new" : " again"));
            super.onUserChanged(uid, justCreated);
        }
    }

    @Test
    public void freshInstallIsFreeUntilTheTestItselfAddsAPurchase() {
        TheApp app = (TheApp) RuntimeEnvironment.getApplication();

        BillingManager billing = app.getBilling();
        assertFalse(billing.isPremium());
        assertEquals("2,49 €", billing.getPrice());

        // The next start verifies the purchases again and finds the one added here.
        BillingClient.addPurchaseForTest(app, "fullversion");
        assertTrue(new BillingManager(app).isPremium());
    }

    @Test
    public void userManagerSignsInAnonymouslyThenFindsTheSameUser() {
        RecordingApp app = (RecordingApp) RuntimeEnvironment.getApplication();
        // The app's own startup may already have reported a user, so the looper is idled and the
        // list cleared, and signing out makes the next UserManager create a new anonymous user.
        shadowOf(Looper.getMainLooper()).idle();
        app.users.clear();
        FirebaseAuth.getInstance().signOut();

        UserManager first = new UserManager(app);
        shadowOf(Looper.getMainLooper()).idle();
        String uid = first.getUid();
        assertEquals(List.of(uid + " new"), app.users);

        // A second UserManager finds the user already signed in, so the same uid is reported
        // again.
        new UserManager(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(uid + " new", uid + " again"), app.users);
    }
}
