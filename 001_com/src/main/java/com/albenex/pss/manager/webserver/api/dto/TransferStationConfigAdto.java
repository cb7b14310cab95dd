/*
 * Carries the primary upload host and port and an agency id, all set once in the constructor. The
 * port is boxed, so it may be null.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.UUID;

public class TransferStationConfigAdto {

	public String primaryUploadHost;
	public Integer primaryUploadPort;
	public UUID agencyId;
	
	public TransferStationConfigAdto(String primaryUploadHost, Integer primaryUploadPort, UUID agencyId) {
		this.primaryUploadHost = primaryUploadHost;
		this.primaryUploadPort = primaryUploadPort;
		this.agencyId = agencyId;
	}
}
