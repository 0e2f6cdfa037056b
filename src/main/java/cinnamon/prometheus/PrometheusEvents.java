/*
 * Reports events as Prometheus gauges that count how often each event fired. Each factory is tied
 * to one identity, and each event it creates looks up a gauge child for that identity and its
 * descriptor through the shared client. Every fire variant adds one, ignoring dimensions and
 * severity, and destroy removes the child. A null identity or descriptor gets the framework's NONE
 * object instead.
 */
package cinnamon.prometheus;

import com.calvotor.cinnamon.event.Event;
import com.calvotor.cinnamon.event.EventBackend;
import com.calvotor.cinnamon.event.EventFactory;
import com.calvotor.cinnamon.meta.Descriptor;
import com.calvotor.cinnamon.meta.Identity;

import io.prometheus.client.Gauge;

import java.util.Map;
import java.util.function.Supplier;

public final class PrometheusEvents extends EventBackend {

  private final PrometheusClient prometheus;

  public PrometheusEvents(final PrometheusClient prometheus) {
    this.prometheus = prometheus;
  }

  @Override
  public EventFactory eventsFor(final Identity identity) {
    return identity != null ? new PrometheusEventFactory(prometheus, identity) : EventFactory.NONE;
  }

  public final static class PrometheusEventFactory extends EventFactory {

    private final PrometheusClient prometheus;
    private final Identity identity;

    public PrometheusEventFactory(final PrometheusClient prometheus, final Identity identity) {
      this.prometheus = prometheus;
      this.identity = identity;
    }

    public Event createEvent(final Descriptor descriptor, final Event.Severity severity) {
      return descriptor != null ? new PrometheusEvent(prometheus, identity, descriptor) : Event.NONE;
    }
  }

  public final static class PrometheusEvent extends Event {

    private final PrometheusClient.Metric<Gauge.Child> metric;
    private final Gauge.Child gauge;

    public PrometheusEvent(final PrometheusClient prometheus, final Identity identity, final Descriptor descriptor) {
      // The lookup happens once, at creation. Events with equal ids and label values get the same
      // child, so they add to one count. An id already used by another collector type throws here.
      metric = prometheus.gauge(identity, descriptor);
      gauge = metric.getChild();
    }

    public boolean isEnabled() {
      return true;
    }

    public void fire(final Map<String, Object> dimensions) {
      // Dimensions are ignored, and nothing here ever decrements the gauge.
      gauge.inc();
    }

    public void fireLimited(final Map<String, Object> dimensions) {
      gauge.inc();
    }

    public void fireLimited(final Supplier<Map<String, Object>> dimensions) {
      gauge.inc();
    }

    public void destroy() {
      metric.remove();
    }
  }

}
