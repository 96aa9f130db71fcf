/*
 * Immutable holder for session settings and cache bookkeeping, in which every field may be null to
 * mean unset. equals and hashCode cover all five fields null-safely, so instances with the same
 * values, matching nulls included, are equal and hash alike, and toString prints each field by
 * name.
 */
package app.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * Session configs
 */
public final class SessionConfigs {

    @Nullable
    private final Integer cacheDuration;
    @Nullable
    private final Long cacheUpdatedTime;
    @Nullable
    private final Boolean sessionEnabled;
    @Nullable
    private final Integer sessionRestartTimeout;
    @Nullable
    private final Double sessionSamplingRate;

    /**
     * Parameters come in a different order from the field declarations, and the two Integer
     * arguments, restart timeout then cache duration, can be swapped without a compile error.
     */
    public SessionConfigs(@Nullable Boolean sessionEnabled, @Nullable Double sessionSamplingRate,
                          @Nullable Integer sessionRestartTimeout,
                          @Nullable Integer cacheDuration, @Nullable Long cacheUpdatedTime) {
        this.sessionEnabled = sessionEnabled;

        this.sessionSamplingRate = sessionSamplingRate;

        this.sessionRestartTimeout = sessionRestartTimeout;

        this.cacheDuration = cacheDuration;

        this.cacheUpdatedTime = cacheUpdatedTime;
    }

    @Nullable
    public final Integer getCacheDuration() {
        return this.cacheDuration;
    }

    @Nullable
    public final Long getCacheUpdatedTime() {
        return this.cacheUpdatedTime;
    }

    @Nullable
    public final Boolean getSessionEnabled() {
        return this.sessionEnabled;
    }

    @Nullable
    public final Integer getSessionRestartTimeout() {
        return this.sessionRestartTimeout;
    }

    @Nullable
    public final Double getSessionSamplingRate() {
        return this.sessionSamplingRate;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SessionConfigs)) {
            return false;
        }
        SessionConfigs sessionConfigs = (SessionConfigs) obj;
        if (!Objects.equals(this.sessionEnabled, sessionConfigs.sessionEnabled)) {
            return false;
        }
        if (!Objects.equals(this.sessionSamplingRate, sessionConfigs.sessionSamplingRate)) {
            return false;
        }
        if (!Objects.equals(this.sessionRestartTimeout, sessionConfigs.sessionRestartTimeout)) {
            return false;
        }
        if (!Objects.equals(this.cacheDuration, sessionConfigs.cacheDuration)) {
            return false;
        }
        if (!Objects.equals(this.cacheUpdatedTime, sessionConfigs.cacheUpdatedTime)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int i = 0;
        int hashCode = (this.sessionEnabled == null ? 0 : this.sessionEnabled.hashCode()) * 31;
        if (this.sessionSamplingRate == null) {
            i = 0;
        } else {
            i = this.sessionSamplingRate.hashCode();
        }
        return ((((((hashCode + i) * 31) + (
                this.sessionRestartTimeout == null ? 0 : this.sessionRestartTimeout.hashCode()))
                * 31) + (this.cacheDuration == null ? 0 : this.cacheDuration.hashCode())) * 31)
                + (this.cacheUpdatedTime != null ? this.cacheUpdatedTime.hashCode() : 0);
    }

    @Override
    @NonNull
    public String toString() {
        // Lists fields in constructor-argument order, with null fields printed as 'null'.
        return "SessionConfigs(sessionEnabled=" + this.sessionEnabled + ", sessionSamplingRate=" + this.sessionSamplingRate + ", sessionRestartTimeout=" + this.sessionRestartTimeout + ", cacheDuration=" + this.cacheDuration + ", cacheUpdatedTime=" + this.cacheUpdatedTime + ')';
    }
}
