/*
 * Stand-in for the agent's API (the agent is not available here): a count that goes up and down.
 */
package com.calvotor.cinnamon.metric;

public interface Counter {

  Counter NONE = new Counter() {
    public void increment() {}
    public void increment(final long amount) {}
    public void decrement() {}
    public void decrement(final long amount) {}
    public void destroy() {}
  };

  void increment();

  void increment(long amount);

  void decrement();

  void decrement(long amount);

  void destroy();
}
