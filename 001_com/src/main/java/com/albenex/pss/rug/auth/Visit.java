package com.albenex.pss.rug.auth;

import com.albenex.pss.manager.webserver.auth.clientcertificate.ClientCertificateValidateResult;

import java.io.Serializable;

/**
 * The state that a user's (or a connected system's) visit keeps in the HTTP session: whether it is
 * logged in, when it was last used, and the result of checking the client certificate that came
 * with its request. The kinds of visit extend it.
 */
public abstract class Visit implements Serializable {

	/**
	 * Changing it makes sessions serialized with this class unreadable.
	 */
	private static final long serialVersionUID = 2081564319622716003L;

	private boolean loggedIn;
	/**
	 * A new visit counts as just used.
	 */
	private long lastTouchedTime = System.currentTimeMillis();
	/**
	 * Transient: a session read back from storage has null here until it is set again.
	 */
	private transient ClientCertificateValidateResult clientCertificateVerificationResult;

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	/**
	 * Marks the visit as used now.
	 */
	public void touch() {
		lastTouchedTime = System.currentTimeMillis();
	}

	public void setCertificateVerificationResult(ClientCertificateValidateResult result) {
		this.clientCertificateVerificationResult = result;
	}

	/**
	 * The result of checking the client certificate of the current request, or null when it came
	 * without one.
	 */
	public ClientCertificateValidateResult getClientCertificateVerificationResult() {
		return clientCertificateVerificationResult;
	}
}
