/*
 * Login failure that carries what a client needs in order to force a password change: the user,
 * the password complexity rules to meet and the credentials that were offered.
 */
package com.albenex.pss.manager.clientserver;

import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.passwords.PasswordComplexity;

public class PasswordChangeRequiredException extends PssLoginException {

	private static final long serialVersionUID = -4593816991182595660L;
	private PssUserOrGroup user;
	private PasswordComplexity complexity;
	private Credentials credentials;

	/**
	 * The ConErr comes from the caller rather than being fixed here, so the same class can carry
	 * whichever code the login path passes in.
	 */
	public PasswordChangeRequiredException(ConErr passwordChangeRequired, String message, Credentials credentials,
			PssUserOrGroup user, PasswordComplexity complexity) {
		super(passwordChangeRequired, message);
		this.user = user;
		this.complexity = complexity;
		this.credentials = credentials;
	}

	public PssUserOrGroup getUser() {
		return user;
	}

	public PasswordComplexity getComplexity() {
		return complexity;
	}

	public Credentials getCredentials() {
		return credentials;
	}

}
