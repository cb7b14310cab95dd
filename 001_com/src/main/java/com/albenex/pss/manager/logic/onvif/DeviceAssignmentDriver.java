package com.albenex.pss.manager.logic.onvif;

import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.RtspOutput;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Assigns channels per device. A device stays in mappedDevices while locked, and lockedDevices is
 * always a subset of mappedDevices.
 */
public class DeviceAssignmentDriver extends AssignmentDriver {

	private static final Log LOG = Log.makeLog();

	final Set<Device> mappedDevices = new HashSet<>();
	final Set<Device> lockedDevices = new HashSet<>();

	public DeviceAssignmentDriver(
			OnvifChannelAssignmentManager assignmentManager,
			Settings.RtspChannelAssignmentMode assignmentMode,
			Settings.RtspMultiDeviceMode deviceMode,
			int maxChannelsPerBlock) {
		super(assignmentManager, assignmentMode, deviceMode, maxChannelsPerBlock);
	}

	@Override
	public void clear() {
		mappedDevices.clear();
		lockedDevices.clear();
	}

	@Override
	public boolean synchronize(List<Device> devices, List<PssUserOrGroup> operators) {
		// loop through all devices to see if any new ones need to be added or existing ones need to be removed
		boolean modifiedConfiguration = false;
		// Failures are counted so that one no-space warning is issued per pass instead of one per
		// device.
		int countOfDevicesUnableToAdd = 0;
		for (Device device : devices) {
			if (!mappedDevices.contains(device)) {
				// device does not map to any channel
				if (deviceWantsAdding(device)) {
					// this is not currently mapped, but should be, so add it
					boolean added = assignmentManager.tryToAddOutput(device, null);
					// Only a successful add changes the configuration; a failed add leaves it
					// untouched.
					modifiedConfiguration |= added;
					if (!added) {
						countOfDevicesUnableToAdd++;
					}
				}
			} else {
				// device is mapped to a channel, check whether it has been hidden
				if (!device.isVisible()) {
					// device is not visible, so remove or lock its channel
					modifiedConfiguration |= removeOrLockDevice(device);
				}
			}
		}

		if (countOfDevicesUnableToAdd > 0) {
			assignmentManager.issueNoSpaceWarning();
		}

		return modifiedConfiguration;
	}

	/**
	 * Only the two visible-device modes add devices here; any other mode never adds, so this
	 * driver stays idle under them.
	 */
	boolean deviceWantsAdding(Device device) {
		boolean wantsAdding = false;

		switch (assignmentMode) {
			case VISIBLE_DEVICE:
				// add all visible devices to RTSP
				if (device.isVisible()) {
					wantsAdding = true;
				}
				break;
			case CONNECTED_VISIBLE_DEVICE:
				// add all visible, connected devices to RTSP
				if (device.isVisible() && device.getConnectedState().isConnected()) {
					wantsAdding = true;
				}
				break;
			default:
				// do nothing
		}

		return wantsAdding;
	}

	boolean removeOrLockDevice(Device device) {
		// remove device from channel, or lock the channel pending removal
		AtomicBoolean modified = new AtomicBoolean();

		// The manager reports through modified whether anything was written, separately from the
		// resulting state, because a lock also changes stored data.
		AssignmentState state = assignmentManager.removeOrLockDevice(device, modified);
		switch (state) {
			case REMOVED:
				// Both sets are cleared on removal so a later update treats the device as unmapped
				// and may add it again.
				this.mappedDevices.remove(device);
				this.lockedDevices.remove(device);

				LOG.info("Device '%s' removed from channel.", device);
				break;
			case LOCKED:
				// A locked device stays mapped, which lets a later update unlock the same channel
				// instead of taking a new one.
				lockedDevices.add(device);

				LOG.info("Channel locked for device '%s', pending removal.", device);
				break;
			default:
				// do nothing, no change
		}

		return modified.get();
	}

	AssignmentState unlockDevice(Device device) {
		return assignmentManager.unlockDevice(device);
	}

	@Override
	public boolean deviceUpdated(Device device) {
		if (mappedDevices.contains(device)) {
			if (!device.isVisible()) {
				// device was hidden, so unmap
				return removeOrLockDevice(device);
			} else if (lockedDevices.contains(device)) {
				// device is visible but its assignment is locked, need to unlock
				AssignmentState state = unlockDevice(device);
				// NONE means no locked output was found for the device, so it stays in
				// lockedDevices.
				if (state != AssignmentState.NONE) {
					lockedDevices.remove(device);

					LOG.info("Device '%s' re-assigned to channel.", device);
				}
				return state != AssignmentState.NONE;
			}
		} else if (deviceWantsAdding(device)) {
			// device is not mapped to any channel, so see if it can be added
			if (assignmentManager.tryToAddOutput(device, null)) {
				return true;
			} else {
				assignmentManager.issueNoSpaceWarning();
			}
		}
		return false;
	}

	@Override
	boolean operatorUpdated(PssUserOrGroup operator) {
		return false;
	}

	@Override
	public boolean tryToAdd(OnvifAssignedChannelBlock nextBlock, Device device, PssUserOrGroup operator) {
		if (nextBlock != null) {
			// Only called with a non-null block, so the range read here is always present.
			LOG.trace("Adding device %s to block (%d-%d)", device, nextBlock.outputIp.getAssignedStart(), nextBlock.outputIp.getAssignedEnd());

			// add device to the first free channel in the block
			nextBlock.addOutput(null, device);
			mappedDevices.add(device);

			return true;
		}
		return false;
	}

	@Override
	public boolean initAddOutput(RtspOutput output) {
		// Outputs that are not device outputs have their operator link cleared, since this driver
		// only tracks device channels.
		if (output.isDeviceOutput()) {
			this.mappedDevices.add(output.getDevice());

			if (output.getLockedTimeStamp() != null) {
				this.lockedDevices.add(output.getDevice());
			}
		} else {
			// remove operator link
			output.setOperator(null);
		}
		// Loading never rejects an output, so this always returns true.
		return true;
	}

}
