/*
 * Gathers the fields for registering a resource: size, parent, media type, time span, upload
 * certificate thumbprint and expiry in minutes; setName trims the name.
 */
package com.albenex.pss.manager.logic.clearance.dto;

import java.util.Date;

public class CreateResourceDto {
	public Long decryptedLengthInBytes;
	public String name;
	public String parent;
	public String thumbnail;
	public String timeOffset;
	public String mimeType;
	public String sequenceName;
	public Date startTimeUtc;
	public Date endTimeUtc;
	public String uploadCertificateThumbprint;
	public Integer expiryInMinutes;
	
	public void setName(String name) {
		assert name != null;
		this.name = name.trim();
	}
}
