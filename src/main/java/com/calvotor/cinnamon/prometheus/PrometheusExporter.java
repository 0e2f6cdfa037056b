package com.calvotor.cinnamon.prometheus;

/**
 * Handle to a running Prometheus exporter, kept so it can be shut down.
 */
public interface PrometheusExporter {

  /**
   * Stops this exporter.
   */
  void stop();
}
