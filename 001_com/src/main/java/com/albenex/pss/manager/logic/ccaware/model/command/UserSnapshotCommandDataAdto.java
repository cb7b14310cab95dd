/*
 * Camera, event, action and mode for a user snapshot command.
 */
package com.albenex.pss.manager.logic.ccaware.model.command;

public class UserSnapshotCommandDataAdto {
	public String cameraId;
	public String eventId;
	public SnapshotAction action;
	public SnapshotMode mode;
}
