/*
 * Supplies the Clock stored in a PerfComponentModule: get() calls the static provide method, which
 * reads the module's getter and passes the value through NullChecks.checkNotNull before returning
 * it.
 */
package app.perf.di;

import checks.NullChecks;
import inject.ValueProvider;
import timing.Clock;

/**
 * A new factory per create call, each bound to one module.
 */
public final class ClockFactory implements ValueProvider {
    private final PerfComponentModule module;

    public ClockFactory(PerfComponentModule module) {
        this.module = module;
    }

    public static ClockFactory create(PerfComponentModule module) {
        return new ClockFactory(module);
    }

    public static Clock provideClock(PerfComponentModule module) {
        return (Clock) NullChecks.checkNotNull(module.getClock(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Clock get() {
        return provideClock(this.module);
    }
}
