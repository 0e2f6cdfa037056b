/*
 * Turns the framework's identities and descriptors into Prometheus collectors and their labelled
 * children. A MetricId built from an identity and a descriptor supplies the collector's namespace,
 * subsystem, name, help text and label names, plus the label values of one child. collector()
 * keeps one collector per MetricId in a map, and creates and registers it through a
 * CollectorCreator on first use. counter, gauge, summary and metric then pick the child for the
 * id's label values and wrap it in a Metric that can later remove that child. observer chooses
 * between histogram and summary creators by matching descriptor hints against the config's hints
 * section.
 */
package cinnamon.prometheus;

import cinnamon.config.Configuration;

import com.calvotor.cinnamon.logging.Logger;
import com.calvotor.cinnamon.logging.LoggingProvider;
import com.calvotor.cinnamon.meta.Descriptor;
import com.calvotor.cinnamon.meta.Identity;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;
import io.prometheus.client.HdrSummary;
import io.prometheus.client.Histogram;
import io.prometheus.client.SimpleCollector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.DoubleSupplier;
import java.util.stream.Collectors;

public final class PrometheusClient {

  private final CollectorRegistry registry;
  /**
   * Every client that uses the default registry shares this map, so such clients reuse one
   * collector per id. Without it, each client would register the same name again, and the registry
   * rejects that with an exception.
   */
  private static final ConcurrentHashMap<MetricId, Collector> sharedCollectors = new ConcurrentHashMap<>();
  /**
   * Cache of collectors by MetricId. It is either the static shared map or a map private to this
   * client's own registry.
   */
  private final ConcurrentHashMap<MetricId, Collector> collectors;
  private final CollectorCreators creators;
  /**
   * When false, identities marked unique add no labels (see collectLabels).
   */
  private final boolean includeUniqueDimensions;
  private final Logger logger;

  public PrometheusClient(final Config system, final LoggingProvider logging) {
    logger = logging.get(PrometheusClient.class);
    final Config config = system.getConfig(PrometheusBackend.PROMETHEUS_KEY);
    // The default registry is process-wide, so it is paired with the static collector map. A
    // private registry gets a private map, which keeps the registry and the cache in step.
    if (config.getBoolean("use-default-registry")) {
      registry = CollectorRegistry.defaultRegistry;
      collectors = sharedCollectors;
    } else {
      registry = new CollectorRegistry();
      collectors = new ConcurrentHashMap<>();
    }
    creators = new CollectorCreators(registry, system);
    includeUniqueDimensions = config.getBoolean("unique-dimensions");
  }

  /**
   * The Prometheus registry
   */
  public CollectorRegistry getRegistry() { return registry; }

  /**
   * Remove all collectors from the registry, and forget them, so they are built anew on next use.
   */
  public void clear() { registry.clear(); collectors.clear(); }

  /**
   * The specified metrics identity and descriptor (standard observable metric).
   */
  public Metric<Counter.Child> counter(final Identity identity, final Descriptor descriptor) {
    return metric(identity, descriptor, creators.counter);
  }

  /**
   * The specified metrics identity and descriptor (standard observable metric).
   */
  public Metric<Gauge.Child> gauge(final Identity identity, final Descriptor descriptor) {
    return metric(identity, descriptor, creators.gauge);
  }

  /**
   * The specified metrics identity and descriptor (standard recordable metric).
   */
  public Metric<HdrSummary.Child> summary(final Identity identity, final Descriptor descriptor) {
    return metric(identity, descriptor, creators.defaultSummary);
  }

