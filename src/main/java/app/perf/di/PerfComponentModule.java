/*
 * Holds four objects given at construction and hands them out through package-private methods that
 * the factory classes in this package call. The host app, clock, transport factory and background
 * executor are final fields, so each getter returns the same object for the module's lifetime. The
 * config, remote config manager and session manager are not stored; they are fetched from static
 * accessors on every call.
 */
package app.perf.di;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.config.a_2;
import com.google.firebase.perf.session.SessionManager;

import hostapp.HostApp;
import lazy.LazyProvider;
import timing.Clock;

public class PerfComponentModule {
    private final HostApp firebaseApp;
    private final Clock clock;
    private final LazyProvider transportFactory;
    private final LazyProvider backgroundExecutor;

    public PerfComponentModule(HostApp firebaseApp, Clock clock, LazyProvider transportFactory, LazyProvider backgroundExecutor) {
        this.firebaseApp = firebaseApp;
        this.clock = clock;
        this.transportFactory = transportFactory;
        this.backgroundExecutor = backgroundExecutor;
    }

    /**
     * Calls a_2.g() each time; nothing is cached in the module.
     */
    a_2 providePerfConfig() {
        return a_2.g();
    }

    HostApp getFirebaseApp() {
        return this.firebaseApp;
    }

    Clock getClock() {
        return this.clock;
    }

    LazyProvider getTransportFactory() {
        return this.transportFactory;
    }

    /**
     * Whether repeated calls yield the same object depends on RemoteConfigManager.getInstance, not
     * on this module.
     */
    RemoteConfigManager provideRemoteConfigManager() {
        return RemoteConfigManager.getInstance();
    }

    SessionManager provideSessionManager() {
        return SessionManager.getInstance();
    }

    LazyProvider getBackgroundExecutor() {
        return this.backgroundExecutor;
    }
}
