/*
 * Single-method callback that receives a PerfSession from Firebase Performance Monitoring.
 */
package app.perf;

import com.google.firebase.perf.session.PerfSession;

public interface PerfSessionConsumer {
    void accept(PerfSession perfSession);
}