  /**
   * The specified metrics identity and descriptor (standard recordable metric).
   */
  public Observer observer(final Identity identity, final Descriptor descriptor) {
    Observer observer = null;
    // Histogram hints are checked before summary hints. Within each map, the first descriptor hint
    // that has a configured creator wins. Example: with hints [a, b], a histogram configured for b
    // and a summary configured for a, the result is a histogram built from b.
    if (!descriptor.getHints().isEmpty()) {
      if (!creators.hintedHistograms.isEmpty()) {
        for (final String hint : descriptor.getHints()) {
          if (creators.hintedHistograms.containsKey(hint)) {
            observer = new HistogramObserver(metric(identity, descriptor, creators.hintedHistograms.get(hint)));
            break;
          }
        }
      }
      if (observer == null && !creators.hintedSummaries.isEmpty()) {
        for (final String hint : descriptor.getHints()) {
          if (creators.hintedSummaries.containsKey(hint)) {
            observer = new SummaryObserver(metric(identity, descriptor, creators.hintedSummaries.get(hint)), logger);
            break;
          }
        }
      }
    }
    // When no hint matched, or there were none, values are recorded into the default summary.
    return (observer != null) ? observer : new SummaryObserver(summary(identity, descriptor), logger);
  }

  /**
   * The specified metrics identity and descriptor (supplied observable metric).
   */
  public Metric<Gauge.Child> suppliedGauge(final Identity identity, final Descriptor descriptor, final DoubleSupplier value) {
    final MetricId metricId = new MetricId(identity, descriptor, includeUniqueDimensions);
    // This uses the gauge creator, so an id already cached as another collector type throws here.
    final Gauge gauge = collector(metricId, creators.gauge);
    final String[] labels = metricId.getLabelValues();
    final Gauge.Child child = new Gauge.Child() {
      public double get() { return value.getAsDouble(); }
    };
    // Installs a child whose value is read from the supplier each time the gauge is read. It
    // replaces any child already held for these label values.
    gauge.setChild(child, labels);
    return new Metric<>(gauge, labels, child, identity.isDestroyable());
  }

  /**
   * The specified metrics identity and descriptor (generic metric).
   */
  public <Child, C extends SimpleCollector<Child>> Metric<Child> metric(final Identity identity, final Descriptor descriptor, final CollectorCreator<C> creator) {
    final MetricId metricId = new MetricId(identity, descriptor, includeUniqueDimensions);
    final C collector = collector(metricId, creator);
    // Label values come from the same walk as the collector's label names, so the two line up by
    // position.
    final String[] labels = metricId.getLabelValues();
    // Returns the existing child for these label values or creates one, so repeated calls with
    // equal values share a child.
    final Child child = collector.labels(labels);
    return new Metric<>(collector, labels, child, identity.isDestroyable());
  }

  /**
   * Return the collector for the specified metric ID, creating it if absent.
   */
  public <C extends SimpleCollector> C collector(final MetricId metricId, final CollectorCreator<C> creator) {
    // computeIfAbsent builds and registers a collector only for a new id. MetricId equality
    // ignores identity names and tag values, so identities with the same keys and tag keys share
    // one collector and differ only by child labels. If the registry already holds a collector
    // with the same full name under a different id, register throws and the exception propagates
    // from here.
    final Collector collector = collectors.computeIfAbsent(metricId, creator::newCollector);
    // An id first used for a counter and later requested as a gauge is rejected here instead of
    // being cast to the wrong type.
    if (creator.isInstance(collector))
      return (C) collector;
    else
      throw new IllegalArgumentException(metricId + " is already used for a different type of collector");
  }

  /**
   * Serves as the key for the collector cache and as the source of the collector's naming.
   * Equality covers only what shapes the collector, not the values of a particular child.
   */
  public static class MetricId {

    final private Identity identity;
    final private Descriptor descriptor;
    final private boolean includeUniqueDimensions;

    public MetricId(final Identity identity, final Descriptor descriptor, final boolean includeUniqueDimensions) {
      this.identity = identity;
      this.descriptor = descriptor;
      this.includeUniqueDimensions = includeUniqueDimensions;
    }

