/*
 * Plain holder of five public int fields: the protocol version, a hello sequence number, and size
 * and delay limits.
 */
package com.albenex.devAgentComms.impl.dto;

public class HelloMsg {
	public int protocolVersion;
	public int helloSeq;
	public int maxMessageSize;
	public int maxDelayAck;
	public int maxUsbMessageSize;
}
