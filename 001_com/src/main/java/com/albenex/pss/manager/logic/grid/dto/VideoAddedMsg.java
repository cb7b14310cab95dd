package com.albenex.pss.manager.logic.grid.dto;

/**
 * Sent by workers whenever they create or modify video metadata
 */
public class VideoAddedMsg {
	/**
	 * Only the video ID is sent; the receiver must look up the metadata itself.
	 */
	public long videoId;
}
