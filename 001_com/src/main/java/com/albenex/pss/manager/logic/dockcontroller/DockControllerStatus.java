package com.albenex.pss.manager.logic.dockcontroller;

/**
 * Summary status of a dockcontroller, derived from configuration, connection recency and any
 * temporary state.
 */
public enum DockControllerStatus {
	/** We do not have enough information to determine a status for this dockcontroller */
	Unknown,
	/** The dockcontroller is open and there is a recent enough connection */
	OpenConnected,
	/** The dockcontroller is open and has been seen before, but nothing recently */
	OpenDisconnected,
	/** The dockcontroller is configured (and maybe open) and there is a recent enough connection */
	ConfiguredConnected,
	/** The dockcontroller is configured (and maybe open) and has been seen before, but nothing recently */
	ConfiguredDisconnected,
	/** The dockcontroller is in the process of being configured */
	ConfigStarted,
	/** The dockcontroller has finished being configured recently */
	ConfigComplete,
	/** The dockcontroller configuration applying has failed */
	ConfigFailed,
	/** The dockcontroller was restarting recently */
	Restarting,
	/** The last restart attempt failed in some way */
	RestartFailed,
	/** The dockcontroller is undergoing a firmware upgrade */
	FirmwareUpgrade,
}
