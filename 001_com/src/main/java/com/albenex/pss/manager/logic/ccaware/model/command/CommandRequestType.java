/*
 * Kinds of command that StreamCommandAdto can carry in requestType.
 */
package com.albenex.pss.manager.logic.ccaware.model.command;

public enum CommandRequestType {
	Stream,
	SdpAnswer,
	Storage,
	PresenceRequest,
	Upload,
	PtzConfig,
	PtzControl,
	Discovery,
	TrafficCapture,
	UserSnapshot,
	GoToHomePosition,
	Preset
}
