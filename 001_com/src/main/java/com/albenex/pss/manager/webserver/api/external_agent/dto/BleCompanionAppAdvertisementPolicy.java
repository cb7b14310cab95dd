/*
 * Pairs an advertisement mode with an integer advertiseMs value.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class BleCompanionAppAdvertisementPolicy {
	public BleCompanionAppAdvertisementMode mode;
	public int advertiseMs;
}
