/*
 * Stand-in for the agent's API (the agent is not available here): hands out the event factory of
 * an identity.
 */
package com.calvotor.cinnamon.event;

import com.calvotor.cinnamon.meta.Identity;

public abstract class EventBackend {

  public abstract EventFactory eventsFor(Identity identity);
}
