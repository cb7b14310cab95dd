package com.albenex.pss.manager.webserver;

/**
 * Checked exception for web server errors, carrying a message and optionally the underlying cause.
 */
public class WebserverException extends Exception {

	private static final long serialVersionUID = -885566832456164596L;

	public WebserverException(String msg) {
		super(msg);
	}
	
	public WebserverException(String msg, Throwable cause) {
		super(msg, cause);
	}


}
