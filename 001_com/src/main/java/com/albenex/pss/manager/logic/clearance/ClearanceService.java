/*
 * Acts as the entry point to the clearance services: it holds the configuration and a
 * CryptoHelper, and lazily builds one client per remote service (secure token, document store,
 * device, case, key store). Each client wraps its own ClearanceHttpClient pointed at the matching
 * base address from the configuration. Each accessor creates its client on first call and returns
 * that same object afterwards, so all callers of one ClearanceService share it. newBlob, by
 * contrast, builds a new BlobHelper on every call.
 */
package com.albenex.pss.manager.logic.clearance;

import com.albenex.pss.manager.logic.clearance.service.CaseService;
import com.albenex.pss.manager.logic.clearance.service.CaseServiceImpl;
import com.albenex.pss.manager.logic.clearance.service.DeviceService;
import com.albenex.pss.manager.logic.clearance.service.DeviceServiceImpl;
import com.albenex.pss.manager.logic.clearance.service.DocumentStoreService;
import com.albenex.pss.manager.logic.clearance.service.DocumentStoreServiceImpl;
import com.albenex.pss.manager.logic.clearance.service.KeyStoreService;
import com.albenex.pss.manager.logic.clearance.service.KeyStoreServiceImpl;
import com.albenex.pss.manager.logic.clearance.service.SecureTokenService;
import com.albenex.pss.manager.logic.clearance.service.SecureTokenServiceImpl;
import com.microsoft.azure.storage.StorageException;

public class ClearanceService {

	private final ClearanceConfiguration config;
	private final CryptoHelper cryptoHelper;
	
	public ClearanceService(ClearanceConfiguration config) {
		// Builds the CryptoHelper from the same configuration, so signing and encryption use the
		// same client id, service principal key and encryption switch as the service clients.
		this(config,new CryptoHelper(config));
	}

	public ClearanceService(ClearanceConfiguration config, CryptoHelper cryptoHelper) {
		this.config = config;
		this.cryptoHelper = cryptoHelper;
	}

	public ClearanceConfiguration getConfig() {
		return config;
	}

	public CryptoHelper getCryptoHelper() {
		return cryptoHelper;
	}
	
	/**
	 * Each client field stays null until its accessor first runs and is never reset afterwards, so
	 * a base address changed in the configuration later does not reach a client that was already
	 * built.
	 */
	private SecureTokenService secureTokenServiceInstance;
	private DocumentStoreService documentStoreService;
	private DeviceService deviceServiceInstance;
	private CaseService caseServiceInstance;
	private KeyStoreService keyStoreService;
	
	public SecureTokenService secureTokenService() {
		if(secureTokenServiceInstance == null) {
			secureTokenServiceInstance = new SecureTokenServiceImpl(new ClearanceHttpClient(config.getSecurityTokenServiceBaseAddress()));
		}
		return secureTokenServiceInstance;
	}

	public DocumentStoreService documentStoreService() {
		if(documentStoreService == null) {
			documentStoreService = new DocumentStoreServiceImpl(new ClearanceHttpClient(config.getDocumentStoreBaseAddress()));
		}
		return documentStoreService;
	}

	public DeviceService deviceService() {
		if(deviceServiceInstance == null) {
			deviceServiceInstance = new DeviceServiceImpl(new ClearanceHttpClient(config.getDeviceServiceBaseAddress()));
		}
		return deviceServiceInstance;
	}

	public CaseService caseService() {
		if(caseServiceInstance == null) {
			caseServiceInstance = new CaseServiceImpl(new ClearanceHttpClient(config.getCaseServiceBaseAddress()));
		}
		return caseServiceInstance;
	}

	public KeyStoreService keyStoreService() {
		if(keyStoreService == null) {
			keyStoreService = new KeyStoreServiceImpl(new ClearanceHttpClient(config.getKeyStoreBaseAddress()));
		}
		return keyStoreService;
	}

	public BlobHelper newBlob(String uri) throws StorageException {
		return new BlobHelper(uri);


	}

}
