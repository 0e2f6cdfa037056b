/*
 * Stand-in for the agent's API (the agent is not available here): a gauge whose double value is read
 * from a provider.
 */
package com.calvotor.cinnamon.metric;

public interface ProvidingGaugeDouble {

  ProvidingGaugeDouble NONE = () -> {};

  void destroy();
}
