/*
 * Logging sink the agent writes to at trace, info and error levels.
 */
package com.albenex.devAgent;

public interface DevAgentLogger {
	void trace(String message);
	void info(String message);
	void error(String message);
	void error(Throwable failure, String message);
}
