/*
 * Forwards log messages to a LogDelegate, but only while the logger is enabled. A new logger
 * starts disabled and stays silent until setEnabled(true) is called. Each level has a plain
 * variant and a Format variant that builds the text with String.format under Locale.ENGLISH, so
 * output does not vary with the device locale. getInstance lazily creates one shared logger that
 * uses the default delegate.
 */
package app.log;

import java.util.Locale;

public class AppLogger {

    /**
     * volatile so that the double-checked lock in getInstance hands other threads a fully
     * constructed logger.
     */
    private static volatile AppLogger instance = null;

    private boolean enabled;
    private final LogDelegate delegate;

    public AppLogger(LogDelegate delegate) {
        this.enabled = false;
        // A null delegate is replaced with LogDelegate.defaultDelegate(), and the private
        // constructor relies on this by passing null.
        this.delegate = delegate == null ? LogDelegate.defaultDelegate() : delegate;
    }

    // Hidden constructor
    private AppLogger() {
        this(null);
    }

    public static AppLogger getInstance() {
        // The first check runs without the lock, so no locking is needed once the instance exists.
        // The second check inside the lock stops two threads from both creating one.
        if (instance == null) {
            synchronized (AppLogger.class) {
                if (instance == null) {
                    instance = new AppLogger();
                }
            }
        }
        return instance;
    }

    public void logVerbose(String s) {
        if (enabled) {
            delegate.verbose(s);
        }
    }

    public void logVerboseFormat(String s, Object... objects) {
        if (enabled) {
            delegate.verbose(String.format(Locale.ENGLISH, s, objects));
        }
    }

    public void logDebug(String s) {
        if (enabled) {
            delegate.debug(s);
        }
    }

    public void logDebugFormat(String s, Object... objects) {
        if (enabled) {
            delegate.debug(String.format(Locale.ENGLISH, s, objects));
        }
    }

    public void logInfo(String s) {
        if (enabled) {
            delegate.info(s);
        }
    }

    public void logInfoFormat(String s, Object... objects) {
        if (enabled) {
            delegate.info(String.format(Locale.ENGLISH, s, objects));
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void logError(String s) {
        if (enabled) {
            delegate.error(s);
        }
    }

    public void logErrorFormat(String s, Object... objects) {
        if (enabled) {
            delegate.error(String.format(Locale.ENGLISH, s, objects));
        }
    }

}
