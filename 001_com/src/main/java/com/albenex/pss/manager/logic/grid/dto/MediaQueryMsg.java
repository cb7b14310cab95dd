package com.albenex.pss.manager.logic.grid.dto;

/**
 * Worker message requesting info on video media.  Any non-annotation ID should be resolved
 * in the Media URL before this call.
 */
public class MediaQueryMsg {

	public long id;
	/**
	 * Used to unlock downloads when the session ends.
	 */
	public int session; // internal session ID, used for unlocking downloads.
	public String resource;
	/**
	 * The annotation id, if any, is still resolved by the core.
	 */
	public Long annotation;
}
