/*
 * Example that plays the part of the agent, which is not available here: it loads the config,
 * creates the backend as the agent would, records a few values for one identity, serves them until
 * Enter is pressed, and shuts the backend down.
 */
package cinnamon.prometheus.example;

import cinnamon.prometheus.PrometheusBackend;

import com.calvotor.cinnamon.event.Event;
import com.calvotor.cinnamon.logging.LoggingProvider;
import com.calvotor.cinnamon.meta.Descriptor;
import com.calvotor.cinnamon.meta.Identity;
import com.calvotor.cinnamon.metric.MetricFactory;
import com.calvotor.cinnamon.metric.Recorder;
import com.typesafe.config.ConfigFactory;

import java.io.IOException;
import java.util.Collections;

/**
 * Stands in for the agent: builds the backend from the loaded config, uses the first metric and
 * event backend, and serves until a key is read.
 */
public final class PrometheusBackendExample {

  public static void main(final String[] args) throws IOException {
    // Each owner class gets a logger that writes to stderr, prefixed with the class's simple name.
    final LoggingProvider logging = owner -> (message, cause) -> System.err.println("WARN " + owner.getSimpleName() + ": " + message + ": " + cause);
    final PrometheusBackend backend = new PrometheusBackend(ConfigFactory.load(), logging);

    // The application, which gives the namespace, and one of its endpoints, which gives the subsystem and a label.
    final Identity application = new Identity(null, null, null, null, null, "example", Collections.emptyMap(), false, false, false);
    // Visible and destroyable, and not unique, so its name "/hello" becomes the value of the
    // "endpoint" label.
    final Identity endpoint = new Identity(application, "http", "endpoint", "/hello", null, null, Collections.emptyMap(), true, false, true);

    final MetricFactory metrics = backend.createMetricBackends().get(0).metricsFor(endpoint);
    metrics.createCounter(descriptor("active", "Requests in progress", Descriptor.UnitType.DEFAULT)).increment(3);
    metrics.createGaugeDouble(descriptor("load", "Share of workers busy", Descriptor.UnitType.DEFAULT)).set(0.75);
    metrics.createRate(descriptor("requests", "Requests served", Descriptor.UnitType.DEFAULT)).mark(5);
    final Recorder latency = metrics.createRecorder(descriptor("latency", "Time to serve a request", Descriptor.UnitType.NANOSECONDS));
    // The loop records 1 ms to 100 ms in nanoseconds (1 ms is 1,000,000 ns), so values run from
    // 1,000,000 to 100,000,000.
    for (long millis = 1; millis <= 100; millis++)
      latency.record(millis * 1000000);
    backend.createEventBackends().get(0).eventsFor(endpoint)
      .createEvent(descriptor("failures", "Requests that failed", Descriptor.UnitType.DEFAULT), Event.Severity.ERROR)
      .fire(Collections.emptyMap());

    // The address printed here has to match the http exporter's host and port in the loaded
    // config.
    System.out.println("Serving the metrics (curl http://localhost:9001/metrics); press Enter to stop.");
    // Blocks until one byte of input arrives, which Enter supplies.
    System.in.read();
    // Stops the exporters, so the port is released.
    backend.shutdown();
  }

  private static Descriptor descriptor(final String key, final String name, final Descriptor.UnitType unit) {
    return new Descriptor(key, name, Collections.emptyMap(), Collections.emptyList(), unit);
  }
}
