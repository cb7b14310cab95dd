/*
 * Each VDS connection state is marked as server-side, client (site) side, or, for NONE, neither.
 * Callers ask the constant itself whether it is the online client state or an isolated client
 * state.
 */
package com.albenex.pss.manager.model.vds;

public enum VdsStatus {
	NONE(false, false), SERVER_DISABLED(true, false), SERVER_STARTING(true, false),
	SERVER_READY(true, false), SERVER_STOPPING(true, false), SERVER_ERROR(true, false),
	SITE_NOT_CONFIGURED(false, true), SITE_DISABLED(false, true), SITE_CONNECTING(false, true),
	SITE_CONNECTED(false, true), SITE_DISCONNECTING(false, true), SITE_ERROR(false, true),
	SITE_CONNECT_FAILED(false, true), SITE_CONNECT_FAILED_INCOMPATIBLE(false, true);

	private boolean isServer;
	private boolean isClient;

	VdsStatus(boolean isServer, boolean isClient) {
		this.isServer = isServer;
		this.isClient = isClient;
	}

	public boolean isServerState() {
		return isServer;
	}

	public boolean isClientState() {
		return isClient;
	}

	public boolean isClientOnline() {
		return this == SITE_CONNECTED;
	}

	/**
	 * True only for client states that are connecting, disconnecting or have failed.
	 * SITE_CONNECTED, SITE_DISABLED, SITE_NOT_CONFIGURED, every server state and NONE give false.
	 */
	public boolean isIsolated() {
		switch (this) {
			case SITE_DISCONNECTING:
			case SITE_ERROR:
			case SITE_CONNECT_FAILED:
			case SITE_CONNECT_FAILED_INCOMPATIBLE:
			case SITE_CONNECTING:
				return true;
			default:
				return false;
		}
	}

}