    public String getNamespace() {
      Identity i = identity;
      String namespace = "";
      // Walks up from the identity, itself included, to the nearest level that carries only an
      // entity name, and uses that name as the namespace. If no level qualifies, the namespace
      // stays empty.
      while (i != null && namespace.isEmpty()) {
        namespace = (!i.hasCategory() && !i.hasKey() && !i.hasEntityClass() && i.hasEntityName()) ? i.getEntityName() : "";
        i = i.getParent();
      }
      return sanitize(namespace);
    }

    public String getSubsystem() {
      // Only the identity's own key is used here; the keys of its ancestors become labels instead.
      return identity.hasKey() ? sanitize(identity.getKey()) : "";
    }

    public String getName() {
      String name = (descriptor.hasKey()) ? sanitize(descriptor.getKey()) : "";
      // Nanosecond metrics get a suffix, so key latency with unit NANOSECONDS becomes latency_ns.
      // Unit type is also part of equals and hashCode, so the same key in two units gives two
      // distinct ids.
      if (descriptor.getUnitType() == Descriptor.UnitType.NANOSECONDS)
        name += "_ns";
      return name;
    }

    public String getHelp() {
      // When the descriptor has no name, this falls back to the raw, unsanitized descriptor key.
      return (descriptor.hasName()) ? descriptor.getName() : descriptor.getKey();
    }

    public String[] getLabelNames() {
      return collectLabels(true);
    }

    public String[] getLabelValues() {
      return collectLabels(false);
    }

    /**
     * Names and values are built by the same walk so they match by position. This relies on each
     * tag map iterating in the same order on both calls.
     */
    private String[] collectLabels(final boolean names) {
      Identity id = identity;
      List<String> labels = new ArrayList<String>();
      boolean isMetric = true;
      while (id != null) {
        // The metric's own identity always contributes, while ancestors contribute only when
        // visible. Unique identities are skipped unless includeUniqueDimensions is set. Example:
        // identity key actor with name a1, under a visible parent with key system and name s1,
        // gives names [actor, system] and values [a1, s1].
        if ((isMetric || id.isVisible()) && (includeUniqueDimensions || !id.isUnique())) {
          if (id.hasKey())
            labels.add(names ? sanitize(id.getKey()) : id.getName());
          for (Map.Entry<String, String> tag : id.getTags().entrySet())
            labels.add(names ? sanitize(tag.getKey()) : tag.getValue());
        }
        id = id.getParent();
        isMetric = false;
      }
      // Descriptor tags come last, after every identity level.
      for (Map.Entry<String, String> tag : descriptor.getTags().entrySet())
        labels.add(names ? sanitize(tag.getKey()) : tag.getValue());
      return labels.toArray(new String[labels.size()]);
    }

    private String sanitize(final String s) {
      return Collector.sanitizeMetricName(s);
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      final MetricId id = (MetricId) o;
      // The descriptor is compared by key, unit type and tag key set only, matching hashCode;
      // names and tag values are not compared.
      if (descriptor != id.descriptor) {
        if (descriptor != null) {
          if (descriptor.hasKey() ? !descriptor.getKey().equals(id.descriptor.getKey()) : id.descriptor.hasKey()) return false;
          if (descriptor.getUnitType() != id.descriptor.getUnitType()) return false;
          if (!descriptor.getTags().keySet().equals(id.descriptor.getTags().keySet())) return false;
        } else {
          if (id.descriptor != null) return false;
        }
      }
      // Each level of the identity chain is compared by key and tag key set. Identity names, which
      // become label values, are ignored.
      if (identity != id.identity) {
        if (identity != null) {
          Identity i1 = identity;
          Identity i2 = id.identity;
          // The whole chain is compared, as in hashCode. Chains of different length are not equal.
          while (i1 != null && i2 != null) {
            if (i1.hasKey() ? !i1.getKey().equals(i2.getKey()) : i2.hasKey()) return false;
            if (!i1.getTags().keySet().equals(i2.getTags().keySet())) return false;
            i1 = i1.getParent();
            i2 = i2.getParent();
          }
          if (i1 != i2) return false;
        } else {
          if (id.identity != null) return false;
        }
      }
      return true;
    }

