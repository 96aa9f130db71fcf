/*
 * Reads session settings from the application's manifest meta-data, which the constructor fetches
 * once, and answers each getter from that bundle. A getter returns null when its key is absent, so
 * callers can tell an unset value from a set false or zero. loadConfigs has nothing to fetch and
 * returns the interface default.
 */
package app.session;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.time.Duration;
import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ManifestSessionConfig implements SessionConfigSource {

    @NotNull
    private static final Marker marker = new Marker(null);
    @NotNull
    private static final String SAMPLING_RATE_KEY = "firebase_sessions_sampling_rate";
    @NotNull
    private static final String SESSIONS_ENABLED_KEY = "firebase_sessions_enabled";
    @NotNull
    private static final String SESSIONS_RESTART_TIMEOUT_KEY =
            "firebase_sessions_sessions_restart_timeout";
    @NotNull
    private final Bundle metadata;

    /**
     * A failure, such as the package lookup throwing NameNotFoundException, is rethrown unchanged
     * through sneakyThrow instead of being wrapped.
     */
    public ManifestSessionConfig(@NotNull final Context context) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");

            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            // The manifest may have no meta-data, so an empty bundle stands in for it.
            Bundle metaData = applicationInfo.metaData;
            metadata = metaData == null ? Bundle.EMPTY : metaData;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    @Nullable
    public Boolean getSessionEnabled() {
        boolean b = metadata.containsKey(SESSIONS_ENABLED_KEY);
        Boolean result = null;
        if (b) {
            result = Boolean.valueOf(
                    metadata.getBoolean(SESSIONS_ENABLED_KEY));
        }
        return result;
    }

    @Override
    @Nullable
    public Object loadConfigs(@NotNull final Continuation continuation) {
        return SessionConfigSource.DefaultImpls.loadConfigs(this, continuation);
    }

    @Override
    @Nullable
    public Double getSessionSamplingRate() {
        boolean b = metadata.containsKey(SAMPLING_RATE_KEY);
        Double result = null;
        if (b) {
            result = Double.valueOf(
                    metadata.getDouble(SAMPLING_RATE_KEY));
        }
        return result;
    }

    @Override
    @Nullable
    public Duration getSessionRestartTimeout() {
        boolean b = metadata.containsKey(SESSIONS_RESTART_TIMEOUT_KEY);
        Duration result = null;
        if (b) {
            // The meta-data holds whole seconds as an int, e.g. 1800 becomes a 30-minute duration.
            long longToDuration = DurationKt.toDuration(metadata.getInt(SESSIONS_RESTART_TIMEOUT_KEY),
                    DurationUnit.SECONDS);
            result = Duration.g(longToDuration);
        }
        return result;
    }

    // rethrows any exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so no throws clause is needed, and
        // the erased cast lets the original exception propagate. The return type exists only so
        // callers can write throw sneakyThrow(...).
        throw (T) thrown;
    }

    /**
     * Holds nothing; its only instance is the static marker field, built through the constructor
     * that ignores its DefaultConstructorMarker argument.
     */
    private static final class Marker {
        private Marker() {
            // This class is intentionally left blank.
        }

        public Marker(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
