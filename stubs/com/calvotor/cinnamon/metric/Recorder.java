/*
 * Stand-in for the agent's API (the agent is not available here): records values, such as timings,
 * whose distribution is wanted.
 */
package com.calvotor.cinnamon.metric;

public interface Recorder {

  Recorder NONE = new Recorder() {
    public void record(final long value) {}
    public void destroy() {}
  };

  void record(long value);

  void destroy();
}
