/*
 * Supplies the RemoteConfigManager from PerfComponentModule: get() calls the static provide
 * method, which asks the module and passes the result through NullChecks.checkNotNull before
 * returning it.
 */
package app.perf.di;

import checks.NullChecks;
import com.google.firebase.perf.config.RemoteConfigManager;
import inject.ValueProvider;

public final class RemoteConfigManagerFactory implements ValueProvider {
    private final PerfComponentModule module;

    public RemoteConfigManagerFactory(PerfComponentModule module) {
        this.module = module;
    }

    public static RemoteConfigManagerFactory create(PerfComponentModule module) {
        return new RemoteConfigManagerFactory(module);
    }

    public static RemoteConfigManager provideRemoteConfigManager(PerfComponentModule module) {
        // The module calls RemoteConfigManager.getInstance() on each request, so this factory
        // keeps no instance of its own.
        return (RemoteConfigManager) NullChecks.checkNotNull(module.provideRemoteConfigManager(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public RemoteConfigManager get() {
        return provideRemoteConfigManager(this.module);
    }
}
