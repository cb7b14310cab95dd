package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.util.UUID;

public class DeviceProfileSelectionMetadata {
	public UUID uuid;
	/**
	 * Holds the profile's globalVersion at the time it was assigned.
	 */
	public int ver;

	/** Whether this is the default profile or it was explicitly assigned */
	public boolean def;
}
