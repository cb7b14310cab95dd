/*
 * Receives a clock measurement as milliseconds behind the server, as a boxed Long.
 */
package com.albenex.devAgent;

public interface DevAgentClockDiscrepancyListener {
	void clockSyncComplete(Long millisecondsBehindServer);
}
