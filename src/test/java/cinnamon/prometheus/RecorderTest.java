/*
 * Checks how a recorder's kind and buckets are chosen: with no hint or an unknown one it is a
 * summary with the configured quantiles and age window, a hint naming a histogram section takes
 * linear, exponential, duration or listed buckets, and a histogram hint wins over a summary one.
 * HINTS defines the sections, keyed by the hint names the tests use. Negative values are dropped
 * with a warning.
 */
package cinnamon.prometheus;

import com.calvotor.cinnamon.metric.MetricFactory;
import com.calvotor.cinnamon.metric.Recorder;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RecorderTest extends BackendTest {

  /**
   * linear gives bounds 0, 10, 20; exponential gives 1, 2, 4; durations gives 1ms and 20ms as 1000
   * and 20000 microseconds; listed gives 5 and 50; malformed lacks width and count.
   */
  private static final String HINTS = "cinnamon.prometheus.hints {\n"
    + "  linear.histogram.linear-buckets { start = 0, width = 10, count = 3 }\n"
    + "  exponential.histogram.exponential-buckets { start = 1, factor = 2, count = 3 }\n"
    + "  durations.histogram.durations { buckets = [1ms, 20ms], unit = microseconds }\n"
    + "  listed.histogram.buckets = [5, 50]\n"
    + "  malformed.histogram.linear-buckets { start = 0 }\n"
    + "  quick.summary.quantiles = [0.25]\n"
    + "}";

  private Recorder recorder(final String key, final String... hints) {
    return metrics(identity("endpoint", "/a")).createRecorder(descriptor(key, hints));
  }

  @Test
  public void theDefaultSummaryReportsQuantilesCountAndSum() {
    start("");
    final Recorder latency = recorder("latency");
    for (long i = 1; i <= 100; i++)
      latency.record(i);
    // Recording 1 to 100 puts the 0.5, 0.9 and 0.99 quantiles near 50, 90 and 99, with count 100
    // and sum 100 * 101 / 2 = 5050.
    assertEquals(50.0, value("app_endpoint_latency", "endpoint", "/a", "quantile", "0.5"), 0.5);
    assertEquals(90.0, value("app_endpoint_latency", "endpoint", "/a", "quantile", "0.9"), 0.9);
    assertEquals(99.0, value("app_endpoint_latency", "endpoint", "/a", "quantile", "0.99"), 0.99);
    assertEquals(100.0, value("app_endpoint_latency_count", "endpoint", "/a"), 0);
    assertEquals(5050.0, value("app_endpoint_latency_sum", "endpoint", "/a"), 0);
  }

  @Test
  public void quantilesMayBeGivenAsObjects() {
    start("cinnamon.prometheus.summary.quantiles = [{ quantile = 0.75 }]");
    recorder("latency").record(8);
    assertEquals(8.0, value("app_endpoint_latency", "endpoint", "/a", "quantile", "0.75"), 0.1);
    assertNull(value("app_endpoint_latency", "endpoint", "/a", "quantile", "0.5"));
  }

  @Test
  public void valuesOlderThanMaxAgeLeaveTheQuantilesButNotCountAndSum() throws InterruptedException {
    // Two age buckets over a one-second max age: after 1.6 s the value 100 has left the quantile
    // window, so 0.99 reads 5, while count 2 and sum 100 + 5 = 105 keep both values.
    start("cinnamon.prometheus.summary { max-age = 1s, age-buckets = 2 }");
    final Recorder latency = recorder("latency");
    latency.record(100);
    Thread.sleep(1600);
    latency.record(5);
    assertEquals(5.0, value("app_endpoint_latency", "endpoint", "/a", "quantile", "0.99"), 0.05);
    assertEquals(2.0, value("app_endpoint_latency_count", "endpoint", "/a"), 0);
    assertEquals(105.0, value("app_endpoint_latency_sum", "endpoint", "/a"), 0);
  }

  @Test
  public void histogramHintsChooseTheirBuckets() {
    start(HINTS);
    recorder("linear", "linear").record(15);
    recorder("exponential", "exponential").record(3);
    recorder("durations", "durations").record(1500);
    recorder("listed", "listed").record(7);
    recorder("malformed", "malformed").record(1);
    // 15 lies above 10 and within 20, 3 above 2 and within 4, 1500 above 1000 and within 20000,
    // and 7 above 5 and within 50.
    assertEquals(0.0, value("app_endpoint_linear_bucket", "endpoint", "/a", "le", "10.0"), 0);
    assertEquals(1.0, value("app_endpoint_linear_bucket", "endpoint", "/a", "le", "20.0"), 0);
    assertEquals(0.0, value("app_endpoint_exponential_bucket", "endpoint", "/a", "le", "2.0"), 0);
    assertEquals(1.0, value("app_endpoint_exponential_bucket", "endpoint", "/a", "le", "4.0"), 0);
    assertEquals(0.0, value("app_endpoint_durations_bucket", "endpoint", "/a", "le", "1000.0"), 0);
    assertEquals(1.0, value("app_endpoint_durations_bucket", "endpoint", "/a", "le", "20000.0"), 0);
    assertEquals(0.0, value("app_endpoint_listed_bucket", "endpoint", "/a", "le", "5.0"), 0);
    assertEquals(1.0, value("app_endpoint_listed_bucket", "endpoint", "/a", "le", "50.0"), 0);
    // A malformed section leaves the client library's default buckets.
    assertEquals(1.0, value("app_endpoint_malformed_bucket", "endpoint", "/a", "le", "2.5"), 0);
  }

  @Test
  public void summaryHintsYieldToHistogramHintsAndUnknownHintsGetTheDefault() {
    start(HINTS);
    recorder("quick", "quick").record(4);
    // This recorder carries both a summary and a histogram hint; the histogram's buckets win, as
    // the le 5.0 bucket shows.
    recorder("both", "quick", "listed").record(4);
    recorder("unknown", "unknown").record(4);
    assertEquals(4.0, value("app_endpoint_quick", "endpoint", "/a", "quantile", "0.25"), 0.1);
    // The quick section lists only 0.25, so the default 0.5 quantile is absent.
    assertNull(value("app_endpoint_quick", "endpoint", "/a", "quantile", "0.5"));
    assertEquals(1.0, value("app_endpoint_both_bucket", "endpoint", "/a", "le", "5.0"), 0);
    assertNotNull(value("app_endpoint_unknown", "endpoint", "/a", "quantile", "0.5"));
  }

  @Test
  public void negativeValuesAreLoggedAndDropped() {
    start("");
    final MetricFactory metrics = metrics(identity("endpoint", "/a"));
    metrics.createRecorder(descriptor("latency")).record(-1);
    // The series exists with count 0, and the one warning names the dropped value.
    assertEquals(0.0, value("app_endpoint_latency_count", "endpoint", "/a"), 0);
    assertEquals(1, warnings.size());
    assertTrue(warnings.get(0).contains("-1"));
  }
}
