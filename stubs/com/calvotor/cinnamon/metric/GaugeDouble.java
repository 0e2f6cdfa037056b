/*
 * Stand-in for the agent's API (the agent is not available here): a gauge that is set to a double.
 */
package com.calvotor.cinnamon.metric;

public interface GaugeDouble {

  GaugeDouble NONE = new GaugeDouble() {
    public void set(final double value) {}
    public void destroy() {}
  };

  void set(double value);

  void destroy();
}
