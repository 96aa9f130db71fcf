/*
 * Supplies the a_2 value from PerfComponentModule.providePerfConfig: get() calls the static
 * provide method, which passes the module's result through NullChecks.checkNotNull before
 * returning it.
 */
package app.perf.di;

import checks.NullChecks;
import com.google.firebase.perf.config.a_2;
import inject.ValueProvider;

public final class PerfConfigFactory implements ValueProvider {
    private final PerfComponentModule module;

    public PerfConfigFactory(PerfComponentModule module) {
        this.module = module;
    }

    public static PerfConfigFactory create(PerfComponentModule module) {
        return new PerfConfigFactory(module);
    }

    public static a_2 providePerfConfig(PerfComponentModule module) {
        // The module fetches a fresh value on each call, so every get() asks a_2.g() again.
        return (a_2) NullChecks.checkNotNull(module.providePerfConfig(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public a_2 get() {
        return providePerfConfig(this.module);
    }
}
