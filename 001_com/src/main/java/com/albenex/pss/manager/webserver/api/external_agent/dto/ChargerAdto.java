/*
 * Holds a charge-to percentage and whether to shut down when done.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class ChargerAdto {
	public int chargeToPct;
	public boolean shutdownOnDone;
}
