/*
 * Makes every GoogleApiAvailability check return ConnectionResult.SUCCESS, so code that tests for
 * Play services takes its available path in the tests that add this shadow.
 */
package eu.ralmetix.oraritrenitalia;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: Play services are present on the Robolectric device. Add it with
 * {@code @Config(shadows = ShadowGoogleApiAvailability.class)}.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
