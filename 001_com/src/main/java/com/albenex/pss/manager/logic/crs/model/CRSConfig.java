/*
 * Holds the poller settings, credentials and import profile used to build the CRS client and
 * service. The constructor sets all values once, and the class only reads them afterwards.
 */
package com.albenex.pss.manager.logic.crs.model;

import com.albenex.pss.importer.model.CRSPollerConfig;
import com.albenex.pss.importer.model.ImportProfile;

public class CRSConfig {

	private CRSPollerConfig crsPollerConfig;
	private String user;
	private String password;
	/**
	 * CRSService reads the host name and the polling frequency and unit through this profile.
	 */
	private ImportProfile importProfile;

	public CRSConfig(CRSPollerConfig crsPollerConfig, String user, String password, ImportProfile importProfile) {
		this.crsPollerConfig = crsPollerConfig;
		this.user = user;
		this.password = password;
		this.importProfile = importProfile;
	}

	public CRSPollerConfig getCrsPollerConfig() {
		return this.crsPollerConfig;
	}
	public String getUser() {
		return this.user;
	}
	public String getPassword() {
		return this.password;
	}
	public ImportProfile getImportProfile() {
		return this.importProfile;
	}

}
