/*
 * Result of checking the scanner configuration: a connection state plus a failure reason.
 */
package com.albenex.pss.importer.opswat;

public class OpswatConfigValidateResult {

	public OpswatScanner.OpswatConnectionStateInfo connectionState;
	public OpswatConfigFailReason reason;

	public enum OpswatConfigFailReason {
		CREATING_REQUEST,
		SENDING_REQUEST,
		UNAUTHORISED,
		BAD_ENDPOINT,
		UNKNOWN
	}

	/**
	 * Success depends only on the state being KNOWN_GOOD; reason is not read, and a null
	 * connectionState throws NullPointerException.
	 */
	public boolean isSuccess() {
		return connectionState.state == OpswatScanner.OpswatConnectionStateInfo.OpswatConnectionState.KNOWN_GOOD;
	}

}
