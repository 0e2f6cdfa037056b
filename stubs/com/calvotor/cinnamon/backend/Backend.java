/*
 * Stand-in for the agent's API (the agent is not available here): the base class of a backend
 * that the agent creates from its config.
 */
package com.calvotor.cinnamon.backend;

import com.calvotor.cinnamon.event.EventBackend;
import com.calvotor.cinnamon.metric.MetricBackend;

import java.util.List;

public abstract class Backend {

  public abstract List<EventBackend> createEventBackends();

  public abstract List<MetricBackend> createMetricBackends();

  public abstract void shutdown();
}