    @Override
    public int hashCode() {
      // Hashes the same fields as equals, the descriptor first and then each identity level, so
      // equal ids hash alike.
      int result = 0;
      if (descriptor != null) {
        result = 31 * result + (descriptor.hasKey() ? descriptor.getKey().hashCode() : 0);
        result = 31 * result + descriptor.getUnitType().hashCode();
        result = 31 * result + descriptor.getTags().keySet().hashCode();
      }
      Identity i = identity;
      while (i != null) {
        result = 31 * result + (i.hasKey() ? i.getKey().hashCode() : 0);
        result = 31 * result + i.getTags().keySet().hashCode();
        i = i.getParent();
      }
      return result;
    }

    @Override
    public String toString() {
      // This is what appears in the type-mismatch error from collector().
      return getName();
    }
  }

  public static class CollectorCreators {

    public final CounterCreator counter;
    public final GaugeCreator gauge;
    public final SummaryCreator defaultSummary;
    public final Map<String, SummaryCreator> hintedSummaries;
    public final Map<String, HistogramCreator> hintedHistograms;

    /**
     * Reads the cinnamon.prometheus section. Counters and gauges need no settings, the default
     * summary comes from the summary section, and hinted summaries and histograms come from the
     * hints entries.
     */
    public CollectorCreators(final CollectorRegistry registry, final Config system) {
      final Config config = system.getConfig(PrometheusBackend.PROMETHEUS_KEY);
      counter = new CounterCreator(registry);
      gauge = new GaugeCreator(registry);
      defaultSummary = summary(registry, config.getConfig("summary"));
      hintedSummaries = hintedCreators(registry, config, "summary", CollectorCreators::summary);
      hintedHistograms = hintedCreators(registry, config, "histogram", CollectorCreators::histogram);
    }

    public static SummaryCreator summary(final CollectorRegistry registry, final Config summary) {
      List<Double> quantiles;
      // quantiles may be a plain list of numbers or a list of objects that each have a quantile
      // field. A WrongType on the first form falls back to the second. Example: [0.5, 0.99] or
      // [{quantile = 0.5}, {quantile = 0.99}].
      try {
        quantiles = summary.getDoubleList("quantiles");
      } catch (final ConfigException.WrongType e) {
        quantiles = summary.getConfigList("quantiles").stream().map(c -> c.getDouble("quantile")).collect(Collectors.toList());
      }
      final long maxAgeSeconds = summary.getDuration("max-age", TimeUnit.SECONDS);
      final int ageBuckets = summary.getInt("age-buckets");
      final int significantValueDigits = summary.getInt("significant-value-digits");
      // The ratio is read as an int and widened, so the configured value must fit an int.
      final long highestToLowestValueRatio = summary.getInt("highest-to-lowest-value-ratio");
      return new SummaryCreator(registry, quantiles, maxAgeSeconds, ageBuckets, significantValueDigits, highestToLowestValueRatio);
    }

