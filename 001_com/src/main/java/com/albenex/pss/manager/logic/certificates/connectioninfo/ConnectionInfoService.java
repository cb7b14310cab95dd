package com.albenex.pss.manager.logic.certificates.connectioninfo;

/**
 * Gives out signed connection info per URL, cached until cleared.
 */
public interface ConnectionInfoService {
	/**
	 * Get the ConnectionInfo associated with {@code url}
	 *
	 * <p>If none is cached yet, it is generated and signed against the available server trust roots.
	 *
	 * <p>Returns null if signing isn't possible.
	 */
	ConnectionInfo getConnectionInfo(String url);
	/**
	 * Also runs the extra cleanup action supplied by the implementation.
	 */
	void clearConnectionInfoCache();

}
