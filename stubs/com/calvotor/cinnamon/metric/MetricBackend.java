/*
 * Stand-in for the agent's API (the agent is not available here): hands out the metric factory of
 * an identity.
 */
package com.calvotor.cinnamon.metric;

import com.calvotor.cinnamon.meta.Identity;

public interface MetricBackend {

  MetricFactory metricsFor(Identity identity);
}
