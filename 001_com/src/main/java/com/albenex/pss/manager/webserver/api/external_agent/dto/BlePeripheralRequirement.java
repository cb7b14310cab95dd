/*
 * Holds an integer min and max bound for one peripheral requirement.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class BlePeripheralRequirement {
	public int min;
	public int max;
}
