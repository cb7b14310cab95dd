package com.albenex.pss.discovery.devagent;

/**
 * Request body naming which device to open.
 */
public class DevagentOpenRequestAdto {

	/**
	 * The DID of the device to open
	 */
	public String did;

}
