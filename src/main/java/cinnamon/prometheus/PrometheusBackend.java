/*
 * Connects the Prometheus client to the backend framework. The constructor builds one
 * PrometheusClient from the cinnamon.prometheus config section, then builds the exporters listed
 * there and hands each one the client's registry. The event and metric backends both wrap that
 * same client, so they share its registry and its collector cache. On shutdown the exporters are
 * stopped before the registry is cleared.
 */
package cinnamon.prometheus;

import cinnamon.config.Configuration;
import cinnamon.datastructure.Pair;

import com.calvotor.cinnamon.backend.Backend;
import com.calvotor.cinnamon.event.EventBackend;
import com.calvotor.cinnamon.logging.Logger;
import com.calvotor.cinnamon.logging.LoggingProvider;
import com.calvotor.cinnamon.metric.MetricBackend;
import com.calvotor.cinnamon.prometheus.PrometheusExporter;
import com.typesafe.config.Config;

import io.prometheus.client.CollectorRegistry;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class PrometheusBackend extends Backend {

  public final static String PROMETHEUS_KEY = "cinnamon.prometheus";

  private final PrometheusClient prometheus;
  private final List<PrometheusExporter> exporters;

  public PrometheusBackend(final Config system, final LoggingProvider logging) {
    this.prometheus = new PrometheusClient(system, logging);
    // This runs after the client is built, because each exporter is handed the client's registry.
    this.exporters = createExporters(prometheus.getRegistry(), system, logging, getClass().getClassLoader(), logging.get(getClass()));
  }

  /**
   * The Prometheus client.
   */
  public PrometheusClient getClient() { return prometheus; }

  /**
   * The exporters of this backend.
   */
  public List<PrometheusExporter> getExporters() { return exporters; }

  @Override
  public List<EventBackend> createEventBackends() {
    return Collections.singletonList(new PrometheusEvents(prometheus));
  }

  @Override
  public List<MetricBackend> createMetricBackends() {
    return Collections.singletonList(new PrometheusMetrics(prometheus));
  }

  @Override
  public void shutdown() {
    exporters.forEach(PrometheusExporter::stop);
    // Clearing also forgets the cached collectors, so any later lookup through the client
    // registers fresh ones.
    prometheus.clear();
  }

  private List<PrometheusExporter> createExporters(final CollectorRegistry registry, final Config system, final LoggingProvider logging,
                                                   final ClassLoader loader, final Logger log) {
    // For each configured exporter key, the lambda supplies constructor arguments paired with
    // their types: the shared registry, the exporter's own config at that key, and the logging
    // provider.
    return Configuration.createInstancesFromKey(
      "PrometheusExporter", system, PROMETHEUS_KEY, "exporters", "exporter-class", loader, log, key ->
        Arrays.asList(Pair.of(CollectorRegistry.class, registry), Pair.of(Config.class, system.getConfig(key)), Pair.of(LoggingProvider.class, logging)));
  }

}
