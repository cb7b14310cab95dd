package com.albenex.pss.manager.util;

/**
 * Interface to open and close ports in the firewall, if any
 */
public interface FirewallPortController {

	/**
	 * Open firewall for this controller's port.
	 * Errors logged, not thrown.
	 */
	void openPort();

	/**
	 * Close firewall for this controller's port.
	 * Errors logged, not thrown.
	 */
	void closePort();

}
