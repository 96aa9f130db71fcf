/*
 * Supplies the background-executor LazyProvider stored in a PerfComponentModule: get() and the
 * static provide method both read the module's getter and pass the value through
 * NullChecks.checkNotNull before returning it.
 */
package app.perf.di;

import checks.NullChecks;
import inject.ValueProvider;
import lazy.LazyProvider;

public final class BackgroundExecutorFactory implements ValueProvider {
    private final PerfComponentModule module;

    public BackgroundExecutorFactory(PerfComponentModule module) {
        this.module = module;
    }

    public static BackgroundExecutorFactory create(PerfComponentModule module) {
        return new BackgroundExecutorFactory(module);
    }

    public static LazyProvider provideBackgroundExecutor(PerfComponentModule module) {
        // The module returns exactly what its constructor was given, so this checks the value the
        // module was built with.
        return (LazyProvider) NullChecks.checkNotNull(module.getBackgroundExecutor(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public LazyProvider get() {
        return provideBackgroundExecutor(this.module);
    }
}
