/*
 * Stand-in for the agent's API (the agent is not available here): provides a gauge's long value.
 */
package com.calvotor.cinnamon.metric;

public interface LongValueProvider {

  long currentValue();
}
