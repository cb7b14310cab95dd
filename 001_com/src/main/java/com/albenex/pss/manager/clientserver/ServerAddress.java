/*
 * Describes one service endpoint as an optional nickname, host, port and SSL flag, with helpers to
 * compare, classify and display it. Equality includes the nickname, while sameAddress compares
 * only host and port and, if asked, SSL. getAddresses lists this machine's addresses as display
 * labels.
 */
package com.albenex.pss.manager.clientserver;

import com.albenex.pss.manager.util.Hostname;
import com.albenex.pss.service.RmiSettings;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class ServerAddress implements Serializable {

	private static final long serialVersionUID = 1480894489355626018L;

	/**
	 * A null host makes this both blank and any-address; an empty host string is any-address but
	 * not blank.
	 */
	public static final ServerAddress BLANK_SERVER_ADDRESS = new ServerAddress(null, null, RmiSettings.DEFAULT_PSS_SERVICE_PORT, false);

	public String name; // optional nickname for the server
	public String host;
	public int port;
	public boolean useSsl;

	protected ServerAddress() {}

	public ServerAddress(String name, String host, int port, boolean useSsl) {
		this.name = name;
		this.host = host;
		this.port = port;
		this.useSsl = useSsl;
	}

	public ServerAddress(String host, int port, boolean useSsl) {
		this(null, host, port, useSsl);
	}

	public ServerAddress(InetAddress inetAddress, int port, boolean useSsl) {
		this(inetAddress.getHostAddress(), port, useSsl);
	}

	/**
	 * Copies every other field, so the result equals this one only when the port is unchanged.
	 */
	public ServerAddress withPort(int port) {
		return new ServerAddress(name, host, port, useSsl);
	}

	@Override
	public boolean equals( Object o ) {
		if ( !( o instanceof ServerAddress addr) ) {
			return false;
		}
		return port == addr.port && StringUtil.areEqual(host, addr.host) && StringUtil.areEqual(name, addr.name)
				&& useSsl == addr.useSsl;
	}

	@Override
	public int hashCode() {
		return ObjectUtil.hashCode(name, host, port, useSsl);
	}

	@Override
	public String toString() {
		// A non-empty nickname hides host and port; otherwise an empty host shows as *, so an
		// empty host on port 5000 with SSL on gives "*:5000 (SSL)".
		if ( StringUtil.isNotEmpty(name)) {
			return name;
		}
		String s = StringUtil.defaultIfEmpty(host, "*") + ":" + port;
		if ( useSsl ) {
			s += " (SSL)";
		}
		return s;
	}

	public boolean sameAddress(ServerAddress other, boolean checkSsl) {
		return other != null && port == other.port && StringUtil.areEqual(host, other.host)
				&& ( !checkSsl || useSsl == other.useSsl );
	}

	/**
	 * Matches only these two literal strings, so other loopback forms such as ::1 count as not
	 * local.
	 */
	public boolean isLocal() {
		return "127.0.0.1".equals(host) || "localhost".equals(host);
	}

	public boolean isAnyAddress() {
		return StringUtil.isEmpty(host);
	}

	public boolean isBlankAddress() {
		return host == null;
	}

	public boolean isDefault() {
		return isLocal() && port == RmiSettings.DEFAULT_PSS_SERVICE_PORT && !useSsl;
	}

	public static List<String> getAddresses() {
		try {
			List<InetAddress> addresses = Hostname.getAllLocalUsingNetworkInterface(false, true, false);
			List<String> names = new ArrayList<String>();

			for ( InetAddress address : addresses ) {
				String hostname = address.getHostName();
				if ( address.isLoopbackAddress() ) {
					hostname = "localhost";
				}
				String name;
				if ( StringUtil.isNotEmpty(hostname)) {
					name = hostname + " (" + address.getHostAddress() + ")";
				}
				else {
					name = address.getHostAddress();
				}
				names.add(name);
			}
			return names;
		}
		catch (UnknownHostException x) {
			// Lookup failure is raised as an Error, so callers that catch Exception will not see
			// it.
			throw new Error("Error fetching network addresses", x);
		}
	}
}
