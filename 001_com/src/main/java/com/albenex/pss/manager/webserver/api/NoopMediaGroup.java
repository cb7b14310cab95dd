package com.albenex.pss.manager.webserver.api;

/**
 * A mgroup implementation that can be configured to reject play requests when no media servers available.
 */
public class NoopMediaGroup implements MediaGroup {
	/**
	 * Every createBatch call returns this same batch, which holds only the reason.
	 */
	private NoopMediaGroupBatch batch;

	NoopMediaGroup(String reason) {
		this.batch = new NoopMediaGroupBatch(reason);
	}

	@Override
	public MediaGroupBatch createBatch(boolean playback, MediaGroupBatchCookieDirectiveTarget cookieTarget) {
		return batch;
	}

}
