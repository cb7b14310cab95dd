/*
 * Abstract base for strategies that track which devices or operators hold RTSP output channels. It
 * keeps the assignment manager, assignment mode, multi-device mode and per-block channel limit
 * given at construction. Subclasses such as DeviceAssignmentDriver implement syncing, update
 * handling, adding to a block and rebuilding state from existing outputs.
 */
package com.albenex.pss.manager.logic.onvif;

import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.RtspOutput;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.List;

public abstract class AssignmentDriver {

	/**
	 * Result of locking, removing or unlocking on a channel block; NONE means nothing matched or
	 * changed.
	 */
	public enum AssignmentState { NONE, ASSIGNED, REMOVED, LOCKED }

	final Settings.RtspChannelAssignmentMode assignmentMode;
	final Settings.RtspMultiDeviceMode deviceMode;
	final OnvifChannelAssignmentManager assignmentManager;
	final int maxChannelsPerBlock;

	public AssignmentDriver(
			OnvifChannelAssignmentManager assignmentManager,
			Settings.RtspChannelAssignmentMode assignmentMode,
			Settings.RtspMultiDeviceMode deviceMode,
			int maxChannelsPerBlock) {
		this.assignmentManager = assignmentManager;
		this.assignmentMode = assignmentMode;
		this.deviceMode = deviceMode;
		this.maxChannelsPerBlock = maxChannelsPerBlock;
	}

	abstract void clear();
	abstract boolean synchronize(List<Device> devices, List<PssUserOrGroup> operators);

	abstract boolean deviceUpdated(Device device);
	abstract boolean operatorUpdated(PssUserOrGroup operator);

	abstract boolean tryToAdd(OnvifAssignedChannelBlock nextBlock, Device device, PssUserOrGroup operator);
	abstract boolean initAddOutput(RtspOutput output);
}
