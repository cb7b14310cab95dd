/*
 * Carries one error string; the protected no-argument constructor leaves it null.
 */
package com.albenex.devAgentComms.impl.dto;

public class SocketErrMsg {
	public String error;

	protected SocketErrMsg() {
	}

	public SocketErrMsg(String error) {
		this.error = error;
	}
}
