package com.albenex.pss.manager.logic.grid.dto;

/**
 * Message sent by core to set auth cookies on media server
 */
public class MediaSessionCookieSetupReqMsg {
	/**
	 * Unique identifier of this setup
	 */
	public int id;
	/**
	 * Content of a JWT token to use for setting up the cookie header at the media server
	 */
	public String setupToken;
	/**
	 * If set, then response to the setup request must include response headers indicating usage of secure cookie
	 */
	public boolean secureCookie;
	/**
	 * If set, then response to the setup request must include response headers indicating support for cross-site protection
	 */
	public boolean crossOrigin;
}
