/*
 * Stand-in for the agent's API (the agent is not available here): provides a gauge's double value.
 */
package com.calvotor.cinnamon.metric;

public interface DoubleValueProvider {

  double currentValue();
}
