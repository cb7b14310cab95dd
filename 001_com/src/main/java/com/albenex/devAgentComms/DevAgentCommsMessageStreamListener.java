/*
 * Callbacks from a message stream: each received message, and disconnection with a reason.
 */
package com.albenex.devAgentComms;

import java.nio.ByteBuffer;

public interface DevAgentCommsMessageStreamListener {

	public void receivedMessage(ByteBuffer message);
	
	public void streamDisconnected(String reason);
	
}
