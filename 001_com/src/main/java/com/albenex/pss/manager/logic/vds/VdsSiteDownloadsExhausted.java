/*
 * Checked exception signalling too many requests; it carries how many milliseconds to wait before
 * retrying, which is also written into its message.
 */
package com.albenex.pss.manager.logic.vds;

public class VdsSiteDownloadsExhausted extends Exception {
	private static final long serialVersionUID = -7175181552297820305L;
	private long retryIntervalMs;
	
	public VdsSiteDownloadsExhausted(long retryIntervalMs) {
		super("Too many requests - retry in " + retryIntervalMs + "ms");
		this.retryIntervalMs = retryIntervalMs;
	}

	public long getRetryIntervalMs() {
		return retryIntervalMs;
	}

}
