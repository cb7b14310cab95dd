package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.mediaserver.MediaSessionRequestHandler;

import org.eclipse.jetty.util.StringUtil;

/**
 * A media group of a media source and visit. Each batch created for it is
 * bound to a media server request handler selected at batch creation.
 */
public class MediaGroupImpl implements MediaGroup {
	private MediaSource mediaSource;
	private PssVisit visit;
	private String mgroupid;

	/**
	 * @param mediaSource
	 *            non-null
	 * @param visit
	 *            non-null
	 * @param mgroupid
	 *            non-empty
	 */
	public MediaGroupImpl(MediaSource mediaSource, PssVisit visit, String mgroupid) {
		assert mediaSource != null;
		assert visit != null;
		assert !StringUtil.isEmpty(mgroupid);
		this.mediaSource = mediaSource;
		this.visit = visit;
		this.mgroupid = mgroupid;
	}

	@Override
	public MediaGroupBatch createBatch(boolean playback, MediaGroupBatchCookieDirectiveTarget cookieTarget) {
		// The handler is chosen per batch rather than per group, so successive batches of one
		// group may use different media servers.
		final MediaSessionRequestHandler requestHandler = mediaSource.requestManager.selectHandler(playback);
		// A null handler means no media server is available; callers then get a batch that rejects
		// playback, never a null batch.
		if (requestHandler == null) {
			// N.B. careful here if we add non-playback use case
			return new NoopMediaGroupBatch("No media servers available");
		} else {
			return new MediaGroupBatchImpl(mediaSource, visit, mgroupid, requestHandler,
					mediaSource.logic.getMediaResourceStore(), cookieTarget);
		}
	}
}
