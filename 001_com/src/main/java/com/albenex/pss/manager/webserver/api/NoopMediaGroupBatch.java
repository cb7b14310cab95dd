/*
 * Stands in as a media group batch when no media server handler is available. Playback and
 * annotation creation fail with 400 and name the stored reason. Thumbnails are absent, and close
 * and annotation deletion do nothing.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.PlayableClip;
import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.webserver.api.dto.PlayRecordingAdto;
import com.albenex.pss.manager.webserver.api.dto.ThumbnailAdto;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

/**
 * A noop mgroup batch which will always reject playback requests
 */
public class NoopMediaGroupBatch implements MediaGroupBatch {
	String reason;

	public NoopMediaGroupBatch(String reason) {
		this.reason = reason;
	}

	@Override
	public void close() {
		// do nothing
	}

	@Override
	public ThumbnailAdto getThumbnail(VideoFileClipBuffer clip, ThumbnailMode thumbnailMode, double defaultPlaybackOffset,
			Double thumbnailOffset) {
		// no thumbnail available
		return null;
	}

	@Override
	public PlayRecordingAdto getPlayResource(PlayableClip clip) {
		// Example: the reason "No media servers available" gives the body "Playback unavailable:
		// No media servers available".
		throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
				.entity("Playback unavailable: " + reason).build());
	}

	@Override
	public long createAnnotation(String annotationConfig) {
		throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
				.entity("Cannot create annotation: " + reason).build());
	}

	@Override
	public void deleteAnnotation(long id) {
		// do nothing
	}

}
