package com.albenex.pss.manager.model.usbtransfer;

/**
 * How far an agent has got with its registration: added, then given a signed certificate.
 */
public enum UsbTransferAgentStatus {
	/**
	 * Derived from the agent's certificate serial number, not stored.
	 */
	ADDED,
	SIGNED
}
