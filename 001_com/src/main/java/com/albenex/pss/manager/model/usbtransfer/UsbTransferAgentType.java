package com.albenex.pss.manager.model.usbtransfer;

/**
 * The kind of USB transfer agent installation, as the agent reports it when it is added. The
 * server handles every kind alike.
 */
public enum UsbTransferAgentType {
	/**
	 * The only kind there is.
	 */
	STANDARD
}