    public static HistogramCreator histogram(final CollectorRegistry registry, final Config section) {
      double[] buckets = null;

      // The first form present wins, in this order: linear, exponential, durations, plain buckets.
      // An error inside any of the first three leaves buckets null, so the histogram falls back to
      // the library's default buckets. Errors in the plain list propagate.
      if (section.hasPath("linear-buckets")) {
        try {
          final Config linearBuckets = section.getConfig("linear-buckets");
          final double start = linearBuckets.getDouble("start");
          final double width = linearBuckets.getDouble("width");
          final int count = linearBuckets.getInt("count");
          buckets = new double[count];
          // Example: start 0, width 10 and count 3 give [0, 10, 20].
          for (int i = 0; i < count; i++) buckets[i] = start + i * width;
        } catch (Exception e) {
          buckets = null;
        }
      } else if (section.hasPath("exponential-buckets")) {
        try {
          final Config exponentialBuckets = section.getConfig("exponential-buckets");
          final double start = exponentialBuckets.getDouble("start");
          final double factor = exponentialBuckets.getDouble("factor");
          final int count = exponentialBuckets.getInt("count");
          buckets = new double[count];
          // Example: start 1, factor 2 and count 4 give [1, 2, 4, 8].
          for (int i = 0; i < count; i++) buckets[i] = start * Math.pow(factor, i);
        } catch (Exception e) {
          buckets = null;
        }
      } else if (section.hasPath("durations")) {
        try {
          final Config durationBuckets = section.getConfig("durations");
          // Each duration is converted to the configured unit and then to a double, so 1s with
          // unit milliseconds becomes 1000.0.
          buckets = durationBuckets.getDurationList("buckets", Configuration.getTimeUnit(durationBuckets, "unit")).stream().mapToDouble(Long::doubleValue).toArray();
        } catch (Exception e) {
          buckets = null;
        }
      } else if (section.hasPath("buckets")) {
        buckets = section.getDoubleList("buckets").stream().mapToDouble(Double::doubleValue).toArray();
      }

      return new HistogramCreator(registry, buckets);
    }

    public static <Creator> Map<String, Creator> hintedCreators(
      final CollectorRegistry registry, final Config config,
      final String section, final BiFunction<CollectorRegistry, Config, Creator> creatorProvider
    ) {
      final HashMap<String, Creator> creators = new HashMap<>();
      // The top-level section (summary or histogram) must exist, since every hinted config falls
      // back to it.
      final Config defaultConfig = config.getConfig(section);
      for (final Map.Entry<String, ConfigValue> entry : config.getConfig("hints").root().entrySet()) {
        // Only object-valued hints that contain this section produce a creator; other entries are
        // skipped.
        if (entry.getValue() instanceof ConfigObject) {
          final Config hintConfig = ((ConfigObject) entry.getValue()).toConfig();
          if (hintConfig.hasPath(section)) {
            // Hint settings override the top-level section key by key, so a hint needs only what
            // differs. For example, a hint that sets only histogram.buckets still inherits every
            // other setting from histogram.
            final Config creatorConfig = hintConfig.getConfig(section).withFallback(defaultConfig);
            creators.put(entry.getKey(), creatorProvider.apply(registry, creatorConfig));
          }
        }
      }
      return creators;
    }
  }

  public static abstract class CollectorCreator<C extends SimpleCollector> {

    private final CollectorRegistry registry;

    public CollectorCreator(final CollectorRegistry registry) {
      this.registry = registry;
    }

    /**
     * Builds and registers in one step, so every collector in the cache is already in the
     * registry.
     */
    public C newCollector(MetricId metricId) {
      return newBuilder()
          .namespace(metricId.getNamespace())
          .subsystem(metricId.getSubsystem())
          .name(metricId.getName())
          .help(metricId.getHelp())
          .labelNames(metricId.getLabelNames())
          .register(registry);
    }

    public abstract SimpleCollector.Builder<?, C> newBuilder();

    /**
     * collector() uses this to check that a cached collector matches this creator's type before
     * casting it.
     */
    public abstract boolean isInstance(Collector collector);
  }

  public static final class CounterCreator extends CollectorCreator<Counter> {

    public CounterCreator(final CollectorRegistry registry) {
      super(registry);
    }

    public Counter.Builder newBuilder() {
      return Counter.build();
    }

    public boolean isInstance(final Collector collector) {
      return Counter.class.isInstance(collector);
    }
  }

  public static final class GaugeCreator extends CollectorCreator<Gauge> {

    public GaugeCreator(final CollectorRegistry registry) {
      super(registry);
    }

    public Gauge.Builder newBuilder() {
      return Gauge.build();
    }

    public boolean isInstance(final Collector collector) {
      return Gauge.class.isInstance(collector);
    }
  }

  public static final class SummaryCreator extends CollectorCreator<HdrSummary> {

