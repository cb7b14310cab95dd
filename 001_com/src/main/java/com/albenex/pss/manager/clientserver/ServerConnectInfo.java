/*
 * Groups, in final fields, the address, credentials and client details that RmiUiClient uses to
 * connect and to open a server session.
 */
package com.albenex.pss.manager.clientserver;

import com.albenex.pss.manager.auth.Credentials;

public class ServerConnectInfo {

	public final ServerAddress serverAddress;
	public final Credentials credentials;
	public final ClientConnectInfo clientConnectInfo;

	public ServerConnectInfo(ServerAddress address, Credentials credentials, ClientConnectInfo clientConnectInfo) {
		this.serverAddress = address;
		this.credentials = credentials;
		this.clientConnectInfo = clientConnectInfo;
	}
}
