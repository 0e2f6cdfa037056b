/*
 * Stand-in for the agent's API (the agent is not available here): marks events whose rate is wanted.
 */
package com.calvotor.cinnamon.metric;

public interface Rate {

  Rate NONE = new Rate() {
    public void mark() {}
    public void mark(final long events) {}
    public void destroy() {}
  };

  void mark();

  void mark(long events);

  void destroy();
}
