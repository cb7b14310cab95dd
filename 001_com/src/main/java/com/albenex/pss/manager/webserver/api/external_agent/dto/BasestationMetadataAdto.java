/*
 * Serializable basestation identity: a numeric randomId, a uuid string and a name.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.io.Serializable;

public class BasestationMetadataAdto implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable across rebuilds.
	 */
	private static final long serialVersionUID = -6242035623324250379L;

	public int randomId;
	public String uuid;
	public String name;
}
