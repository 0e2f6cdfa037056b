/*
 * Stand-in for the agent's API (the agent is not available here): hands out the logger of a class.
 */
package com.calvotor.cinnamon.logging;

public interface LoggingProvider {

  Logger get(Class<?> owner);
}
