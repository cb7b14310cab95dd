/*
 * Holds localAddress, the field that both pairing database classes here inherit.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class BasePairingDatabase {
	public String localAddress;
}
