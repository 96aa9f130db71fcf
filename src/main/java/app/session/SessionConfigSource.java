package app.session;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.time.Duration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface for SessionConfig, enabling different sources to be instated for SessionConfigs
 */
public interface SessionConfigSource {

    @Nullable
    Boolean getSessionEnabled();

    @Nullable
    Double getSessionSamplingRate();

    /**
     * This holds the body of the default loadConfigs. Sources with nothing to fetch delegate here
     * and complete immediately with Unit.
     */
    public abstract class DefaultImpls {
        // by default there is nothing to load
        public static Object loadConfigs(@NotNull SessionConfigSource sessionConfigSource,
                                         @NotNull Continuation continuation) {
            return Unit.INSTANCE;
        }
    }

    @Nullable
    Duration getSessionRestartTimeout();

    /**
     * This is a suspending call. The continuation resumes the caller once loading finishes.
     */
    @Nullable
    Object loadConfigs(@NotNull Continuation continuation);
}
