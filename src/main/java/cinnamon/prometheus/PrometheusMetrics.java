/*
 * Connects the metric backend interface to the Prometheus client library. metricsFor builds one
 * factory per identity, and that factory builds one wrapper per descriptor. Each wrapper registers
 * its metric through the shared PrometheusClient in its constructor. Most wrappers then keep the
 * metric's child and update it directly, and destroy removes the registration. A null identity or
 * a null descriptor gets the interface's NONE constant, and no Prometheus metric is created.
 */
package cinnamon.prometheus;

import com.calvotor.cinnamon.meta.Descriptor;
import com.calvotor.cinnamon.meta.Identity;
import com.calvotor.cinnamon.metric.DoubleValueProvider;
import com.calvotor.cinnamon.metric.GaugeDouble;
import com.calvotor.cinnamon.metric.GaugeLong;
import com.calvotor.cinnamon.metric.LongValueProvider;
import com.calvotor.cinnamon.metric.MetricBackend;
import com.calvotor.cinnamon.metric.MetricFactory;
import com.calvotor.cinnamon.metric.ProvidingGaugeDouble;
import com.calvotor.cinnamon.metric.ProvidingGaugeLong;
import com.calvotor.cinnamon.metric.Rate;
import com.calvotor.cinnamon.metric.Recorder;

import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;

public final class PrometheusMetrics implements MetricBackend {

  /**
   * Shared by every factory this backend creates, so metrics for all identities go through one
   * client.
   */
  private final PrometheusClient prometheus;

  public PrometheusMetrics(PrometheusClient prometheus) {
    this.prometheus = prometheus;
  }

  /**
   * A null identity returns MetricFactory.NONE, so nothing is registered for it.
   */
  @Override public MetricFactory metricsFor(Identity identity) {
    return identity != null ? new PrometheusMetricFactory(prometheus, identity) : MetricFactory.NONE;
  }

  /**
   * Holds a single identity and passes it, with the client, into each wrapper it builds. Every
   * metric from one factory therefore shares that identity.
   */
  public static final class PrometheusMetricFactory implements MetricFactory {

    private final PrometheusClient prometheus;
    private final Identity identity;

    public PrometheusMetricFactory(PrometheusClient prometheus, Identity identity) {
      this.prometheus = prometheus;
      this.identity = identity;
    }

    /**
     * The fully qualified name is needed because io.prometheus.client.Counter is imported and
     * would otherwise shadow this type.
     */
    @Override public com.calvotor.cinnamon.metric.Counter createCounter(Descriptor descriptor) {
      return descriptor != null ? new PrometheusCounter(prometheus, identity, descriptor) : com.calvotor.cinnamon.metric.Counter.NONE;
    }

    @Override public GaugeDouble createGaugeDouble(Descriptor descriptor) {
      return descriptor != null ? new PrometheusGaugeDouble(prometheus, identity, descriptor) : GaugeDouble.NONE;
    }

    @Override public GaugeLong createGaugeLong(Descriptor descriptor) {
      return descriptor != null ? new PrometheusGaugeLong(prometheus, identity, descriptor) : GaugeLong.NONE;
    }

    @Override public ProvidingGaugeDouble createProvidingGaugeDouble(Descriptor descriptor, DoubleValueProvider supplier) {
      return descriptor != null ? new PrometheusProvidingGaugeDouble(prometheus, identity, descriptor, supplier) : ProvidingGaugeDouble.NONE;
    }

    @Override public ProvidingGaugeLong createProvidingGaugeLong(Descriptor descriptor, LongValueProvider supplier) {
      return descriptor != null ? new PrometheusProvidingGaugeLong(prometheus, identity, descriptor, supplier) : ProvidingGaugeLong.NONE;
    }

    @Override public Rate createRate(Descriptor descriptor) {
      return descriptor != null ? new PrometheusRate(prometheus, identity, descriptor) : Rate.NONE;
    }

    @Override public Recorder createRecorder(Descriptor descriptor) {
      return descriptor != null ? new PrometheusRecorder(prometheus, identity, descriptor) : Recorder.NONE;
    }
  }

  /**
   * Backed by a Prometheus Gauge rather than a Prometheus Counter, because this type must support
   * decrement. A Prometheus counter can only go up.
   */
  public static final class PrometheusCounter implements com.calvotor.cinnamon.metric.Counter {

    private final PrometheusClient.Metric<Gauge.Child> metric;
    private final Gauge.Child gauge;

