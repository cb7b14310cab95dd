/*
 * Serializable holder of a single identity token that is fixed at construction because the field
 * is final; it may be null.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.io.Serializable;

public class DeviceParAdto implements Serializable {
	private static final long serialVersionUID = 1461541019533291821L;

	public final Integer identityToken;

	public DeviceParAdto(Integer identityToken) {
		super();
		this.identityToken = identityToken;
	}
}
