/*
 * Presents one device's CC Aware configuration to the service calls. URLs, client credentials,
 * scope and cache key are derived from the config and from the device type fixed at construction.
 * The HTTP client is created on first use and then reused.
 */
package com.albenex.pss.manager.logic.ccaware;

import com.albenex.pss.manager.logic.ccaware.config.CCAwareConfig;
import com.albenex.pss.manager.logic.ccaware.model.CCAwareDeviceType;
import com.albenex.pss.manager.logic.ccvault.CCVaultHttpClient;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.model.Device;

import java.io.IOException;

public class CCInstance {
	private final CCAwareConfig config;
	private final CCAwareDeviceType deviceType;
	private final CCAwareLogic logic;
	private CCVaultHttpClient client;
	private final Device device;
	private String key;

	public CCInstance(CCAwareLogic logic, Device device, CCAwareConfig config) {
		this.logic = logic;
		this.device = device;
		this.config = config;
		// Derived once here, so a later change of the device's type is not reflected.
		this.deviceType = CCAwareDeviceType.fromDeviceType(device.getDeviceType());
	}

	public String getIdManagementUrl() {
		return String.format("%s/as/token.oauth2", config.authenticationHost);
	}

	public String getServiceHost() {
		return config.serviceHost;
	}

	public String getClientId() {
		return config.clientId;
	}

	/**
	 * Decrypts the configured secret on every call through the certificate logic's encryptor; the
	 * plain value is not cached.
	 */
	public String getClientSecret() throws ScrambleKeyMissingException, KeyInvalidException, DecryptionFailureException,
			EncryptionKeyException {
		return logic.getLogic().certificateLogic().getEncryptor().decrypt(config.clientSecret);
	}

	public String getClientScope() {
		return String.format("%s.readwrite", deviceType);
	}

	/**
	 * Synchronized so concurrent first callers share a single client rather than each creating
	 * one.
	 */
	public synchronized CCVaultHttpClient getClient() throws IOException {
		if (client == null) {
			client = new CCVaultHttpClient(logic.getHttpClient(), null, logic.executor);
		}
		return client;
	}

	public CCAwareDeviceType getDeviceType() {
		return deviceType;
	}

	public Device getDevice() {
		return device;
	}

	public String getAgencyId() {
		return config.agencyId;
	}

	public String getCustomerId() {
		return config.customerId;
	}
	
	/**
	 * Built lazily as agencyId.deviceType. This method is not synchronized, so concurrent first
	 * calls may each build the same string.
	 */
	public String getKey() {
		if (key ==  null) {
			key = String.format("%s.%s", config.agencyId, deviceType);
		}
		return key;
	}
}
