/*
 * Builds a consent setting from a builder that holds the application context, a forced-debug flag,
 * a list of test device ids and a geography that defaults to 0. build() combines three checks into
 * one debug flag and passes itself to the constructor, which copies the geography out of the
 * builder.
 */
package app.consent;

import android.content.Context;

import com.google.android.gms.internal.consent_sdk.zzcn;

import java.util.ArrayList;
import java.util.List;

/** Consent configuration: debug-device flag and geography. */
public class ConsentConfig {
    private final boolean debugDevice;
    private final int geography;

    /** Builder to construct a {@code ConsentConfig}. */
    public static class Builder {
        private final Context appContext;
        private boolean forceDebug;
        private final List testDeviceIds = new ArrayList();
        private int geography = 0;

        /** Create a new builder. */
        public Builder(Context context) {
            // The application context is kept instead of the passed one, so the builder does not
            // hold on to an activity.
            appContext = context.getApplicationContext();
        }

        static int getGeography(Builder builder) {
            return builder.geography;
        }

        public ConsentConfig build() {
            // The device counts as debug if any of the three checks holds; because || stops at the
            // first true operand, zzcn.zza is not called when zzcn.zzb() is already true.
            boolean debugDevice = zzcn.zzb() || testDeviceIds.contains(zzcn.zza(appContext)) || forceDebug;
            return new ConsentConfig(debugDevice, this, null);
        }
    }

    /**
     * The extras argument is not read, and build passes null for it.
     */
    ConsentConfig(boolean debugDevice, Builder builder, ConsentExtras extras) {
        this.debugDevice = debugDevice;
        geography = Builder.getGeography(builder);
    }

    public int getGeography() {
        return geography;
    }

    public boolean isDebugDevice() {
        return debugDevice;
    }
}
