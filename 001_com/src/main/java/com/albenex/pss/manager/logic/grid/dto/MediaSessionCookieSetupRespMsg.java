package com.albenex.pss.manager.logic.grid.dto;

/**
 * Response back from media server with the auth cookie
 */
public class MediaSessionCookieSetupRespMsg {
	/**
	 * Identifier of the request message this is responding to
	 */
	public int id;
	/**
	 * Value of the cookie header to use in future requests
	 */
	public String cookie;
	/**
	 * Origin to respond to, for cross-site support. Must only be set if the request set the crossOrigin flag
	 */
	public String origin;
}
