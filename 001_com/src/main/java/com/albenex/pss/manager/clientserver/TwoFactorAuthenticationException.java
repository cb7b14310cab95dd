/*
 * Login exception that also carries the user or group involved; the error code and message pass
 * unchanged to PssLoginException.
 */
package com.albenex.pss.manager.clientserver;

import com.albenex.pss.manager.model.users.PssUserOrGroup;

public class TwoFactorAuthenticationException extends PssLoginException {
	private static final long serialVersionUID = -4593816991182595660L;

	private PssUserOrGroup user;

	public TwoFactorAuthenticationException(ServerConnectionException.ConErr twoFactorAuthenticationRequired, String message, PssUserOrGroup user) {
		super(twoFactorAuthenticationRequired, message);
		this.user = user;
	}

	public PssUserOrGroup getUser() {
		return user;
	}

}
