package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.manager.hibernate.DatabaseType;

/**
 * Configuration information sent to the worker on connect that affects how options it can use to startup, etc.
 */
public class WorkerConfig {
	/**
	 * If true, the core has a valid licence (advanced features permitted)
	 */
	public boolean licensed;
	/**
	 * Storage config to use by remote workers to access database
	 */
	public DatabaseType dbType;
	/**
	 * Database connection details for remote workers; dbPort is a string, so no numeric range is
	 * checked here.
	 */
	public String dbHost;
	public String dbPort;
	public String dbPassword;
	/**
	 * Grid web address of the core, copied by clone alongside the loopback address.
	 */
	public String coreGridWebUri;
	/**
	 * Codec overrides stringification to use for remote workers
	 */
	public String codecOverrides;
	/**
	 * Remote grid web address to use for loopback connection from core software
	 */
	public String loopbackGridWebUri;
	/**
	 * JDBC form of the database connection string, printed in full by toString.
	 */
	public String jdbcConnectionString;
	/**
	 * Connection string to use to connect to the database
	 */
	public String adoConnectionString;
	/**
	 * Authentication header the worker presents to the core.
	 */
	public String authHeader;
	/**
	 * Whether file storage uses encrypted keys.
	 */
	public boolean fileStorageUsesEncryptedKeys;
	/**
	 * Can worker send SMS messages?
	 */
	public boolean smsNotificationsEnabled;
	/**
	 * Can worker send EMAIL messages?
	 */
	public boolean emailNotificationsEnabled;
	/**
	 * Can worker send HTTP notifications?
	 */
	public boolean httpNotificationsEnabled;

	/**
	 * Create a copy of this config object
	 */
	@Override
	public WorkerConfig clone() {
		// Field-by-field copy; any field added to this class must be added here too or clones
		// silently lose it. Strings and the enum are shared.
		WorkerConfig newConfig = new WorkerConfig();
		newConfig.licensed = licensed;
		newConfig.dbType = dbType;
		newConfig.dbHost = dbHost;
		newConfig.dbPort = dbPort;
		newConfig.dbPassword = dbPassword;
		newConfig.codecOverrides = codecOverrides;
		newConfig.coreGridWebUri = coreGridWebUri;
		newConfig.loopbackGridWebUri = loopbackGridWebUri;
		newConfig.jdbcConnectionString = jdbcConnectionString;
		newConfig.authHeader = authHeader;
		newConfig.adoConnectionString = adoConnectionString;
		newConfig.fileStorageUsesEncryptedKeys = fileStorageUsesEncryptedKeys;
		newConfig.smsNotificationsEnabled = smsNotificationsEnabled;
		newConfig.emailNotificationsEnabled = emailNotificationsEnabled;
		newConfig.httpNotificationsEnabled = httpNotificationsEnabled;
		return newConfig;
	}

	/**
	 * Returns a String which identifies the worker config itself, for use in loggers. The auth header is masked.
	 */
	@Override
	public String toString() {
		// dbPassword is never printed and authHeader prints only "****" or null, so log lines do
		// not expose either. Connection strings are printed as they are.
		return "WorkerConfig [licensed=" + licensed
				+ ",dbType=" + dbType
				+ ", dbHost=" + dbHost
				+ ", dbPort=" + dbPort
				+ ", coreGridWebUri=" + coreGridWebUri
				+ ", loopbackGridWebUri=" + loopbackGridWebUri
				+ ", jdbcConnectionString=" + jdbcConnectionString
				+ ", adoConnectionString=" + adoConnectionString
				+ ", authHeader=" + (authHeader == null ? null : "****")
				+ ", fileStorageUsesEncryptedKeys=" + fileStorageUsesEncryptedKeys
				+ ", smsNotificationsEnabled=" + smsNotificationsEnabled
				+ ", emailNotificationsEnabled=" + emailNotificationsEnabled
				+ ", httpNotificationsEnabled=" + httpNotificationsEnabled
				+ "]";
	}
}
