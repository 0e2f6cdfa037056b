package cinnamon.prometheus;

import com.calvotor.cinnamon.logging.LoggingProvider;
import com.calvotor.cinnamon.prometheus.PrometheusExporter;
import com.typesafe.config.Config;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.exporter.HTTPServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Exporter that serves a registry in Prometheus' text format over HTTP, on the "host" and "port" of
 * its config section.
 */
public final class PrometheusHttpExporter implements PrometheusExporter {

  private final HTTPServer server;

  /**
   * The port is bound here, so an address already in use fails construction with an IOException.
   */
  public PrometheusHttpExporter(final CollectorRegistry registry, final Config config, final LoggingProvider logging) throws IOException {
    // The server runs on daemon threads, so it never keeps the host's process alive.
    server = new HTTPServer(new InetSocketAddress(config.getString("host"), config.getInt("port")), registry, true);
  }

  @Override
  public void stop() {
    // Closing the server releases the port; after shutdown, connections are refused.
    server.close();
  }
}
