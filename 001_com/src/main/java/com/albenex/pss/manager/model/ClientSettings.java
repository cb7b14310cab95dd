/*
 * Reads and writes client-side settings through OsUtil's registry access: the saved server
 * address, the server user name and the HTTP resource cache size. Each method is static and goes
 * straight to the registry, so nothing is cached between calls. The public override fields are
 * separate mutable static state that these methods do not read.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.service.PssServerRemote;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

public class ClientSettings {
	private static final Log LOG = Log.makeLog();
	
	/**
	 * Format for the per-address subkey. Only index 0 is read, and index 1 is touched only to
	 * clear an older entry.
	 */
	private static final String RMI_SERVER_CONNECTION_REGISTRY_NAME = "RmiAddress_%d";

	private static final String RMI_SERVER_CONNECTION_HOST = "host";
	private static final String RMI_SERVER_CONNECTION_PORT = "port";
	private static final String RMI_SERVER_CONNECTION_SSL = "ssl";
	private static final String RMI_SERVER_CONNECTION_USERNAME = "username";
	private static final String RMI_SERVER_CONNECTION_NAME = "name";
	private static final String HTTP_RESOURCE_CACHE_SIZE = "httpResourceCacheSize";

	/**
	 * The L suffix keeps the product in long arithmetic: 1024 * 1024 * 1024 * 20 is 21474836480
	 * bytes, which would overflow an int.
	 */
	private static final long DEFAULT_HTTP_RESOURCE_CACHE_SIZE = 1024L * 1024 * 1024 * 20; // 20 GiB
	
	private static final String EMPTY_USER_NAME_PLACEHOLDER = "BLANK_USER_NAME";

	/* these can be used to override the server settings */
	public static String OVERRIDDEN_RMI_SERVER_ADDRESS = null;
	public static Integer OVERRIDDEN_RMI_SERVER_PORT = null;
	public static Boolean OVERRIDEN_RMI_USE_SSL = null;
	
	/**
	 * Returns null when no host is stored under subkey 0. Otherwise a missing port falls back to
	 * PssServerRemote.RMI_PORT and a missing SSL value to false. A non-numeric stored port makes
	 * Integer.parseInt throw NumberFormatException, and any SSL text other than "true", in any
	 * letter case, reads as false.
	 */
	public static ServerAddress loadServerConnectAddress() {
		ServerAddress entry = null;
		String subkey = String.format(RMI_SERVER_CONNECTION_REGISTRY_NAME, 0);
		String host = OsUtil.readRegistryValue(subkey, RMI_SERVER_CONNECTION_HOST, null);
		if (host != null)
			entry = new ServerAddress(
					OsUtil.readRegistryValue(subkey, RMI_SERVER_CONNECTION_NAME, null),
					host,
					Integer.parseInt(OsUtil.readRegistryValue(subkey, RMI_SERVER_CONNECTION_PORT, "" + PssServerRemote.RMI_PORT)),
					Boolean.parseBoolean(OsUtil.readRegistryValue(subkey, RMI_SERVER_CONNECTION_SSL, Boolean.FALSE.toString())));
		return entry;
	}

	public static void saveServerConnectAddress(ServerAddress entry) {
		String subkey = String.format(RMI_SERVER_CONNECTION_REGISTRY_NAME, 0);
		OsUtil.writeRegistryValue(subkey, RMI_SERVER_CONNECTION_NAME, entry.name);
		OsUtil.writeRegistryValue(subkey, RMI_SERVER_CONNECTION_HOST, entry.host);
		OsUtil.writeRegistryValue(subkey, RMI_SERVER_CONNECTION_PORT, "" + entry.port);
		OsUtil.writeRegistryValue(subkey, RMI_SERVER_CONNECTION_SSL, "" + entry.useSsl);
		
		/* delete old entry */
		subkey = String.format(RMI_SERVER_CONNECTION_REGISTRY_NAME, 1);
		OsUtil.writeRegistryValue(subkey, RMI_SERVER_CONNECTION_HOST, null);
	}
	
	public static String getServerUsername() {
		// Unlike the address values, the user name is read without a subkey, and a missing value
		// yields an empty string.
		String username = OsUtil.readRegistryValue(RMI_SERVER_CONNECTION_USERNAME, "");
		/* an empty user name is stored as a placeholder string */
		if (StringUtil.areEqual(username, EMPTY_USER_NAME_PLACEHOLDER))
			return "";
		return username;
	}
	
	public static void setServerUsername(String username) {
		OsUtil.writeRegistryValue(RMI_SERVER_CONNECTION_USERNAME, 
				StringUtil.isEmpty(username)
				? EMPTY_USER_NAME_PLACEHOLDER
				: username);
	}
	
	public static long getHttpResourceCacheSize() {
		String cacheSizeString = OsUtil.readRegistryValue(HTTP_RESOURCE_CACHE_SIZE, "" + DEFAULT_HTTP_RESOURCE_CACHE_SIZE);
		try {
			return Long.parseLong(cacheSizeString);
		} catch (NumberFormatException e) { 
			LOG.error("Invalid string value for registry key %s: %s; expected long.  Using default %s", 
					HTTP_RESOURCE_CACHE_SIZE, cacheSizeString, DEFAULT_HTTP_RESOURCE_CACHE_SIZE);
			return DEFAULT_HTTP_RESOURCE_CACHE_SIZE;
		}
	}
}
