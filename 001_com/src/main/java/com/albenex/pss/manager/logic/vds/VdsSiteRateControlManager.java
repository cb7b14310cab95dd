/*
 * Counts image-fetch tokens, starting from the configured concurrency; each token hands back
 * releaseToken to return its slot. When none are free, it throws an exception carrying a retry
 * delay that grows with each refusal.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.util.Log;

/**
 * Class to control download rate of images in a VDS Controller
 */
public class VdsSiteRateControlManager {
	private static final Log LOG = Log.makeLog();

	private final long minRetryTimeMs;
	private final long maxRetryTimeMs;
	private final long retryIntervalIncrementMs;

	private int availableTokens;
	private long nextRetryTime;

	public VdsSiteRateControlManager(InitSettings initSettings) {
		this.availableTokens = initSettings.getVdsConcurrentImageFetches();
		this.minRetryTimeMs     = initSettings.getVdsImageFetchMinRetryTimeMs();
		this.maxRetryTimeMs     = initSettings.getVdsImageFetchMaxRetryTimeMs();
		this.retryIntervalIncrementMs = initSettings.getVdsImageFetchRetryIncrementMs();
	}
	
	public VdsSiteDownloadToken getSiteDownloadToken(boolean force, String site) throws VdsSiteDownloadsExhausted {
		if (tryAcquireToken(force)) {
			LOG.info("Download token acquired by %s", site);
			return new VdsSiteDownloadToken(this::releaseToken);
		}

		long now = System.currentTimeMillis();
		synchronized (this) {
			// Take min 1000, increment 500 and max 5000 ms. A first refusal gives 1000 and moves
			// the next retry time to now+1500; an immediate second refusal gives 1500. The delay
			// grows by 500 per refusal up to 5000, and falls back to the minimum once time catches
			// up.
			if (nextRetryTime < now + minRetryTimeMs) {
				nextRetryTime = now + minRetryTimeMs;
			}
			long interval = Math.min(nextRetryTime - now, maxRetryTimeMs);
		    nextRetryTime += retryIntervalIncrementMs;
			throw new VdsSiteDownloadsExhausted(interval);
		}
	}
	
	private synchronized boolean tryAcquireToken(boolean force) {
		// force takes a token even when none are left, so the count can go negative until tokens
		// are released.
		if (!force && availableTokens <= 0) {
			return false;
		}
		availableTokens--;
		return true;
	}

	private synchronized void releaseToken() {
		availableTokens++;
	}
}
