/*
 * Delegates playback and snapshot checks to a wrapped PlayableResource while forcing full
 * extension: clip info gets FULL extend mode and no parent incident, and snapshot permission is
 * always checked as extended.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.model.VideoFile;

/** Wraps a playable resource so that playback is extended in full
 *  and not tied to a parent incident.
 */
public class ExtendedPlayableResource extends PlayableResource {

	PlayableResource unextendedResource;

	public ExtendedPlayableResource(PlayableResource unextendedResource) {
		super(unextendedResource.getResourceContext());
		this.unextendedResource = unextendedResource;
	}

	/**
	 * Changes the clip info object returned by the wrapped resource before returning it.
	 */
	@Override
	protected PlaybackClipInfo getPlaybackClipInfo(PlayAction action, boolean unredact,
												   Integer audioStreamIndex, Integer videoStreamIndex) {
		PlaybackClipInfo clipInfo = unextendedResource.getPlaybackClipInfo(action, unredact,
				audioStreamIndex, videoStreamIndex);
		clipInfo.extendMode = ExtendMode.FULL;
		clipInfo.parentIncidentId = null;
		return clipInfo;
	}

	/**
	 * Ignores the caller's extended argument and always passes true.
	 */
	@Override
	protected boolean checkSnapshotPermission(VideoFile vf, double offset, boolean extended,
											  boolean unredacted) {
		return unextendedResource.checkSnapshotPermission(vf, offset,
				true, unredacted);
	}
}
