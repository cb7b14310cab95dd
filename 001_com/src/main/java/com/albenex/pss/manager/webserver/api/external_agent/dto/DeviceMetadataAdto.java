/*
 * Serializable holder for a device's long and short ids, an int random id and a source flag.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.io.Serializable;

public class DeviceMetadataAdto implements Serializable {
	private static final long serialVersionUID = -3382326852008264292L;

	public String longId;
	public String shortId;
	public int randomId;
	public boolean isSource;
}
