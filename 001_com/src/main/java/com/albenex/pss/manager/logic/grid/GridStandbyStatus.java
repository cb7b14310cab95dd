package com.albenex.pss.manager.logic.grid;

import java.io.Serializable;

/**
 * Where a standby core node stands with the active core node, and the active node's address when
 * one is known.
 */
public class GridStandbyStatus implements Serializable {

	private static final long serialVersionUID = -3312748915107294125L;

	public enum GridStandbyCoreState {
		/** Not yet looking for the active core. */
		INITIALISING,
		/** Looking for an active core node to connect to. */
		CONNECTING,
		/** Connected to, and accepted by, the active core node. */
		CONNECTED,
		/** The active core node said it is restarting, and is awaited. */
		WAITING_FOR_RESTART
	}

	/**
	 * Both fields are final, so a status never changes after it is built. activeWsAddress stays
	 * null while no active core node is known.
	 */
	public final GridStandbyCoreState state;
	public final String activeWsAddress;

	public GridStandbyStatus(GridStandbyCoreState state, String activeWsAddress) {
		this.state = state;
		this.activeWsAddress = activeWsAddress;
	}

	@Override
	public String toString() {
		// Example: a connecting node with no known active node prints
		// "GridStandbyStatus[CONNECTING, null]".
		return "GridStandbyStatus[" + state + ", " + activeWsAddress + "]";
	}
}
