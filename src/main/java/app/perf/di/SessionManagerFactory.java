/*
 * Supplies the SessionManager from PerfComponentModule: get() calls the static provide method,
 * which asks the module and passes the result through NullChecks.checkNotNull before returning it.
 */
package app.perf.di;

import checks.NullChecks;
import com.google.firebase.perf.session.SessionManager;
import inject.ValueProvider;

public final class SessionManagerFactory implements ValueProvider {
    private final PerfComponentModule module;

    public SessionManagerFactory(PerfComponentModule module) {
        this.module = module;
    }

    public static SessionManagerFactory create(PerfComponentModule module) {
        return new SessionManagerFactory(module);
    }

    public static SessionManager provideSessionManager(PerfComponentModule module) {
        // The module calls SessionManager.getInstance() on every request; nothing is stored in the
        // factory.
        return (SessionManager) NullChecks.checkNotNull(module.provideSessionManager(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public SessionManager get() {
        return provideSessionManager(this.module);
    }
}
