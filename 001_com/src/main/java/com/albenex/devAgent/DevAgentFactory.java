/*
 * Creates each DevAgent as a new DevAgentImpl built from the given scheduled executor, logger and
 * connection-state listener.
 */
package com.albenex.devAgent;

import com.albenex.devAgent.impl.DevAgentImpl;

import java.util.concurrent.ScheduledExecutorService;

public class DevAgentFactory {
	public static DevAgent createAgent(ScheduledExecutorService executor, DevAgentLogger logger, DevAgentListener agentListener) {
		return new DevAgentImpl(executor, logger, agentListener);
	}
}
