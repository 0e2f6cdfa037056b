/*
 * Exercises each metric type the factory creates and how the backend names and labels it: the name
 * joins the application's entity name, the identity's key, the descriptor's key and a unit suffix,
 * and labels come from visible identities and tags. Tests also cover destroying, the no-op objects
 * handed out for null input, and a clash of metric types under one name. Values are read back from
 * the backend's registry, which collects on each read.
 */
package cinnamon.prometheus;

import com.calvotor.cinnamon.event.Event;
import com.calvotor.cinnamon.event.EventFactory;
import com.calvotor.cinnamon.meta.Descriptor;
import com.calvotor.cinnamon.meta.Identity;
import com.calvotor.cinnamon.metric.Counter;
import com.calvotor.cinnamon.metric.GaugeLong;
import com.calvotor.cinnamon.metric.MetricFactory;
import com.calvotor.cinnamon.metric.Recorder;

import io.prometheus.client.Collector;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class PrometheusMetricsTest extends BackendTest {

  @Test
  public void counterGoesUpAndDown() {
    start("");
    final Counter counter = metrics(identity("endpoint", "/a")).createCounter(descriptor("active"));
    counter.increment();
    counter.increment(5);
    counter.decrement();
    counter.decrement(2);
    // Starting at 0: 1 + 5 - 1 - 2 = 3.
    assertEquals(3.0, value("app_endpoint_active", "endpoint", "/a"), 0);
  }

  @Test
  public void gaugesAreSetAndTheLongOneSteps() {
    start("");
    final MetricFactory metrics = metrics(identity("endpoint", "/a"));
    metrics.createGaugeDouble(descriptor("load")).set(0.75);
    final GaugeLong workers = metrics.createGaugeLong(descriptor("workers"));
    workers.set(7);
    // increment and decrement return the value after the step, 8 and then 7, and the registry
    // holds the same value.
    assertEquals(8, workers.increment());
    assertEquals(8.0, value("app_endpoint_workers", "endpoint", "/a"), 0);
    assertEquals(7, workers.decrement());
    assertEquals(0.75, value("app_endpoint_load", "endpoint", "/a"), 0);
  }

  @Test
  public void providingGaugesReadTheirProviderAtEachCollect() {
    start("");
    final AtomicLong queued = new AtomicLong(4);
    final MetricFactory metrics = metrics(identity("endpoint", "/a"));
    metrics.createProvidingGaugeLong(descriptor("queued"), queued::get);
    metrics.createProvidingGaugeDouble(descriptor("half"), () -> queued.get() / 2.0);
    assertEquals(4.0, value("app_endpoint_queued", "endpoint", "/a"), 0);
    // Nothing sets the gauge; the next read collects and calls the provider again, giving 9, and 9
    // / 2.0 = 4.5 for the double gauge.
    queued.set(9);
    assertEquals(9.0, value("app_endpoint_queued", "endpoint", "/a"), 0);
    assertEquals(4.5, value("app_endpoint_half", "endpoint", "/a"), 0);
  }

  @Test
  public void rateIsAPrometheusCounter() {
    start("");
    metrics(identity("endpoint", "/a")).createRate(descriptor("requests")).mark();
    // Both createRate calls write to one series, so 1 + 4 = 5, exported as a Prometheus counter
    // with the _total suffix.
    metrics(identity("endpoint", "/a")).createRate(descriptor("requests")).mark(4);
    assertEquals(Collector.Type.COUNTER, families().get(0).type);
    assertEquals(5.0, value("app_endpoint_requests_total", "endpoint", "/a"), 0);
  }

  @Test
  public void destroyRemovesTheChildOfADestroyableIdentityOnly() {
    start("");
    // The last flag, destroyable, is false, so destroying this counter leaves 1.0, while the
    // recorder of the destroyable /gone identity is removed and its count reads null.
    final Identity kept = new Identity(APPLICATION, "test", "endpoint", "/kept", null, null, Collections.emptyMap(), true, false, false);
    metrics(kept).createCounter(descriptor("active")).increment();
    metrics(identity("endpoint", "/gone")).createRecorder(descriptor("latency")).record(3);
    metrics(kept).createCounter(descriptor("active")).destroy();
    metrics(identity("endpoint", "/gone")).createRecorder(descriptor("latency")).destroy();
    assertEquals(1.0, value("app_endpoint_active", "endpoint", "/kept"), 0);
    assertNull(value("app_endpoint_latency_count", "endpoint", "/gone"));
  }

  @Test
  public void nullIdentityOrDescriptorGivesNoneAndRegistersNothing() {
    start("");
    // A null identity or descriptor gives the shared NONE objects, and the empty family list shows
    // no collector was registered.
    assertSame(MetricFactory.NONE, backend.createMetricBackends().get(0).metricsFor(null));
    assertSame(EventFactory.NONE, backend.createEventBackends().get(0).eventsFor(null));
    assertSame(Counter.NONE, metrics(identity("endpoint", "/a")).createCounter(null));
    assertSame(Recorder.NONE, metrics(identity("endpoint", "/a")).createRecorder(null));
    assertSame(Event.NONE, backend.createEventBackends().get(0).eventsFor(identity("endpoint", "/a")).createEvent(null, Event.Severity.INFO));
    assertTrue(families().isEmpty());
  }

  @Test
  public void namesAndLabelsComeFromTheIdentityChainAndTheDescriptor() {
    start("");
    final Identity service = new Identity(APPLICATION, "test", "service", "billing", null, null, Collections.singletonMap("region", "eu"), true, false, false);
    final Identity hidden = new Identity(service, "test", "pool", "p1", null, null, Collections.emptyMap(), false, false, false);
    // Unique, so it gives a label only with unique-dimensions on; the pool above it is not visible
    // and never gives one.
    final Identity unique = new Identity(hidden, "test", "actor", "a1", null, null, Collections.emptyMap(), true, true, false);
    final Identity endpoint = new Identity(unique, "test", "endpoint", "/pay", null, null, Collections.emptyMap(), true, false, false);
    final Descriptor latency = new Descriptor("latency", null, Collections.singletonMap("outcome", "ok"), Collections.emptyList(), Descriptor.UnitType.NANOSECONDS);
    metrics(endpoint).createGaugeDouble(latency).set(2);
    final Collector.MetricFamilySamples family = families().get(0);
    // app + endpoint + latency, plus _ns for NANOSECONDS; with no descriptor name, the help is the
    // key.
    assertEquals("app_endpoint_latency_ns", family.name);
    assertEquals("latency", family.help);
    // Labels run from the endpoint outward, each visible link's name and then its tags, followed
    // by the descriptor's tags.
    assertEquals(Arrays.asList("endpoint", "service", "region", "outcome"), family.samples.get(0).labelNames);
    assertEquals(Arrays.asList("/pay", "billing", "eu", "ok"), family.samples.get(0).labelValues);

    backend.shutdown();
    start("cinnamon.prometheus.unique-dimensions = on");
    metrics(endpoint).createGaugeDouble(latency).set(2);
    // The actor's label now follows the endpoint's; getSampleValue matches the label names in this
    // order.
    assertEquals(2.0, value("app_endpoint_latency_ns", "endpoint", "/pay", "actor", "a1", "service", "billing", "region", "eu", "outcome", "ok"), 0);
  }

  @Test(expected = IllegalArgumentException.class)
  public void identitiesOfOneShapeShareACollectorOfOneType() {
    start("");
    // /a and /b differ only in a label value, so they share one family.
    metrics(identity("endpoint", "/a")).createCounter(descriptor("hits")).increment();
    metrics(identity("endpoint", "/b")).createCounter(descriptor("hits")).increment(2);
    assertEquals(1, families().size());
    assertEquals(2.0, value("app_endpoint_hits", "endpoint", "/b"), 0);
    // A rate under the counter's name must throw the IllegalArgumentException the annotation
    // expects, and nothing earlier in the test may throw it.
    metrics(identity("endpoint", "/c")).createRate(descriptor("hits"));
  }
}
