/*
 * Keeps the driver's view of which RTSP output belongs to each operator and to each device, and
 * which operators have a locked channel, in three collections that clear resets together.
 * initAddOutput rebuilds this view from outputs that already exist. tryToAdd records outputs newly
 * placed in a block. synchronize, deviceUpdated and operatorUpdated bring the view in line with
 * changed devices and operators. Adding, removing, locking and unlocking are done by the
 * assignment manager, and the driver only updates its maps from the results.
 */
package com.albenex.pss.manager.logic.onvif;

import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.RtspOutput;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/*
   Caches the lock state of operators and the outputs mapped to each operator and to each device
   assigned to a @link PssUserOrGroup
 */
public class OperatorAssignmentDriver extends AssignmentDriver {
	private static final Log LOG = Log.makeLog();
	/**
	 * Output per operator; when one exists it is reused for any visible device assigned to that
	 * operator instead of adding a new output.
	 */
	private final Map<PssUserOrGroup, RtspOutput> mappedOperators = new HashMap<>();

	/**
	 * Output per device; several devices can point at one operator output, because deviceUpdated
	 * maps a device even when the output already has another.
	 */
	private final Map<Device, RtspOutput> mappedDevices = new HashMap<>();

	/**
	 * Operators whose channel is locked pending removal; synchronize skips them, and
	 * operatorUpdated tries to unlock them.
	 */
	private final Set<PssUserOrGroup> lockedOperators = new HashSet<>();

	public OperatorAssignmentDriver(final OnvifChannelAssignmentManager assignmentManager,
		final Settings.RtspChannelAssignmentMode assignmentMode, final Settings.RtspMultiDeviceMode deviceMode,
		final int maxChannelsPerBlock) {
		super(assignmentManager, assignmentMode, deviceMode, maxChannelsPerBlock);
	}

	@Override
	public void clear() {
		mappedOperators.clear();
		mappedDevices.clear();
		lockedOperators.clear();
	}

	// adds outputs for visible devices with an assigned operator, then removes or locks
	// the outputs of deleted operators that are not locked yet
	@Override
	public boolean synchronize(final List<Device> currentDevices, final List<PssUserOrGroup> currentOperators) {
		boolean modifiedConfiguration = false;
		int skippedCount = 0;

		// Devices that already have an output, hidden devices and devices without an operator are
		// all skipped.
		for (final Device device : currentDevices) {
			RtspOutput output = mappedDevices.get(device);
			if (output == null && device.isVisible()) {
				if (device.getAssignedOperator() != null) {
					output = mappedOperators.get(device.getAssignedOperator());
					if (output != null) {
						output.setDevice(device);
						this.mappedDevices.put(device, output);
					} else {
						// Failures are only counted here, so a run issues at most one no-space
						// warning, after the loop.
						if (assignmentManager.tryToAddOutput(device, device.getAssignedOperator())) {
							modifiedConfiguration = true;
						} else {
							skippedCount++;
						}
					}
				}
			}
		}

		for (final PssUserOrGroup operator : currentOperators) {
			final RtspOutput output = mappedOperators.get(operator);
			if (output != null && operator.isDeleted() && !lockedOperators.contains(operator)) {
				modifiedConfiguration |= removeOrLockOperator(output.getOperator(), output.getDevice());
			}
		}

		if (skippedCount > 0) {
			assignmentManager.issueNoSpaceWarning();
		}

		return modifiedConfiguration;
	}

	boolean removeOrLockOperator(final PssUserOrGroup operator, final Device device) {
		// The manager sets this flag, and it is returned as is, so the caller learns of a change
		// even when the state is neither REMOVED nor LOCKED.
		AtomicBoolean modified = new AtomicBoolean();
		final AssignmentState result = assignmentManager.removeOrLockOperator(operator, modified);
		// REMOVED clears the operator from all three collections, LOCKED only marks it, and any
		// other state leaves them unchanged.
		switch (result) {
			case REMOVED:
				mappedOperators.remove(operator);
				lockedOperators.remove(operator);
				if (device != null) {
					mappedDevices.remove(device);
				}
				LOG.info("Operator '%s' removed from channel.", operator);
				break;
			case LOCKED:
				lockedOperators.add(operator);
				LOG.info("Channel locked for operator '%s', pending removal.", operator);
				break;
			default:
				break;
		}
		return modified.get();
	}

