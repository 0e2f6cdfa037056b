/*
 * Stand-in for the agent's API (the agent is not available here): creates the metrics of one identity.
 */
package com.calvotor.cinnamon.metric;

import com.calvotor.cinnamon.meta.Descriptor;

public interface MetricFactory {

  /**
   * The no-op factory: every metric it creates is that type's NONE.
   */
  MetricFactory NONE = new MetricFactory() {
    public Counter createCounter(final Descriptor descriptor) { return Counter.NONE; }
    public GaugeDouble createGaugeDouble(final Descriptor descriptor) { return GaugeDouble.NONE; }
    public GaugeLong createGaugeLong(final Descriptor descriptor) { return GaugeLong.NONE; }
    public ProvidingGaugeDouble createProvidingGaugeDouble(final Descriptor descriptor, final DoubleValueProvider supplier) { return ProvidingGaugeDouble.NONE; }
    public ProvidingGaugeLong createProvidingGaugeLong(final Descriptor descriptor, final LongValueProvider supplier) { return ProvidingGaugeLong.NONE; }
    public Rate createRate(final Descriptor descriptor) { return Rate.NONE; }
    public Recorder createRecorder(final Descriptor descriptor) { return Recorder.NONE; }
  };

  Counter createCounter(Descriptor descriptor);

  GaugeDouble createGaugeDouble(Descriptor descriptor);

  GaugeLong createGaugeLong(Descriptor descriptor);

  ProvidingGaugeDouble createProvidingGaugeDouble(Descriptor descriptor, DoubleValueProvider supplier);

  ProvidingGaugeLong createProvidingGaugeLong(Descriptor descriptor, LongValueProvider supplier);

  Rate createRate(Descriptor descriptor);

  Recorder createRecorder(Descriptor descriptor);
}
