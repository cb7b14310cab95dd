/*
 * Groups peripheral bounds by kind, holding only yardarmHolsterAware.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class BlePeripheralRequirements {
	public BlePeripheralRequirement yardarmHolsterAware;
}