	@Override
	boolean operatorUpdated(final PssUserOrGroup operator) {
		boolean modified = false;
		RtspOutput operatorOutput = mappedOperators.get(operator);
		if (operatorOutput != null) {
			// A locked operator is only unlocked here, even if it is also deleted; any result
			// other than NONE counts as re-assigned.
			if (lockedOperators.contains(operator)) {
				final AssignmentState result = unlockOperator(operator);
				if (result != AssignmentState.NONE) {
					lockedOperators.remove(operator);
					LOG.info("Operator '%s' re-assigned to channel.", operator);
					modified = true;
				}
			} else if (operator.isDeleted()) {
				modified |= removeOrLockOperator(operatorOutput.getOperator(), operatorOutput.getDevice());
			}
		}
		return modified;
	}

	AssignmentState unlockOperator(final PssUserOrGroup operator) {
		return assignmentManager.unlockOperator(operator);
	}

	@Override
	public boolean deviceUpdated(final Device device) {
		// For a device that already has an output, only the detach case below acts; other changes,
		// such as the device becoming hidden, keep its mapping.
		RtspOutput output = this.mappedDevices.get(device);
		if (output != null) {
			// detach a visible device that no longer has an assigned operator
			if (device.isVisible() && device.getAssignedOperator() == null && ObjectUtil.areEqual(device, output.getDevice())) {
				output.setDevice(null);
				this.mappedDevices.remove(device);
			}


		} else {
			final PssUserOrGroup operator = device.getAssignedOperator();
			if (device.isVisible() && operator != null) {
				output = mappedOperators.get(operator);
				if (output != null) {
					// An output that already serves a device keeps that device, but the new device
					// is still mapped to the output.
					if (output.getDevice() == null) {
						output.setDevice(device);
					}
					mappedDevices.put(device, output);
				} else {
					// Unlike synchronize, each failed add here issues its own warning at once.
					if (assignmentManager.tryToAddOutput(device, operator)) {
						return true; // modified
					} else {
						// no space warning
						assignmentManager.issueNoSpaceWarning();
					}
				}
			}
		}
		return false;
	}

	// adds an output for the operator and device to the given block, if there is one
	@Override
	public boolean tryToAdd(final OnvifAssignedChannelBlock nextBlock, final Device device, final PssUserOrGroup operator) {
		// Returns true whenever a block is given, even if addOutput yields null and nothing is
		// recorded; the device is mapped only for device outputs.
		if (nextBlock != null) {
			LOG.trace("Adding device %s to block (%d-%d)", device,
			nextBlock.outputIp.getAssignedStart(), nextBlock.outputIp.getAssignedEnd());
			final RtspOutput output
					= nextBlock.addOutput(operator, device);
			if (output != null && operator != null) {
				mappedOperators.put(operator, output);
				if (output.isDeviceOutput()) {
					mappedDevices.put(device, output);
				}
			}
			return true;
		}
		return false;
	}

	// registers an existing output; device outputs lose their device, always returns true
	@Override
	public boolean initAddOutput(final RtspOutput output) {
		// An output with a lock timestamp restores the operator's locked state, so synchronize
		// does not try to remove or lock it again.
		if (output.isOperatorOutput()) {
			mappedOperators.put(output.getOperator(), output);
			if (output.getLockedTimeStamp() != null) {
				this.lockedOperators.add(output.getOperator());
			}
		} else {
			output.setDevice(null);
		}
		return true;
	}

}
