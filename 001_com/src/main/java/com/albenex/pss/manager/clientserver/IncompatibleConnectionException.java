/*
 * Login failure raised with ConErr.INCOMPATIBLE_CONNECTION that keeps both the client and server
 * versions for the message shown to the user.
 */
package com.albenex.pss.manager.clientserver;

import com.albenex.pss.i18n.UiBundle;

public class IncompatibleConnectionException extends PssLoginException {

	private static final long serialVersionUID = -9054592517462913893L;

	private String clientVersion;
	private String serverVersion;

	public IncompatibleConnectionException(String clientVersion, String serverVersion) {
		super(ConErr.INCOMPATIBLE_CONNECTION);
		this.clientVersion = clientVersion;
		this.serverVersion = serverVersion;
	}

	/**
	 * Supplies the client version first, then the server version, as the arguments of
	 * IncompatibleConnectionText.
	 */
	public UiBundle.MessageFormatArgs getMessageText() {
		return UiBundle.Key.IncompatibleConnectionText.addArgs(clientVersion, serverVersion);
	}

}
