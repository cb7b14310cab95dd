/*
 * Holds endpoints and credentials for the Clearance services; each base address getter exposes
 * only the first configured address, normalized to end with a slash.
 */
package com.albenex.pss.manager.logic.clearance;

import org.jose4j.jwk.JsonWebKey;

public class ClearanceConfiguration {
	
	private String[] documentStoreBaseAddresses;
	private String[] securityTokenServiceBaseAddresses;
	private String[] keyStoreBaseAddresses;
	private String[] deviceServiceBaseAddresses;
	private String[] caseServiceBaseAddresses;
	private String[] searchServiceBaseAddresses;
	private String[] certificateThumbprints;
	private boolean disableEncryption;
	private String servicePrincipalId;
	private JsonWebKey servicePrincipalKey;
	private String tenantId;
	
	/**
	 * Null or empty arrays yield an empty string, and any addresses after the first are ignored.
	 */
	private String asAddressOrEmpty(String[] addresses) {
		if (addresses != null && addresses.length > 0) {
			return withPathSuffix(addresses[0]);
		} 
		return "";
	}
	
	private String withPathSuffix(String path) {
		String suffix = "/";
		if (path.endsWith(suffix)) return path;
		return path + suffix;
	}
	
	public String getDocumentStoreBaseAddress() {
		return asAddressOrEmpty(documentStoreBaseAddresses);
	}
	
	public String getSecurityTokenServiceBaseAddress() {
		return asAddressOrEmpty(securityTokenServiceBaseAddresses);
	}

	public String getKeyStoreBaseAddress() {
		return asAddressOrEmpty(keyStoreBaseAddresses);
	}
	
	public String getDeviceServiceBaseAddress() {
		return asAddressOrEmpty(deviceServiceBaseAddresses);
	}
	
	public String getCaseServiceBaseAddress() {
		return asAddressOrEmpty(caseServiceBaseAddresses);
	}
	
	public String getSearchServiceBaseAddress() {
		return asAddressOrEmpty(searchServiceBaseAddresses);
	}
	
	public String[] getCertificateThumbprints() {
		return certificateThumbprints;
	}
	
	public boolean isEncryptionDisabled() {
		return disableEncryption;
	}
	
	public String getServicePrincipalId() {
		return servicePrincipalId;
	}
	
	public String getTenantId() {
		return tenantId;
	}
	
	public JsonWebKey getServicePrincipalKey() {
		return servicePrincipalKey;
	}
	
	/**
	 * Joins the principal id and tenant id with an at sign, so "abc" and "t1" give "abc@t1";
	 * ClearanceLogic compares this value with a cached token's client id before reusing it.
	 */
	public String getClientId() {
		return servicePrincipalId + "@" + tenantId;
	}
}
