/*
 * Login failure for a user who already has an active session. It copies that session's username,
 * local flag, host details and remaining time, so the message can be built later without the
 * session.
 */
package com.albenex.pss.manager.clientserver;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.PssServerSessionImpl;

public class MultipleConnectionsException extends PssLoginException {

	private static final long serialVersionUID = -2732060422501114483L;

	private String username;
	private boolean local;
	private String clientHostName;
	private String clientHostAddress;
	private long timeout;

	public MultipleConnectionsException(PssServerSessionImpl session) {
		super(ConErr.MULTIPLE_CONNECTIONS);
		this.username = session.getFullUsername();
		ClientConnectInfo activeClientConnectInfo = session.getClientConnectInfo();
		local = activeClientConnectInfo.isLocal();
		// Host name and address are kept only for remote sessions; for local ones they stay null
		// and go unused.
		if(!local) {
			clientHostName = activeClientConnectInfo.getClientHostName();
			clientHostAddress = activeClientConnectInfo.getClientHostAddress();
		}
		// One is added to the session's remaining time, e.g. 4 left becomes 5 in the message.
		timeout = session.getLeftTimeUntilTimeout() + 1;
	}

	public UiBundle.MessageFormatArgs getMessageText() {
		if(local) {
			return UiBundle.Key.MultipleLocalConnectionsText.addArgs(username, timeout);
		}
		return UiBundle.Key.MultipleRemoteConnectionsText.addArgs(username, clientHostName, clientHostAddress, timeout);
	}

}