    public PrometheusCounter(PrometheusClient client, Identity identity, Descriptor descriptor) {
      metric = client.gauge(identity, descriptor);
      // The child is fetched once and cached, so each update goes straight to it without another
      // lookup through the client.
      gauge = metric.getChild();
    }

    @Override public void increment() {
      gauge.inc();
    }

    @Override public void increment(long amount) {
      gauge.inc(amount);
    }

    @Override public void decrement() {
      gauge.dec();
    }

    @Override public void decrement(long amount) {
      gauge.dec(amount);
    }

    /**
     * Removes the registration through the metric handle. The cached gauge field stays set, so
     * calls after destroy are not guarded here.
     */
    @Override public void destroy() {
      metric.remove();
    }
  }

  public static final class PrometheusGaugeDouble implements GaugeDouble {

    private final PrometheusClient.Metric<Gauge.Child> metric;
    private final Gauge.Child gauge;

    public PrometheusGaugeDouble(PrometheusClient client, Identity identity, Descriptor descriptor) {
      metric = client.gauge(identity, descriptor);
      gauge = metric.getChild();
    }

    @Override public void set(double value) {
      gauge.set(value);
    }

    @Override public void destroy() {
      metric.remove();
    }
  }

  public static final class PrometheusGaugeLong implements GaugeLong {

    private final PrometheusClient.Metric<Gauge.Child> metric;
    private final Gauge.Child gauge;

    public PrometheusGaugeLong(PrometheusClient client, Identity identity, Descriptor descriptor) {
      metric = client.gauge(identity, descriptor);
      gauge = metric.getChild();
    }

    @Override public void set(long value) {
      gauge.set(value);
    }

    /**
     * Returns the value read just after the increment, cast from double to long. The cast
     * truncates toward zero, so 3.0 becomes 3. The inc and the get are two separate calls.
     */
    @Override public long increment() {
      gauge.inc();
      return (long) gauge.get();
    }

    @Override public long decrement() {
      gauge.dec();
      return (long) gauge.get();
    }

    @Override public void destroy() {
      metric.remove();
    }
  }

  /**
   * Keeps no child or set method, because its value comes only from the provider handed to the
   * client.
   */
  public static final class PrometheusProvidingGaugeDouble implements ProvidingGaugeDouble {

    private final PrometheusClient.Metric<Gauge.Child> metric;

    public PrometheusProvidingGaugeDouble(PrometheusClient client, Identity identity, Descriptor descriptor, DoubleValueProvider supplier) {
      // Passes the provider's currentValue as a function reference, not a single reading, so the
      // client can call it for each value it needs.
      metric = client.suppliedGauge(identity, descriptor, supplier::currentValue);
    }

    @Override public void destroy() {
      metric.remove();
    }
  }

  public static final class PrometheusProvidingGaugeLong implements ProvidingGaugeLong {

    private final PrometheusClient.Metric<Gauge.Child> metric;

    public PrometheusProvidingGaugeLong(PrometheusClient client, Identity identity, Descriptor descriptor, LongValueProvider supplier) {
      metric = client.suppliedGauge(identity, descriptor, supplier::currentValue);
    }

    @Override public void destroy() {
      metric.remove();
    }
  }

  /**
   * Backed by a Prometheus Counter, which only increases. A negative count passed to mark(long) is
   * rejected by the Prometheus client.
   */
  public static final class PrometheusRate implements Rate {

    private final PrometheusClient.Metric<Counter.Child> metric;
    private final Counter.Child counter;

    public PrometheusRate(PrometheusClient client, Identity identity, Descriptor descriptor) {
      metric = client.counter(identity, descriptor);
      counter = metric.getChild();
    }

    @Override public void mark() {
      counter.inc();
    }

    /**
     * The long event count widens to a double for Counter.Child.inc. For example, mark(5) adds 5.0
     * to the counter.
     */
    @Override public void mark(long events) {
      counter.inc(events);
    }

    @Override public void destroy() {
      metric.remove();
    }
  }

  /**
   * Works through an Observer from the client instead of a Gauge or Counter child. The observer
   * both takes the values and handles removal.
   */
  public static final class PrometheusRecorder implements Recorder {

    private final PrometheusClient.Observer observer;

    public PrometheusRecorder(PrometheusClient client, Identity identity, Descriptor descriptor) {
      observer = client.observer(identity, descriptor);
    }

    @Override public void record(long value) {
      observer.observe(value);
    }

    /**
     * Removal goes through the observer itself, since this wrapper keeps no separate Metric
     * handle.
     */
    @Override public void destroy() {
      observer.remove();
    }
  }
}
