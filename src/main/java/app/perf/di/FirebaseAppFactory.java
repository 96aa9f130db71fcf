/*
 * Supplies the HostApp stored in a PerfComponentModule: get() calls the static provide method,
 * which reads the module's getter and passes the value through NullChecks.checkNotNull before
 * returning it.
 */
package app.perf.di;

import checks.NullChecks;
import hostapp.HostApp;
import inject.ValueProvider;

public final class FirebaseAppFactory implements ValueProvider {
    private final PerfComponentModule module;

    public FirebaseAppFactory(PerfComponentModule module) {
        this.module = module;
    }

    public static FirebaseAppFactory create(PerfComponentModule module) {
        return new FirebaseAppFactory(module);
    }

    public static HostApp provideFirebaseApp(PerfComponentModule module) {
        // The module returns the object it was built with, not a new one.
        return (HostApp) NullChecks.checkNotNull(module.getFirebaseApp(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public HostApp get() {
        return provideFirebaseApp(this.module);
    }
}