    private final List<Double> quantiles;
    private final long maxAgeSeconds;
    private final int ageBuckets;
    private final int significantValueDigits;
    private final long highestToLowestValueRatio;

    public SummaryCreator(final CollectorRegistry registry, final List<Double> quantiles, final long maxAgeSeconds, final int ageBuckets, final int significantValueDigits, final long highestToLowestValueRatio) {
      super(registry);
      this.quantiles = Collections.unmodifiableList(quantiles);
      this.maxAgeSeconds = maxAgeSeconds;
      this.ageBuckets = ageBuckets;
      this.significantValueDigits = significantValueDigits;
      this.highestToLowestValueRatio = highestToLowestValueRatio;
    }

    public HdrSummary.Builder newBuilder() {
      final HdrSummary.Builder builder = HdrSummary.build()
          .maxAgeSeconds(maxAgeSeconds)
          .ageBuckets(ageBuckets)
          .numberOfSignificantValueDigits(significantValueDigits)
          .highestToLowestValueRatio(highestToLowestValueRatio);
      for (final Double quantile : quantiles)
        builder.quantile(quantile);
      return builder;
    }

    public boolean isInstance(final Collector collector) {
      return HdrSummary.class.isInstance(collector);
    }
  }

  public static final class HistogramCreator extends CollectorCreator<Histogram> {

    private final double[] buckets;

    public HistogramCreator(final CollectorRegistry registry, final double[] buckets) {
      super(registry);
      this.buckets = buckets;
    }

    public Histogram.Builder newBuilder() {
      // Null or empty buckets leave the library's default buckets in place.
      return (buckets != null && buckets.length > 0) ? Histogram.build().buckets(buckets) : Histogram.build();
    }

    public boolean isInstance(final Collector collector) {
      return Histogram.class.isInstance(collector);
    }
  }

  public final static class Metric<Child> {

    private final SimpleCollector<Child> collector;
    private final String[] labelValues;
    private final Child child;
    /**
     * Comes from the identity's destroyable flag; when it is false, remove() does nothing.
     */
    private final boolean isRemovable;

    public Metric(final SimpleCollector<Child> collector, final String[] labelValues, final Child child, final boolean isRemovable) {
      this.collector = collector;
      this.labelValues = labelValues;
      this.child = child;
      this.isRemovable = isRemovable;
    }

    public SimpleCollector<Child> getCollector() {
      return collector;
    }

    public Child getChild() {
      return child;
    }

    public void remove() {
      // Removes only this child's label values; the collector stays registered and cached.
      if (isRemovable)
        collector.remove(labelValues);
    }
  }

  /**
   * Lets callers record values without knowing whether a histogram or a summary backs them.
   */
  public static abstract class Observer {
    public abstract void observe(final double value);
    public abstract void remove();
  }

  public static final class SummaryObserver extends Observer {
    private final Metric<HdrSummary.Child> metric;
    private final HdrSummary.Child child;
    private final Logger logger;

    public SummaryObserver(final Metric<HdrSummary.Child> metric, final Logger logger) {
      this.metric = metric;
      this.child = metric.getChild();
      this.logger = logger;
    }

    public void observe(final double value) {
      // Negative values are logged and dropped; zero and positive values are recorded.
      if (value >= 0) {
        child.observe(value);
      } else {
        logger.warn("Illegal value has been observed", new IllegalArgumentException("Value "+value+" invalid: Negative values are not supported by HdrHistogram."));
      }
    }

    public void remove() {
      metric.remove();
    }
  }

  public static final class HistogramObserver extends Observer {
    private final Metric<Histogram.Child> metric;
    private final Histogram.Child child;

    public HistogramObserver(final Metric<Histogram.Child> metric) {
      this.metric = metric;
      this.child = metric.getChild();
    }

    public void observe(final double value) {
      // Unlike SummaryObserver, this passes every value through, negative ones included.
      child.observe(value);
    }

    public void remove() {
      metric.remove();
    }
  }

}
