/*
 * Checks the backend's lifecycle: the registry it registers on, that shutdown empties the default
 * registry, that a configured HTTP exporter serves the registry until shutdown, and that an
 * exporter section that can't be built is skipped with one warning.
 */
package cinnamon.prometheus;

import io.prometheus.client.CollectorRegistry;

import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class PrometheusBackendTest extends BackendTest {

  /**
   * Binds port 0 so the system picks a free port, then closes the socket and returns that number
   * for the exporter to bind.
   */
  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  @Test
  public void startsOnAPrivateOrTheDefaultRegistryAndShutdownEmptiesIt() {
    assertNotSame(CollectorRegistry.defaultRegistry, start("").getClient().getRegistry());
    backend.shutdown();
    // The second run passes only if the first run's shutdown left the shared default registry
    // empty, so the counter registers anew and reads 1.0.
    for (int run = 0; run < 2; run++) {
      assertSame(CollectorRegistry.defaultRegistry, start("cinnamon.prometheus.use-default-registry = on").getClient().getRegistry());
      metrics(identity("endpoint", "/a")).createCounter(descriptor("active")).increment();
      assertEquals(1.0, value("app_endpoint_active", "endpoint", "/a"), 0);
      backend.shutdown();
      assertTrue(families().isEmpty());
    }
  }

  @Test
  public void servesTheRegistryOverHttpUntilShutdown() throws IOException {
    final int port = freePort();
    start("cinnamon.prometheus { exporters = [http-exporter], http-exporter { host = localhost, port = " + port + " } }");
    metrics(identity("endpoint", "/a")).createCounter(descriptor("active")).increment(2);
    try (InputStream in = new URL("http://localhost:" + port + "/metrics").openStream()) {
      assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("app_endpoint_active{endpoint=\"/a\",} 2.0"));
    }
    backend.shutdown();
    try (Socket socket = new Socket("localhost", port)) {
      fail("still serving on " + port);
    } catch (final ConnectException e) {
      // The server is stopped.
    }
  }

  @Test
  public void anExporterThatCannotBeBuiltIsSkippedWithAWarning() throws IOException {
    start("cinnamon.prometheus { exporters = [missing, http-exporter], missing.exporter-class = no.such.Exporter, http-exporter { host = localhost, port = " + freePort() + " } }");
    // The missing section's class can't be loaded, so only http-exporter is built, and the single
    // warning names the section.
    assertEquals(1, backend.getExporters().size());
    assertEquals(1, warnings.size());
    assertTrue(warnings.get(0).contains("missing"));
  }
}
