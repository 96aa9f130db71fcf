/*
 * Wraps an output stream and reports into NetworkMetrics the running count of bytes written, along
 * with the request completion time on close. Any IOException from the wrapped stream stamps the
 * response completion time, passes the metrics to NetworkMetricsUtils.recordFailure and is
 * rethrown.
 */
package net.ixredor;

import stats.NetworkMetrics;

import com.google.firebase.perf.util.Timer;

import java.io.IOException;
import java.io.OutputStream;

public final class InstrumentedOutputStream extends OutputStream {
  private final OutputStream stream;
  NetworkMetrics metrics;
  private final Timer timer;
  long bytesWritten = 0L;

  public void write(int value) throws IOException {
    try {
      this.stream.write(value);
      ++this.bytesWritten;
      this.metrics.setBytesSent(this.bytesWritten);
    } catch (IOException e) {
      this.metrics.setResponseCompletedTime(this.timer.c());
      NetworkMetricsUtils.recordFailure(this.metrics);
      throw e;
    }
  }

  public void write(byte[] data) throws IOException {
    try {
      this.stream.write(data);
      // The count grows only after the wrapped write returns, so a write that throws adds nothing
      // to bytesWritten.
      this.bytesWritten += (long) data.length;
      this.metrics.setBytesSent(this.bytesWritten);
    } catch (IOException e) {
      this.metrics.setResponseCompletedTime(this.timer.c());
      NetworkMetricsUtils.recordFailure(this.metrics);
      throw e;
    }
  }

  public void write(byte[] data, int offset, int length) throws IOException {
    try {
      this.stream.write(data, offset, length);
      // Only length bytes are counted, not the whole array. Writing 10 bytes from a 100-byte
      // buffer adds 10.
      this.bytesWritten += (long) length;
      this.metrics.setBytesSent(this.bytesWritten);
    } catch (IOException e) {
      this.metrics.setResponseCompletedTime(this.timer.c());
      NetworkMetricsUtils.recordFailure(this.metrics);
      throw e;
    }
  }

  public InstrumentedOutputStream(OutputStream stream, NetworkMetrics metrics, Timer timer) {
    this.stream = stream;
    this.metrics = metrics;
    this.timer = timer;
  }

  public void close() throws IOException {
    // 0 means nothing was written, so no byte count is set.
    if (this.bytesWritten != 0L) {
      this.metrics.setBytesSent(this.bytesWritten);
    }

    // The request completion time is set before the wrapped stream is closed, so it is recorded
    // even when closing fails; a failure then also stamps the response completion time.
    this.metrics.setRequestCompletedTime(this.timer.c());

    try {
      this.stream.close();
    } catch (IOException e) {
      this.metrics.setResponseCompletedTime(this.timer.c());
      NetworkMetricsUtils.recordFailure(this.metrics);
      throw e;
    }
  }

  public void flush() throws IOException {
    try {
      this.stream.flush();
    } catch (IOException e) {
      this.metrics.setResponseCompletedTime(this.timer.c());
      NetworkMetricsUtils.recordFailure(this.metrics);
      throw e;
    }
  }
}
