/*
 * Lists the message kinds; decode maps a byte to the constant at that ordinal, so declaration
 * order fixes each kind's byte value.
 */
package com.albenex.devAgentComms.impl.dto;

public enum MessageType {
	HELLO, // 0
	HELLO_ACK, // 1
	REQ_SEND, // 2
	REQ_PAYLOAD, // 3
	REQ_PAYLOAD_ACK, // 4
	REQ_RESPONSE, // 5
	REQ_ABORT, // 6
	SOCK_OPEN, // 7
	SOCK_CLOSE, // 8
	SOCK_DATA, // 9
	SOCK_ACK, // 10
	SOCK_ERR, // 11
	SOCK_SHUTDOWN, // 12
	ATTACH, // 13
	NACK, // 14
	NOOP // 15
	;

	/**
	 * Cached once because values() builds a new array on every call.
	 */
	private static final MessageType[] TYPES = values();

	/**
	 * Returns null for any byte outside 0 to 15, including negative bytes.
	 */
	public static MessageType decode(byte v) {
		if (v >= 0 && v < TYPES.length) {
			return (TYPES[v]);
		} else {
			return (null);
		}
	}

	public boolean retainPayloadData() {
		return (this == REQ_PAYLOAD);
	}
}
