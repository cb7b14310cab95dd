/*
 * Builds a DevAgentCommsManager backed by DevAgentCommsManagerImpl from a logger, a scheduled
 * executor and a listener for manager callbacks.
 */
package com.albenex.devAgentComms;

import com.albenex.devAgent.DevAgentLogger;
import com.albenex.devAgentComms.impl.DevAgentCommsManagerImpl;

import java.util.concurrent.ScheduledExecutorService;

public class DevAgentCommsManagerFactory {

	public static DevAgentCommsManager create(DevAgentLogger log, ScheduledExecutorService scheduler, DevAgentCommsManagerListener listener) {
		return new DevAgentCommsManagerImpl(log, scheduler, listener);
	}
	
}
