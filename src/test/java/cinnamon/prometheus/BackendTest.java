package cinnamon.prometheus;

import com.calvotor.cinnamon.meta.Descriptor;
import com.calvotor.cinnamon.meta.Identity;
import com.calvotor.cinnamon.metric.MetricFactory;
import com.typesafe.config.ConfigFactory;

import io.prometheus.client.Collector;

import org.junit.After;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Starts backends as the agent does, and reads back what their registry exports.
 */
public abstract class BackendTest {

  /** The application: it gives the namespace "app". */
  static final Identity APPLICATION = new Identity(null, null, null, null, null, "app", Collections.emptyMap(), false, false, false);

  /**
   * Every logger the backend asks for appends here, so tests can count warnings across all owners.
   */
  final List<String> warnings = new ArrayList<>();
  PrometheusBackend backend;

  /**
   * Starts a backend on the given config, over reference.conf, with no exporters unless the config names them.
   */
  PrometheusBackend start(final String config) {
    // The empty exporter list comes first, so tests bind no ports unless their config overrides
    // it. reference.conf supplies every other key.
    backend = new PrometheusBackend(ConfigFactory.parseString("cinnamon.prometheus.exporters = []\n" + config).withFallback(ConfigFactory.load()),
      owner -> (message, cause) -> warnings.add(message + ": " + cause));
    return backend;
  }

  @After
  public void shutdown() {
    // Some tests have already shut the backend down, so shutdown must tolerate a second call.
    if (backend != null) backend.shutdown();
  }

  MetricFactory metrics(final Identity identity) {
    return backend.createMetricBackends().get(0).metricsFor(identity);
  }

  /**
   * An identity under the application with the given key and name, visible and destroyable.
   */
  static Identity identity(final String key, final String name) {
    return new Identity(APPLICATION, "test", key, name, null, null, Collections.emptyMap(), true, false, true);
  }

  /**
   * No name is given, so a metric's help text falls back to its key. Hints keep the order they are
   * passed in.
   */
  static Descriptor descriptor(final String key, final String... hints) {
    return new Descriptor(key, null, Collections.emptyMap(), Arrays.asList(hints), Descriptor.UnitType.DEFAULT);
  }

  /**
   * The value of a sample, with label names and values given in turn.
   */
  Double value(final String name, final String... labels) {
    // Labels alternate name and value; ("endpoint", "/a") gives names [endpoint] and values [/a].
    // An odd last label is dropped.
    final String[] names = new String[labels.length / 2];
    final String[] values = new String[labels.length / 2];
    for (int i = 0; i < names.length; i++) {
      names[i] = labels[2 * i];
      values[i] = labels[2 * i + 1];
    }
    // Returns null when no sample has this name and these labels, which is why the result is a
    // Double.
    return backend.getClient().getRegistry().getSampleValue(name, names, values);
  }

  List<Collector.MetricFamilySamples> families() {
    // Collecting runs every collector, which includes calling the providers of providing gauges.
    return Collections.list(backend.getClient().getRegistry().metricFamilySamples());
  }
}
