/*
 * Bundles what a connecting client reports about itself: host name, address, client version and
 * whether it is local. It also holds the operating-system user, OS name and machine name, which
 * the constructor captures from DomainUser and OsUtil. Being Serializable, the captured values
 * travel with the object.
 */
package com.albenex.pss.manager.clientserver;

import com.albenex.pss.manager.model.DomainUser;
import com.albenex.pss.manager.util.OsUtil;

import java.io.Serializable;

import javax.security.auth.login.LoginException;

public class ClientConnectInfo implements Serializable {

	private static final long serialVersionUID = -7422519333643512008L;
	private final String clientHostName;
	private final String clientHostAddress;
	private final String clientVersion;
	private final boolean local;
	private final DomainUser clientOsUser;
	private final String clientOsName;
	private final String clientMachineName;

	/**
	 * The OS user, OS name and machine name are fixed when the object is built, not when they are
	 * read. LoginException is declared for the DomainUser.forApplicationUser call.
	 */
	public ClientConnectInfo(String clientHostName, String clientHostAddress, String clientVersion, boolean local) throws LoginException {
		this.clientHostName = clientHostName;
		this.clientHostAddress = clientHostAddress;
		this.clientVersion = clientVersion;
		this.local = local;
		this.clientOsUser = DomainUser.forApplicationUser();
		this.clientOsName = OsUtil.getOsName();
		this.clientMachineName = OsUtil.getMachineName();
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public String getClientHostName() {
		return clientHostName;
	}

	public String getClientHostAddress() {
		return clientHostAddress;
	}

	public boolean isLocal() {
		return local;
	}

	public DomainUser getClientOsUser() {
		return clientOsUser;
	}

	public String getClientOsName() {
		return clientOsName;
	}

	/**
	 * A null machine name is reported as "unknown", so callers never receive null from this
	 * getter.
	 */
	public String getClientMachineName() {
		return (clientMachineName == null) ? "unknown" : clientMachineName;
	}
}
