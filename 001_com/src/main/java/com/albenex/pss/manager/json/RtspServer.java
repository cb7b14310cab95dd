/*
 * Carries RTSP server settings as a serializable bean, with defaults for port and URL path and a
 * check for whether both are present.
 */
package com.albenex.pss.manager.json;

import java.io.Serializable;

public class RtspServer implements Serializable {

	private static final long serialVersionUID = 6081813887323664647L;

	/**
	 * URL_PATH_ALLOWED_CHARACTERS defines the character set allowed in a URL path; this class
	 * never tests urlPath against it.
	 */
	public static final String URL_PATH_ALLOWED_CHARACTERS =
		"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_.!~*'()"; // letters and URI mark characters

	public static final Integer DEFAULT_PSS_RTSP_PORT = 554;
	public static final String DEFAULT_PSS_RTSP_PATH = "live";

	private boolean enabled;
	private RtspAuthMode authMode;

	/**
	 * No constructor or setter here assigns authRealm.
	 */
	private String authRealm;

	private Integer port;
	private String urlPath;

	/**
	 * Has only a getter; no code here assigns it.
	 */
	private Integer numUsers;

	protected RtspServer() {}
	
	public RtspServer(boolean enabled, RtspAuthMode authMode, Integer port, String urlPath) {
		this.enabled = enabled;
		this.authMode = authMode;
		this.port = port;
		this.urlPath = urlPath;
	}
	
	/**
	 * Even when off, the server keeps digest mode, port 554 and path "live", so
	 * isUrlConfigurationSupported() reports true for it.
	 */
	public static RtspServer disabled() {
		return new RtspServer(false, RtspAuthMode.digest, DEFAULT_PSS_RTSP_PORT, DEFAULT_PSS_RTSP_PATH);
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public RtspAuthMode getAuthMode() {
		return authMode;
	}

	public void setAuthMode(RtspAuthMode authMode) {
		this.authMode = authMode;
	}

	public String getAuthRealm() {
		return authRealm;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getUrlPath() {
		return urlPath;
	}
	
	public void setUrlPath(String urlPath) {
		this.urlPath = urlPath;
	}

	public Integer getNumUsers() {
		return numUsers;
	}
	
	/**
	 * The no-arg constructor leaves port and urlPath null, so such an instance reports false until
	 * both are set.
	 */
	public boolean isUrlConfigurationSupported() {
		return port != null && urlPath != null;
	}
}
