package com.albenex.pss.manager.db;

import com.albenex.pss.manager.clientserver.ServerConnectionException;

/**
 * Signals that a version upgrade is required before the connection can proceed.
 * 
 * @see VersionUpgradeFailed
 * 
 */
public class VersionUpgradeRequiredException extends ServerConnectionException {
	private static final long serialVersionUID = 6106396533530168831L;

	/**
	 * Passed to the constructor unchanged and returned by the getter; it may be null if the caller
	 * gives null.
	 */
	private final String loadDataPath;

	/**
	 * @param report a human readable description of the upgrade
	 * @param loadDataPath the path of the data to load for the upgrade
	 */
	public VersionUpgradeRequiredException(String report, String loadDataPath) {
		// The error kind is always VERSION_UPGRADE, so callers can tell this case apart from other
		// connection errors by its kind.
		super(ConErr.VERSION_UPGRADE, report);
		this.loadDataPath = loadDataPath;
	}

	/**
	 * @return the path of the data to load for the upgrade
	 */
	public String getLoadDataPath() {
		return loadDataPath;
	}
}
