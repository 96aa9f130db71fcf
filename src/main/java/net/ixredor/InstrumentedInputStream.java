/*
 * Wraps an input stream and records into NetworkMetrics how many bytes were read, when data first
 * arrived and when the response ended, taking each timestamp from the Timer's c(). Each read or
 * skip adds to a running byte count shared across all read paths. The first end of stream stamps
 * the completion time and sends the metrics. close stamps and sends them again, together with the
 * first-read time. An IOException from the wrapped stream in any throwing method stamps the
 * completion time, passes the metrics to NetworkMetricsUtils.recordFailure and is rethrown
 * unchanged.
 */
package net.ixredor;

import stats.NetworkMetrics;

import com.google.firebase.perf.util.Timer;

import java.io.IOException;
import java.io.InputStream;

public final class InstrumentedInputStream extends InputStream {
  private final InputStream stream;
  private final NetworkMetrics metrics;
  private final Timer timer;
  private long bytesRead = 0L;
  /**
   * -1 means nothing has returned yet; it is set once, by the first read or skip that returns,
   * whether or not that call produced data.
   */
  private long firstReadTime = -1L;
  /**
   * -1 means unset; it is set by the first end of stream, by close, or by a skip returning -1, and
   * the first of these to run wins.
   */
  private long endTime = -1L;

  public int read() throws IOException {
    try {
      int ret = this.stream.read();
      // The time is taken after the wrapped read returns, so firstReadTime records when the first
      // result arrived rather than when the call began.
      long time = this.timer.c();
      if (this.firstReadTime == -1L) {
        this.firstReadTime = time;
      }

      // The first end of stream (-1 while endTime is unset) stamps the completion time and sends
      // the metrics. Once endTime is set, a later end of stream neither sends nor counts, so the
      // end-of-stream send happens at most once.
      if (ret != -1) {
        ++this.bytesRead;
        this.metrics.setBytesReceived(this.bytesRead);
      } else if (this.endTime == -1L) {
        this.endTime = time;
        this.metrics.setResponseCompletedTime(time);
        this.metrics.send();
      }

      return ret;
    } catch (IOException e) {
      this.metrics.setResponseCompletedTime(this.timer.c());
      NetworkMetricsUtils.recordFailure(this.metrics);
      throw e;
    }
  }

  public int read(byte[] data, int offset, int length) throws IOException {
    try {
      int ret = this.stream.read(data, offset, length);
      long time = this.timer.c();
      if (this.firstReadTime == -1L) {
        this.firstReadTime = time;
      }

      if (ret != -1) {
        // A read with length 0 returns 0, which leaves the count unchanged but still sets
        // firstReadTime on a first call.
        this.bytesRead += (long) ret;
        this.metrics.setBytesReceived(this.bytesRead);
      } else if (this.endTime == -1L) {
        this.endTime = time;
        this.metrics.setResponseCompletedTime(time);
        this.metrics.send();
      }

      return ret;
    } catch (IOException e) {
      this.metrics.setResponseCompletedTime(this.timer.c());
      NetworkMetricsUtils.recordFailure(this.metrics);
      throw e;
    }
  }

  public int read(byte[] b) throws IOException {
    try {
      int ret = this.stream.read(b);
      long time = this.timer.c();
      if (this.firstReadTime == -1L) {
        this.firstReadTime = time;
      }

      if (ret != -1) {
        this.bytesRead += (long) ret;
        this.metrics.setBytesReceived(this.bytesRead);
      } else if (this.endTime == -1L) {
        this.endTime = time;
        this.metrics.setResponseCompletedTime(time);
        this.metrics.send();
      }

      return ret;
    } catch (IOException e) {
      this.metrics.setResponseCompletedTime(this.timer.c());
      NetworkMetricsUtils.recordFailure(this.metrics);
      throw e;
    }
  }

  public InstrumentedInputStream(InputStream stream, NetworkMetrics metrics, Timer timer) {
    this.timer = timer;
    this.stream = stream;
    this.metrics = metrics;
  }

  public int available() throws IOException {
    try {
      return this.stream.available();
    } catch (IOException e) {
      this.metrics.setResponseCompletedTime(this.timer.c());
      NetworkMetricsUtils.recordFailure(this.metrics);
      throw e;
    }
  }

  public void close() throws IOException {
    // The time is taken before closing the wrapped stream; it becomes the completion time only if
    // no end of stream was seen, otherwise the earlier end-of-stream time is kept.
    long lastEndTime = this.timer.c();
    if (this.endTime == -1L) {
      this.endTime = lastEndTime;
    }

    try {
      this.stream.close();
      // 0 marks that no read has counted a byte, so no byte count is set.
      if (this.bytesRead != 0L) {
        this.metrics.setBytesReceived(this.bytesRead);
      }

      // The first-read time is reported as the response start only when some read or skip ran
      // before close.
      if (this.firstReadTime != -1L) {
        this.metrics.setTimeToResponseInitiated(this.firstReadTime);
      }

      this.metrics.setResponseCompletedTime(this.endTime);
      this.metrics.send();
    } catch (IOException e) {
      this.metrics.setResponseCompletedTime(this.timer.c());
      NetworkMetricsUtils.recordFailure(this.metrics);
      throw e;
    }
  }

  public void mark(int readlimit) {
    this.stream.mark(readlimit);
  }

  public boolean markSupported() {
    return this.stream.markSupported();
  }

  public void reset() throws IOException {
    try {
      this.stream.reset();
    } catch (IOException e) {
      this.metrics.setResponseCompletedTime(this.timer.c());
      NetworkMetricsUtils.recordFailure(this.metrics);
      throw e;
    }
  }

  public long skip(long n) throws IOException {
    try {
      long skipped = this.stream.skip(n);
      long time = this.timer.c();
      if (this.firstReadTime == -1L) {
        this.firstReadTime = time;
      }

      // Only a -1 result while endTime is still unset counts as the end; unlike read, it stamps
      // the completion time but does not send. Example: skipping 100 bytes after 50 were read sets
      // the count to 150.
      if (skipped != -1L || this.endTime != -1L) {
        this.bytesRead += skipped;
        this.metrics.setBytesReceived(this.bytesRead);
      } else {
        this.endTime = time;
        this.metrics.setResponseCompletedTime(time);
      }

      return skipped;
    } catch (IOException e) {
      this.metrics.setResponseCompletedTime(this.timer.c());
      NetworkMetricsUtils.recordFailure(this.metrics);
      throw e;
    }
  }
}
