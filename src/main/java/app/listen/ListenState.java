/*
 * Enumerates four listen states; no behaviour is attached to the constants.
 */
package app.listen;

public enum ListenState {
    LISTEN,
    EXISTENCE_FILTER_MISMATCH,
    EXISTENCE_FILTER_MISMATCH_BLOOM,
    LIMBO_RESOLUTION
}
