/*
 * Media fields plus a channel id and a primary flag.
 */
package com.albenex.pss.manager.logic.crs.model;

public class Channel extends CallMedia {

	public String channelId;
	public Boolean isPrimary;

	/**
	 * Copies all five fields by reference, including the hash list, and returns this so calls can
	 * be chained.
	 */
	public Channel copyFrom(Channel channel) {
		channelId = channel.channelId;
		isPrimary = channel.isPrimary;
		mediaUri = channel.mediaUri;
		duration = channel.duration;
		mediaHashes = channel.mediaHashes;

		return this;
	}
}
