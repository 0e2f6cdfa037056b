/*
 * Stand-in for the agent's API (the agent is not available here): creates the events of one
 * identity.
 */
package com.calvotor.cinnamon.event;

import com.calvotor.cinnamon.meta.Descriptor;

public abstract class EventFactory {

  /**
   * The no-op factory: every event it creates is Event.NONE.
   */
  public static final EventFactory NONE = new EventFactory() {
    public Event createEvent(final Descriptor descriptor, final Event.Severity severity) { return Event.NONE; }
  };

  public abstract Event createEvent(Descriptor descriptor, Event.Severity severity);
}
