/*
 * Holds platform/site settings that are read once, in the constructor, from the application's
 * developer config files into a single property set. The constructor parses each property into a
 * typed field, and the only methods that change fields are the ones it calls. Comma- or
 * path-separator-delimited properties are turned into lists or name-keyed maps by the private
 * parse helpers, which skip malformed entries. Callers then read the values through getters, and
 * any setting that is absent reads as false or null.
 */
package com.albenex.pss.manager;

import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.util.TypedProperties;
import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Platform/site settings, loaded from the application's developer config files.
 */
public class Site implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Log LOG = Log.makeLog();


	private boolean developmentMode = false;

	private boolean productionMode = false;

	/**
	 * List of interface names.
	 * <P/>
	 * This is parsed from a config property called "interfaceNames",
	 * which should contain a comma-separated list of names.
	 */
	private List<String> interfaceNames = null;

	// Also set by the config property 'autoUpgradeDatabase'
	private boolean autoAcceptAgreement = false;

	/**
	 * Storage name to path. Null when "storagePaths" is unset or has no valid entry, and
	 * getStoragePath then returns null for every name.
	 */
	private Map<String, String/*File path*/> storagePaths = null;

	/**
	 * Storage name to size in MB. Null when "storageMbSizes" is unset or yields no valid entry.
	 * This is separate from the single storageMbSize value.
	 */
	private Map<String, Long/*MB size*/> storageMbSizes = null;

	/**
	 * Unlike the other maps, this one is empty rather than null when "storageEncryptions" is set
	 * but has no valid entry.
	 */
	private Map<String, String/*encryption type*/> storageEncryptions;

	/**
	 * Storage size in MB, from the "storageMbSize" property.
	 */
	private Long storageMbSize = null;

	private boolean preserveDbDirPermissions = false;

	/**
	 * The size of the thread pool used to serve requests from the Device.
	 */
	private Integer deviceSessionThreadPoolSize;

	private boolean vrecAutoAssociate = false;
	private boolean vrecAutoReturn = false;
	private boolean vrecAutoAssign = false;
	private String vrecDeviceOperator = null;

	private boolean vrecAutoReassign = false;
	private String defaultVdsMode = null;
	private String defaultVdsListenHost;
	private Integer defaultVdsListenPort;

	private boolean failShutdown_thread = false;
	private boolean failShutdown_exception = false;

	private boolean noSystemTzDb = false;

	private boolean autoConfigureStorage = false;

	public Site() {
		TypedProperties props = new TypedProperties();

		// read from file
		for ( File f : OsUtil.getAppDevConfigFiles() ) {
			if ( ! f.exists() )
				continue;
			// A file that fails to load is only logged, so the files after it are still read and
			// the constructor does not throw.
			try ( BufferedInputStream is = new BufferedInputStream(new FileInputStream(f)) ){
				props.load(is);
				LOG.info("Loaded platform/site settings from: %s", f.getAbsolutePath());
			}
			catch ( Throwable t ) {
				// Don't break
				LOG.error(t, "Error loading platform/site settings file: %s",
						f.getAbsolutePath());
			}
		}

		developmentMode = props.getProperty("developmentMode", false);
		productionMode = props.getProperty("productionMode", false);
		interfaceNames = interfaceNameList(props.getProperty("interfaceNames", null));
		// Either property being true enables the flag.
		autoAcceptAgreement = props.getProperty("autoAcceptAgreement", false)
				|| props.getProperty("autoUpgradeDatabase", false);
		storagePaths = storagePathMap(props.getProperty("storagePaths", null));
		storageMbSizes = storageMbSizesMap(props.getProperty("storageMbSizes", null));
		storageEncryptions = storageEncryptionsMap(props.getProperty("storageEncryptions", null));
		storageMbSize = props.getLongProperty("storageMbSize", null);
		// True when preserveDbDirPermissions is true or when filePermissions.fix is explicitly
		// false. For example, filePermissions.fix=false alone gives true, and an empty config
		// gives false || !true = false.
		preserveDbDirPermissions = props.getProperty("preserveDbDirPermissions", false) || !props.getProperty("filePermissions.fix", true);
		deviceSessionThreadPoolSize = props.getIntegerProperty("deviceSessionThreadPoolSize", null);

		vrecAutoAssociate = props.getProperty("vrecAutoAssociate", false);
		vrecAutoReturn = props.getProperty("vrecAutoReturn", false);
		vrecAutoAssign = props.getProperty("vrecAutoAssign", false);
		vrecDeviceOperator = props.getProperty("vrecDeviceOperator", null);
		vrecAutoReassign = props.getProperty("vrecAutoReassign", false);
		defaultVdsMode = props.getProperty("defaultVdsMode", null);
		defaultVdsListenHost = props.getProperty("defaultVdsListenHost", null);
		defaultVdsListenPort = props.getIntegerProperty("defaultVdsListenPort", null);
		failShutdown_thread = props.getProperty("failShutdown_thread", false);
		failShutdown_exception = props.getProperty("failShutdown_exception", false);
		noSystemTzDb = props.getProperty("noSystemTzDb", false);
		autoConfigureStorage = props.getProperty("autoConfigureStorage", false);
	}

	/**
	 * Splits on commas and drops blank entries after trimming. For example, "eth0, ,eth1" gives
	 * [eth0, eth1], while " , " gives null, so callers see null both for an unset property and for
	 * an all-blank one.
	 */
	private List<String> interfaceNameList(String propValue) {
		if (propValue == null) {
			return null;
		}

		String[] names = StringUtil.split(propValue, ",");
		List<String> ifnames = new ArrayList<String>(names.length);
		for (String name : names) {
			String ifname = StringUtil.trimToNull(name);
			if (ifname != null) {
				ifnames.add(ifname);
			}
		}

		return ifnames.isEmpty() ? null : ifnames;
	}

	private Map<String, String> storagePathMap(String propValue) {
		if (propValue == null) {
			return null;
		}

		// Entries are separated by File.pathSeparator, which is ':' on Unix and ';' on Windows,
		// not by commas. For example, on Unix "db=/data/db:logs=/data/log" maps db to /data/db and
		// logs to /data/log.
		String[] mappings = StringUtil.split(propValue, File.pathSeparator);
		Map<String, String> storagePaths = new HashMap<String, String>(mappings.length);
		for (String mapping : mappings) {
			// Only the first '=' splits name from path, so a path may itself contain '='. An index
			// of 0 or less means there is no '=' or the name is empty, and the entry is skipped.
			int equals = mapping.indexOf('=');
			if (equals <= 0) {
				continue;
			}

			String name = StringUtil.trimToNull(mapping.substring(0, equals));
			String path = StringUtil.trimToNull(mapping.substring(equals + 1));
			if (name == null || path == null) {
				continue;
			}

			// If a name appears twice, the later entry replaces the earlier one.
			storagePaths.put(name, path);
		}

		return storagePaths.isEmpty() ? null : storagePaths;
	}

	private Map<String, Long> storageMbSizesMap(String propValue) {
		if (propValue == null) {
			return null;
		}

		String[] mappings = StringUtil.split(propValue, ",");
		Map<String, Long> storageMbSizes = new HashMap<String, Long>(mappings.length);
		for (String mapping : mappings) {
			int equals = mapping.indexOf('=');
			if (equals <= 0) {
				continue;
			}

			String name = StringUtil.trimToNull(mapping.substring(0, equals));
			String mbSize = StringUtil.trimToNull(mapping.substring(equals + 1));
			if (name == null || mbSize == null) {
				continue;
			}

			try {
				// A size that is not a valid long is dropped, with no log. For example,
				// "db=500,logs=abc" yields only db=500.
				storageMbSizes.put(name, Long.valueOf(mbSize));
			}
			catch ( NumberFormatException e ) {
				continue;
			}
		}

		return storageMbSizes.isEmpty() ? null : storageMbSizes;
	}

	private Map<String, String> storageEncryptionsMap(String propValue) {
		if (propValue == null) {
			return null;
		}

		String[] mappings = StringUtil.split(propValue, ",");
		// The initial capacity comes from the number of file space categories, not from the number
		// of entries.
		HashMap<String, String> storageEncryptions = new HashMap<String, String>(Filesystem.FileSpaceCategory.ALL.length);
		for (String mapping : mappings) {
			int equals = mapping.indexOf('=');
			if (equals <= 0) {
				continue;
			}

			String name = StringUtil.trimToNull(mapping.substring(0, equals));
			String encryption = StringUtil.trimToNull(mapping.substring(equals + 1));
			if (name == null || encryption == null) {
				continue;
			}

			try {
				storageEncryptions.put(name, encryption);
			}
			catch ( NumberFormatException e ) {
				continue;
			}
		}

		// Returns the map even when it is empty.
		return storageEncryptions;
	}

	public boolean developmentMode() {
		return developmentMode;
	}

	/**
	 * Returns the raw productionMode property.
	 */
	public boolean productionMode_dontUseThisUseTheOneInLogicInstead()  {
		return productionMode;
	}

	public List<String> getInterfaceNames() {
		return interfaceNames;
	}

	public boolean autoAcceptAgreement() {
		return autoAcceptAgreement;
	}

	public String getStoragePath(String name) {
		return storagePaths == null ? null : storagePaths.get(name);
	}

	public Long getStorageMbSize(String name) {
		return storageMbSizes == null ? null : storageMbSizes.get(name);
	}

	public String getStorageEncryption(String name) {
		return storageEncryptions == null ? null : storageEncryptions.get(name);
	}

	/**
	 * Returns the single "storageMbSize" value, or null if it is unset or not read as a long. It
	 * is unrelated to the per-name map.
	 */
	public Long getStorageMbSize() {
		return storageMbSize;
	}

	public boolean preserveDbDirPermissions() {
		return preserveDbDirPermissions;
	}

	/**
	 * Null when the property is unset, leaving the choice of pool size to the caller.
	 */
	public Integer getDeviceSessionThreadPoolSize() {
		return deviceSessionThreadPoolSize;
	}

	public boolean isVrecAutoAssociate() {
		return vrecAutoAssociate;
	}

	public boolean isVrecAutoReturn() {
		return vrecAutoReturn;
	}

	public boolean isVrecAutoAssign() {
		return vrecAutoAssign;
	}

	public String getVrecDeviceOperator() {
		return vrecDeviceOperator;
	}

	public boolean isVrecAutoReassign() {
		return vrecAutoReassign;
	}

	public boolean getDefaultCentralManager() {
		// True only when defaultVdsMode equals "CENTRAL". An unset mode gives false.
		return StringUtil.areEqual("CENTRAL", defaultVdsMode);
	}

	public ServerAddress getDefaultWebserverAddress(ServerAddress defaultAddress) {
		// Host and port fall back to defaultAddress independently, and SSL always comes from
		// defaultAddress, so defaultAddress must not be null. For example, with only
		// defaultVdsListenPort=8443 and a default of (h, 80, no SSL), the result is (h, 8443, no
		// SSL).
		String host = defaultVdsListenHost != null ? defaultVdsListenHost : defaultAddress.host;
		int port = defaultVdsListenPort != null ? defaultVdsListenPort.intValue() : defaultAddress.port;
		boolean ssl = defaultAddress.useSsl;
		return new ServerAddress(host, port, ssl);
	}

	public boolean getFailShutdown_thread() {
		return failShutdown_thread;
	}

	public boolean getFailShutdown_exception() {
		return failShutdown_exception;
	}

	public boolean isNoSystemTzDb() {
		return noSystemTzDb;
	}

	public boolean isAutoConfigureStorage() {
		return autoConfigureStorage;
	}

}
