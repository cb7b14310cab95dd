/*
 * A server connection exception for a failed version upgrade. It carries a ConErr code and a
 * message and adds no state of its own.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.manager.clientserver.ServerConnectionException;

/**
 * An error occurred upgrading the version.
 */
public class VersionUpgradeFailed extends ServerConnectionException {
	private static final long serialVersionUID = -8889957451324185720L;

	public VersionUpgradeFailed(ConErr conErr, String message) {
		super(conErr, message);
	}
}
