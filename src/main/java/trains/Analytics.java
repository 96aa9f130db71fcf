/*
 * Sends select-content events to Firebase Analytics. The constructor stores the instance in a
 * static field, so every Analytics object logs through the one stored most recently.
 */
package trains;

import android.app.Application;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {

    private static FirebaseAnalytics analytics=null;

    public Analytics(Application app) {
        analytics = FirebaseAnalytics.getInstance(app);
    }

    public void logSelectContent(String content_type, String item_id, String item_name, Long value) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, content_type);
        params.putString(FirebaseAnalytics.Param.ITEM_ID, item_id);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, item_name);
        // A null or zero value is left out of the event, so 0 is sent the same as no value.
        if (value != null && value != 0)
            params.putLong(FirebaseAnalytics.Param.VALUE, value);

        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

}
