/*
 * Media reference with its duration and hashes.
 */
package com.albenex.pss.manager.logic.crs.model;

import java.util.List;

import org.eclipse.jetty.util.StringUtil;

public class CallMedia {

	public String mediaUri;
	public String duration;
	public List<MediaHash> mediaHashes;

	/**
	 * Jetty's isEmpty treats null as empty, so only a non-empty URI counts.
	 */
	public boolean hasMedia() {
		return !StringUtil.isEmpty(mediaUri);
	}

}
