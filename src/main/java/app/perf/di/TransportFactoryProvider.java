/*
 * Supplies the transport-factory LazyProvider stored in a PerfComponentModule: get() calls the
 * static provide method, which reads the module's getter and passes the value through
 * NullChecks.checkNotNull.
 */
package app.perf.di;

import checks.NullChecks;
import inject.ValueProvider;
import lazy.LazyProvider;

public final class TransportFactoryProvider implements ValueProvider {
    private final PerfComponentModule module;

    public TransportFactoryProvider(PerfComponentModule module) {
        this.module = module;
    }

    public static TransportFactoryProvider create(PerfComponentModule module) {
        return new TransportFactoryProvider(module);
    }

    public static LazyProvider provideTransportFactory(PerfComponentModule module) {
        // The module returns the LazyProvider it was built with, unchanged.
        return (LazyProvider) NullChecks.checkNotNull(module.getTransportFactory(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public LazyProvider get() {
        return provideTransportFactory(this.module);
    }
}
