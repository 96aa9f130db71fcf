/*
 * Wraps an Apache HTTP ResponseHandler. Before passing the response on, it records the response
 * time, status code, content length and content type into NetworkMetrics.
 */
package net.ixredor;

import stats.NetworkMetrics;

import com.google.firebase.perf.util.Timer;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

public class InstrumentedResponseHandler implements ResponseHandler {
  private final ResponseHandler delegate;
  private final Timer timer;
  private final NetworkMetrics metrics;

  public InstrumentedResponseHandler(ResponseHandler delegate, Timer timer, NetworkMetrics metrics) {
    this.delegate = delegate;
    this.timer = timer;
    this.metrics = metrics;
  }

  public Object handleResponse(HttpResponse response) throws IOException {
    // The completion time is taken when the handler is called, before the delegate reads the body.
    this.metrics.setResponseCompletedTime(this.timer.c());
    this.metrics.setHttpResponseCode(response.getStatusLine().getStatusCode());
    Long responseSize = NetworkMetricsUtils.getContentLength(response);
    if (responseSize != null) {
      this.metrics.setBytesReceived(responseSize);
    }

    String responseContentType = NetworkMetricsUtils.getContentType(response);
    if (responseContentType != null) {
      this.metrics.setResponseContentType(responseContentType);
    }

    // Metrics are sent before the delegate runs, so time spent in the delegate and any exception
    // it throws are not part of them.
    this.metrics.send();
    return this.delegate.handleResponse(response);
  }
}
