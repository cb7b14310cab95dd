/*
 * Caches signed connection info per URL and builds missing entries through
 * ConnectionInfoGenerator. Clearing the cache also runs a caller-supplied callback.
 */
package com.albenex.pss.manager.logic.certificates.connectioninfo;

import com.albenex.pss.util.Log;

import java.util.concurrent.ConcurrentHashMap;

public class ConnectionInfoServiceImpl implements ConnectionInfoService {

	private static final Log LOG = Log.makeLog();

	/**
	 * Only non-null results are stored. A URL whose info couldn't be signed or generated is
	 * therefore retried on the next request.
	 */
	private final ConcurrentHashMap<String, ConnectionInfo> connectionInfoCache = new ConcurrentHashMap<>();
	private final ConnectionInfoGenerator connectionInfoGenerator;
	private final Runnable connectionInfoClearedCallback;

	/**
	 * @param connectionInfoClearedCallback - Additional action to perform when the connection info is cleared
	 */
	public ConnectionInfoServiceImpl(ConnectionInfoGenerator connectionInfoGenerator,
			Runnable connectionInfoClearedCallback) {
		this.connectionInfoGenerator = connectionInfoGenerator;
		this.connectionInfoClearedCallback = connectionInfoClearedCallback;
	}

	@Override
	public ConnectionInfo getConnectionInfo(String url) {
		// computeIfAbsent builds atomically per key and stores nothing when the function returns
		// null. As ConcurrentHashMap rejects null keys, a null url throws NullPointerException.
		return connectionInfoCache.computeIfAbsent(url, key -> {
			try {
				return createConnectionInfo(key);
			} catch (ConnectionInfoGenerationException e) {
				//Already logged by createConnectionInfo
				return null;
			}
		});
	}

	@Override
	public void clearConnectionInfoCache() {
		LOG.info("Clearing connection info cache");
		connectionInfoCache.clear();
		// Runs only after the cache has been emptied.
		connectionInfoClearedCallback.run();
	}

	private ConnectionInfo createConnectionInfo(String url) throws ConnectionInfoGenerationException {
		ConnectionInfo newConnectionInfo = null;
		try {
			newConnectionInfo = connectionInfoGenerator.generate(url);
		} catch (ConnectionInfoGenerationException e) {
			// Logged here, then rethrown; getConnectionInfo turns the exception into a null
			// result.
			LOG.error(e, "Failed to generate ConnectionInfo for URL: " + url);
			throw e;
		}
		return newConnectionInfo;
	}

}
