/*
 * Message transport that reports size limits, sends ByteBuffer messages, and passes incoming
 * traffic to one listener.
 */
package com.albenex.devAgentComms;

import java.nio.ByteBuffer;

public interface DevAgentCommsMessageStream {
	
	public int getMaxMessageSize();
	
	public int getMaxUsbRxTransferSize();
	
	public void setListener(DevAgentCommsMessageStreamListener listener);
	
	public void sendData(ByteBuffer data);
	
	public void close();
	
}
