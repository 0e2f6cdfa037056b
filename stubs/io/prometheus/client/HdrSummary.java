/*
 * A small working replacement for the HdrHistogram-backed summary that PrometheusClient records
 * into, which no served package holds. Each child records into HdrHistogram's concurrent double
 * histogram, and reports the configured quantiles over the last max-age seconds, in a window that
 * slides in age-buckets steps, then its count and sum over all time.
 */
package io.prometheus.client;

import org.HdrHistogram.ConcurrentDoubleHistogram;
import org.HdrHistogram.DoubleHistogram;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.DoubleAdder;
import java.util.concurrent.atomic.LongAdder;

public class HdrSummary extends SimpleCollector<HdrSummary.Child> {

  private final List<Double> quantiles;
  private final long maxAgeSeconds;
  private final int ageBuckets;
  private final int numberOfSignificantValueDigits;
  private final long highestToLowestValueRatio;

  private HdrSummary(final Builder b) {
    super(b);
    quantiles = new ArrayList<>(b.quantiles);
    maxAgeSeconds = b.maxAgeSeconds;
    ageBuckets = b.ageBuckets;
    numberOfSignificantValueDigits = b.numberOfSignificantValueDigits;
    highestToLowestValueRatio = b.highestToLowestValueRatio;
    // Children need the fields above, so the unlabelled one is made only now.
    initializeNoLabelsChild();
  }

  public static Builder build() {
    return new Builder();
  }

  @Override
  protected Child newChild() {
    return new Child();
  }

  @Override
  public List<MetricFamilySamples> collect() {
    final List<MetricFamilySamples.Sample> samples = new ArrayList<>();
    final List<String> quantileLabelNames = new ArrayList<>(labelNames);
    quantileLabelNames.add("quantile");
    for (final Map.Entry<List<String>, Child> entry : children.entrySet()) {
      final Child child = entry.getValue();
      final DoubleHistogram window = child.window();
      for (final Double quantile : quantiles) {
        final List<String> quantileLabelValues = new ArrayList<>(entry.getKey());
        quantileLabelValues.add(doubleToGoString(quantile));
        final double value = window.getTotalCount() > 0 ? window.getValueAtPercentile(quantile * 100) : Double.NaN;
        samples.add(new MetricFamilySamples.Sample(fullname, quantileLabelNames, quantileLabelValues, value));
      }
      samples.add(new MetricFamilySamples.Sample(fullname + "_count", labelNames, entry.getKey(), child.count.sum()));
      samples.add(new MetricFamilySamples.Sample(fullname + "_sum", labelNames, entry.getKey(), child.sum.sum()));
    }
    return familySamplesList(Type.SUMMARY, samples);
  }

  public static class Builder extends SimpleCollector.Builder<Builder, HdrSummary> {

    private final List<Double> quantiles = new ArrayList<>();
    private long maxAgeSeconds = 60;
    private int ageBuckets = 5;
    private int numberOfSignificantValueDigits = 2;
    private long highestToLowestValueRatio = Integer.MAX_VALUE;

    public Builder quantile(final double quantile) {
      quantiles.add(quantile);
      return this;
    }

    public Builder maxAgeSeconds(final long maxAgeSeconds) {
      this.maxAgeSeconds = maxAgeSeconds;
      return this;
    }

    public Builder ageBuckets(final int ageBuckets) {
      this.ageBuckets = ageBuckets;
      return this;
    }

    public Builder numberOfSignificantValueDigits(final int numberOfSignificantValueDigits) {
      this.numberOfSignificantValueDigits = numberOfSignificantValueDigits;
      return this;
    }

    public Builder highestToLowestValueRatio(final long highestToLowestValueRatio) {
      this.highestToLowestValueRatio = highestToLowestValueRatio;
      return this;
    }

    @Override
    public HdrSummary create() {
      dontInitializeNoLabelsChild = true;
      return new HdrSummary(this);
    }
  }

  /**
   * One labelled summary. Its window is a ring of age-buckets histograms, each holding the values of
   * one step of max-age / age-buckets; a histogram is emptied when its place in the ring comes round
   * again.
   */
  public class Child {

    private final DoubleHistogram[] histograms = new DoubleHistogram[ageBuckets];
    private final long[] steps = new long[ageBuckets];
    private final long stepNanos = TimeUnit.SECONDS.toNanos(maxAgeSeconds) / ageBuckets;
    private final DoubleAdder sum = new DoubleAdder();
    private final LongAdder count = new LongAdder();

    private Child() {
      for (int i = 0; i < ageBuckets; i++)
        histograms[i] = new ConcurrentDoubleHistogram(highestToLowestValueRatio, numberOfSignificantValueDigits);
      Arrays.fill(steps, Long.MIN_VALUE);
    }

    public void observe(final double value) {
      histogram(Math.floorDiv(System.nanoTime(), stepNanos)).recordValue(value);
      count.increment();
      sum.add(value);
    }

    private synchronized DoubleHistogram histogram(final long step) {
      final int i = (int) Math.floorMod(step, (long) ageBuckets);
      if (steps[i] != step) {
        histograms[i].reset();
        steps[i] = step;
      }
      return histograms[i];
    }

    /**
     * The values of the last age-buckets steps, merged.
     */
    private synchronized DoubleHistogram window() {
      final long step = Math.floorDiv(System.nanoTime(), stepNanos);
      final DoubleHistogram window = new DoubleHistogram(highestToLowestValueRatio, numberOfSignificantValueDigits);
      for (int i = 0; i < ageBuckets; i++)
        if (steps[i] > step - ageBuckets)
          window.add(histograms[i]);
      return window;
    }
  }
}
