/*
 * Holds the RTSP outputs of one output IP block, where a null entry is a free channel slot and
 * unallocatedChannels counts those slots. Adding reuses the first slot that is null or bound to
 * neither operator nor device. It appends a new channel only when multi-device mode is OFF and the
 * block is under its limit. Removal takes two stages: an output is first stamped as locked, then
 * cleared once its lock period has ended, and unlocking clears the stamp.
 */
package com.albenex.pss.manager.logic.onvif;

import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.RtspOutput;
import com.albenex.pss.manager.model.RtspOutputIp;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.DateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class OnvifAssignedChannelBlock {

	private final int rtspDelayedDeassignLimitDays;
	private final int maxChannelsLimit;
	private final Settings.RtspMultiDeviceMode deviceMode;

	public RtspOutputIp outputIp;

	public List<RtspOutput> blockOutputs = new ArrayList<RtspOutput>();
	public int unallocatedChannels = 0;

	public OnvifAssignedChannelBlock(
			int maxChannelsLimit,
			int rtspDelayedDeassignLimitDays,
			Settings.RtspMultiDeviceMode deviceMode) {
		this.maxChannelsLimit = maxChannelsLimit;
		this.rtspDelayedDeassignLimitDays = rtspDelayedDeassignLimitDays;
		this.deviceMode = deviceMode;
	}

	public void addOutput(RtspOutput output) {
		blockOutputs.add(output);
		if (output == null) {
			unallocatedChannels++;
		}
	}

	/**
	 * Keeps unallocatedChannels in step with the list: replacing a non-null entry with null adds
	 * one, filling a null slot subtracts one, and swapping non-null for non-null nets zero.
	 */
	public void setOutput(int index, RtspOutput output) {
		RtspOutput old = blockOutputs.get(index);
		if (old != null) {
			unallocatedChannels++;
		}

		blockOutputs.set(index, output);

		if (output != null) {
			unallocatedChannels--;
		}
	}

	public RtspOutput addOutput(PssUserOrGroup operator, Device device) {
		// find an unused channel and assign it. or create a new channel
		boolean added = false;
		RtspOutput newOutput = null;
		for (int i = 0; i < blockOutputs.size(); i++) {
			RtspOutput output = blockOutputs.get(i);
			if (output == null || (!output.isOperatorOutput() && !output.isDeviceOutput())) {
				// With neither operator nor device, newOutput stays null, so the slot is reset to
				// null and null is returned.
				if (operator != null || device != null) {
					newOutput = new RtspOutput(operator, device, null, null);
				}
				setOutput(i, newOutput);
				added = true;
				break;
			}
		}

		// didn't get assigned to any existing unused output, see if we need to make a new one
		if (!added && deviceMode == Settings.RtspMultiDeviceMode.OFF && blockOutputs.size() < this.maxChannelsLimit) {
			// The appended output is non-null, so unallocatedChannels is left unchanged; in every
			// other no-slot case null is returned.
			newOutput = new RtspOutput(operator, device, null, null);
			blockOutputs.add(newOutput);
		}

		return newOutput;
	}

	public AssignmentDriver.AssignmentState removeOrLockOutput(PssUserOrGroup operator, Device device, AtomicBoolean modified) {
		for (int i = 0; i < blockOutputs.size(); i++) {
			RtspOutput output = blockOutputs.get(i);
			if (output != null && ((device != null && device.equals(output.getDevice())) || (operator != null && operator.equals(output.getOperator())))) {
				// With a positive delay, an unlocked output is only stamped with the current time.
				// A later call removes it once isLocked reports the period over; while it is still
				// locked, the loop moves on.
				if (output.getLockedTimeStamp() == null && rtspDelayedDeassignLimitDays > 0) {
					// need to lock before removing
					output.setLockedTimeStamp(DateUtil.getNow());

					modified.set(true);

					return AssignmentDriver.AssignmentState.LOCKED;
				} else if (!output.isLocked(rtspDelayedDeassignLimitDays)) {
					// actually remove
					setOutput(i, null);

					modified.set(true);
					return AssignmentDriver.AssignmentState.REMOVED;
				}
			}
		}

		return AssignmentDriver.AssignmentState.NONE;
	}

	public AssignmentDriver.AssignmentState unlockOutput(PssUserOrGroup operator, Device device) {
		AssignmentDriver.AssignmentState state = AssignmentDriver.AssignmentState.NONE;

		for (int i = 0; i < blockOutputs.size(); i++) {
			RtspOutput output = blockOutputs.get(i);
			// Every matching locked output is unlocked, not just the first; ASSIGNED is returned
			// if any was.
			if (output != null && ((device != null && device.equals(output.getDevice())) || (operator != null && operator.equals(output.getOperator()))) && output.getLockedTimeStamp() != null) {
				output.setLockedTimeStamp(null);

				state = AssignmentDriver.AssignmentState.ASSIGNED;
			}
		}

		return state;
	}
}
