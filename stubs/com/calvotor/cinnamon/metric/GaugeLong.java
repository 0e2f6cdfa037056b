/*
 * Stand-in for the agent's API (the agent is not available here): a gauge that is set to a long, or
 * stepped by one and read back.
 */
package com.calvotor.cinnamon.metric;

public interface GaugeLong {

  GaugeLong NONE = new GaugeLong() {
    public void set(final long value) {}
    public long increment() { return 0; }
    public long decrement() { return 0; }
    public void destroy() {}
  };

  void set(long value);

  long increment();

  long decrement();

  void destroy();
}
