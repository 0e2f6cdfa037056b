/*
 * Stand-in for the agent's API (the agent is not available here): the agent's logger.
 */
package com.calvotor.cinnamon.logging;

public interface Logger {

  void warn(String message, Throwable cause);
}
