/*
 * Holds a peripheral address in a package-private field, unlike the public fields elsewhere.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class BlePeripheralStatus {
	String address;
}
