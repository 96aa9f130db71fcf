/*
 * Checks AppPreferences' rate-prompt rule. The prompt is off through seven searches and on at the
 * eighth. Once marked shown, it stays off until the stored no-comment time is more than ninety
 * days old, tried here at 89 days back and at 91.
 */
package trains;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppPreferencesTest {

    @Test
    public void ratePromptShowsFromTheEighthSearchUntilShownAndAgainAfterNinetyDays() {
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 7; i++) prefs.incrementSearchCount();
        assertFalse(prefs.shouldShowRateDialog());
        prefs.incrementSearchCount();
        assertTrue(prefs.shouldShowRateDialog());

        prefs.setRateDialogShown(true);
        // Writes the key directly, so the last "no" lies 89 days in the past without waiting.
        prefs.putLong("rate_dialog_no_comment_millis", System.currentTimeMillis() - 89L * 24 * 60 * 60 * 1000);
        prefs.incrementSearchCount();
        assertFalse(prefs.shouldShowRateDialog());

        prefs.putLong("rate_dialog_no_comment_millis", System.currentTimeMillis() - 91L * 24 * 60 * 60 * 1000);
        prefs.incrementSearchCount();
        assertTrue(prefs.shouldShowRateDialog());
    }
}
