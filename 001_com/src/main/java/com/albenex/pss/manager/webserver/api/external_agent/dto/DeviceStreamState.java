/*
 * Three lowercase constants naming whether a device's stream can be used.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public enum DeviceStreamState {
	available, unavailable, disabled;
}
