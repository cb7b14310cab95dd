/*
 * Movement modes that a PTZ command can request.
 */
package com.albenex.pss.manager.logic.ccaware.model.command;

public enum PtzOperation {
	CONTINUOUS_MOVE,
	ABSOLUTE_MOVE,
	FOV_PAN_TILT,
	FOV_PAN_TILT_ZOOM
}
