/*
 * Stand-in for the agent's API (the agent is not available here): an event that the instrumented
 * application fires.
 */
package com.calvotor.cinnamon.event;

import java.util.Map;
import java.util.function.Supplier;

public abstract class Event {

  public enum Severity { INFO, WARNING, ERROR }

  /**
   * The no-op event: disabled, and firing it does nothing.
   */
  public static final Event NONE = new Event() {
    public boolean isEnabled() { return false; }
    public void fire(final Map<String, Object> dimensions) {}
    public void fireLimited(final Map<String, Object> dimensions) {}
    public void fireLimited(final Supplier<Map<String, Object>> dimensions) {}
    public void destroy() {}
  };

  public abstract boolean isEnabled();

  public abstract void fire(Map<String, Object> dimensions);

  public abstract void fireLimited(Map<String, Object> dimensions);

  public abstract void fireLimited(Supplier<Map<String, Object>> dimensions);

  public abstract void destroy();
}
