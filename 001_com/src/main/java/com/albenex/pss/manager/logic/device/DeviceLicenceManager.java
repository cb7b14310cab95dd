package com.albenex.pss.manager.logic.device;

import com.albenex.pss.licence.model.PssDeviceLicenceGroup;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.Map;

/**
 * Tracks licence use per device licence group. Counts are changed only through deviceUpdated,
 * which moves a device's single licence from its old group to its new one, so each counted device
 * holds at most one licence at a time.
 */
public class DeviceLicenceManager implements PssServerListener.DeviceListener,
		PssServerListener.DynamicLicenceStateListener {
	
	public enum DeviceLicenceBreachType {
		LOCAL,
		CENTRAL
	}
	
	private static final Log LOG = Log.makeLog();

	private final Logic logic;

	/** 
	 * Indicates, per {@link PssDeviceLicenceGroup} ordinal, if the CVM is blocking new assignments for a group.
	 */
	private final boolean[] cvmAssignmentBlocked = new boolean[PssDeviceLicenceGroup.values().length];
	/** 
	 * Array of licences used for each {@link PssDeviceLicenceGroup}. Note we just use an array because the number of items in {@link PssDeviceLicenceGroup} is
	 * relatively small.
	 */
	private final int[] licencesUsed = new int[PssDeviceLicenceGroup.values().length];
	/** 
	 * Array of licences which the system is activated for each {@link PssDeviceLicenceGroup}. 
	 */
	private final int[] licenceLimit = new int[PssDeviceLicenceGroup.values().length];
	/** 
	 * Array of the maximum licences that can be used for each {@link PssDeviceLicenceGroup}. "Overbooking" beyond the licence limit is allowed
	 * up to this value.
	 */
	private final int[] hardLimit = new int[PssDeviceLicenceGroup.values().length];
	
	/**
	 * Set of {@link PssDeviceLicenceGroup}s (as a bit mask on the ordinal) that can be assigned to a VDS.
	 */
	private int assignmentAllowedMask = (1 << PssDeviceLicenceGroup.values().length) - 1;

	/** 
	 * The default group represents the highest allocated device limit and is used when a device's {@link PssDeviceLicenceGroup} is not a recorder group.
	 */
	private PssDeviceLicenceGroup defaultGroup;

	/**
	 * Set once initialised. Used to determine if a check for device licence violations should be performed.
	 */
	private boolean checkForViolations;

	private boolean reportedViolation;

	public DeviceLicenceManager(Logic logic) {
		this.logic = logic;
	}

	public synchronized void init() {
		initLimits();
		logic.addServerListener(this);
		checkAllDeviceLicences();
		checkForViolations = true;
		LOG.info("Checking initial device licence status");
		checkForLicenceViolation();
	}
	
	public int getUsed(PssDeviceLicenceGroup g) {
		return licencesUsed[g.ordinal()];
	}
	
	public DeviceLicenceBreachType getBreachType(PssDeviceLicenceGroup g) {
		if (licencesUsed[g.ordinal()] > licenceLimit[g.ordinal()]) {
			return DeviceLicenceBreachType.LOCAL;
		} else if (cvmAssignmentBlocked[g.ordinal()]) {
			return DeviceLicenceBreachType.CENTRAL;
		} else {
			return null;
		}
	}

	/**
	 * This is called when a device is created, modified or goes offline so that the licence allocation can be re-evaluated.
	 */
	@Override 
	public synchronized void deviceUpdated(DeviceController dc) {
		PssDeviceLicenceGroup oldGroup = dc.licenceGroup;
		PssDeviceLicenceGroup newGroup = getRequiredLicence(dc);
		if (newGroup != oldGroup) {
			boolean checkViolation = false;
			if (oldGroup != null) {
				int o = oldGroup.ordinal();
				// Crossing either the licence limit or the hard limit in either direction changes
				// the breach state or the assignment mask, so only those crossings trigger a full
				// violation check.
				if (licencesUsed[o] == hardLimit[o]) {
					checkViolation = true;
				}
				licencesUsed[o]--;
				if (licencesUsed[o] == licenceLimit[o]) {
					checkViolation = true;
				}
			}
			dc.licenceGroup = newGroup;
			if (newGroup != null) {
				int o = newGroup.ordinal();
				if (licencesUsed[o] == licenceLimit[o]) {
					checkViolation = true;
				}
				licencesUsed[o]++;
				if (licencesUsed[o] == hardLimit[o]) {
					checkViolation = true;
				}
			}
			if (checkForViolations && checkViolation) {
				LOG.info("Checking licences post device status update");
				checkForLicenceViolation();
			}
		}
	}

	@Override
	public void licensedFeaturesChanged() {
		LOG.info("Evaluating device licence limits after licence update");
		initLimits();
	}
	
	/**
	 * @param dc
	 * 
	 * @return An {@link AssignDeviceIntent} in which to perform the device assignment. Or null if the assignment cannot be done.
	 */
	public AssignDeviceIntent tryGetLicenceToAssignDevice(DeviceController dc) {
		PssDeviceLicenceGroup g = getLicenceRequiredForAssign(dc);
		if (g == null) {
			return new AssignDeviceIntent(null);
		}
		int o = g.ordinal();

		// If the device does not already hold a licence of this group and assignment is blocked for this group then return null.
		if (cvmAssignmentBlocked[o] && dc.licenceGroup != g) {
			return null;
		}

		synchronized (this) {
			// A device that already holds a licence of this group needs no extra one. For example,
			// with 11 used and a hard limit of 12, a new device is allowed but a 13th is refused.
			if (licencesUsed[o] + (dc.licenceGroup == g ? 0 : 1) > hardLimit[o]) {
				return null;
			}
			// Only the first pending assignment re-evaluates the device, and the returned intent's
			// callback re-evaluates it when the last one finishes. That lets a device that is
			// assigning hold its licence even while it is not visible.
			if (dc.pendingAssignmentCount.getAndIncrement() == 0) {
				deviceUpdated(dc);
			}
			return new AssignDeviceIntent(() -> {
				if (dc.pendingAssignmentCount.decrementAndGet() == 0) {
					deviceUpdated(dc);
				}
			});
		}
	}

	/**
	 * Checks if there are enough licences for a certain {@link AuditDeviceType}, including a specified number.
	 * @param type The {@link AuditDeviceType} to check
	 * @param totalDevicesToBeAdded How many devices will be added to the site
	 * @return true if there are enough licences, false otherwise
	 */
	public boolean haveEnoughLicensesByDeviceType(AuditDeviceType type, int totalDevicesToBeAdded) {
		PssDeviceLicenceGroup licenceGroup = type.getLicenceGroup();
		final int licenceGroupOrdinal = licenceGroup.ordinal();
		// CVM blocking refuses any addition here, even when there is room under the hard limit.
		if (cvmAssignmentBlocked[licenceGroupOrdinal]) {
			return false;
		}
		synchronized (this) {
			return licencesUsed[licenceGroupOrdinal] + totalDevicesToBeAdded <= hardLimit[licenceGroupOrdinal];
		}
	}
	/**
	 * Checks if there are enough licences for a certain {@link AuditDeviceType}, if an additional device of the type is added
	 * @param type The {@link AuditDeviceType} to check
	 * @return true if there are enough licences, false otherwise
	 */
	public boolean canAddDeviceType(AuditDeviceType type) {
		return haveEnoughLicensesByDeviceType(type, 1);
	}

	public int getAllowedSiteAssignmentMask() {
		return assignmentAllowedMask;
	}

	public synchronized void setCvmAllowedAssignmentMask(int deviceTypes) {
		ArrayList<String> blockedGroups = new ArrayList<>();
		ArrayList<String> allowedGroups = new ArrayList<>();
		for (PssDeviceLicenceGroup g : PssDeviceLicenceGroup.values()) {
			// UNKNOWN is never blocked, whatever bits the mask holds.
			if (g == PssDeviceLicenceGroup.UNKNOWN) {
				cvmAssignmentBlocked[g.ordinal()] = false;
			} else {
				// A clear bit at the group's ordinal blocks that group, so a mask of 0 blocks
				// every group except UNKNOWN.
				boolean blocked = (deviceTypes & (1 << g.ordinal())) == 0;
				cvmAssignmentBlocked[g.ordinal()] = blocked;
				if (blocked) {
					blockedGroups.add(g.name());
				} else {
					allowedGroups.add(g.name());
				}
			}
		}
		LOG.info("CVM allowed assignment updated: blocked [%s] allowed [%s]", String.join(",", blockedGroups), String.join(",", allowedGroups));
		checkForLicenceViolation();
	}

	/**
	 * Which {@link PssDeviceLicenceGroup} a device requires when it is visible.
	 */
	private PssDeviceLicenceGroup getRequiredLicence(DeviceController dc) {
		if (!dc.isVisible()) {
			return null;
		}
		if (dc.getRequiresLicence()) {
			return getLicenceRequiredForAssign(dc);
		} else {
			return null;
		}
	}

	/**
	 * Which {@link PssDeviceLicenceGroup} is required before the device is allowed to assign.
	 */
	private PssDeviceLicenceGroup getLicenceRequiredForAssign(DeviceController dc) {
		// Under JUnit no device ever needs a licence.
		if (OsUtil.RUNNING_IN_JUNIT) {
			return null;
		}
		AuditDeviceType adt = dc.getAuditDeviceType();
		if (adt == null) {
			return null;
		} else {
			PssDeviceLicenceGroup g = adt.getLicenceGroup();
			// Non-recorder groups are charged to the default group, which is the recorder group
			// with the highest licence limit, or UNKNOWN if none is licensed.
			if (!g.isRecorderLicenceGroup()) {
				g = defaultGroup;
			}
			return g;
		}
	}

	private synchronized void initLimits() {
		PssDeviceLicenceGroup oldDefaultGroup = defaultGroup;
		Map<PssDeviceLicenceGroup, Integer> licensed = logic.licenceLogic().getDeviceLicences();
		int totalLicensed = 0;
		for (PssDeviceLicenceGroup g : PssDeviceLicenceGroup.values()) {
			Integer n = licensed.get(g);
			licenceLimit[g.ordinal()] = n == null ? 0 : n;
			if (n != null) {
				totalLicensed++;
			}
		}

		defaultGroup = PssDeviceLicenceGroup.UNKNOWN;
		for (PssDeviceLicenceGroup g : PssDeviceLicenceGroup.values()) {
			// The hard limit allows overbooking of 10% or 2, whichever is greater. For example, a
			// limit of 50 gives 55, and a limit of 5 gives 7.
			hardLimit[g.ordinal()] = licenceLimit[g.ordinal()] + Math.max(2, licenceLimit[g.ordinal()] / 10);
			if (g.isRecorderLicenceGroup() && licenceLimit[g.ordinal()] > licenceLimit[defaultGroup.ordinal()]) {
				defaultGroup = g;
			}
		}

		// With no licences at all, fixed trial allowances replace the computed limits.
		if (totalLicensed == 0) {
			licenceLimit[PssDeviceLicenceGroup.VIDEOBADGE.ordinal()] = 2;
			hardLimit[PssDeviceLicenceGroup.VIDEOBADGE.ordinal()] = 3;
			licenceLimit[PssDeviceLicenceGroup.VIDEOTAG.ordinal()] = 2;
			hardLimit[PssDeviceLicenceGroup.VIDEOTAG.ordinal()] = 3;
			licenceLimit[PssDeviceLicenceGroup.VSERIES.ordinal()] = 2;
			hardLimit[PssDeviceLicenceGroup.VSERIES.ordinal()] = 3;
			licenceLimit[PssDeviceLicenceGroup.M500.ordinal()] = 1;
			hardLimit[PssDeviceLicenceGroup.M500.ordinal()] = 1;
		}

		// A change of default group can change the group of every non-recorder device. Violation
		// checks are suppressed while all devices are recounted, then run once afterwards, and the
		// finally block restores the flag even if the recount fails.
		if (checkForViolations && oldDefaultGroup != defaultGroup) {
			checkForViolations = false;
			try {
				checkAllDeviceLicences();
			} finally {
				checkForViolations = true;
			}
		}
		if (checkForViolations) {
			checkForLicenceViolation();
		}
	}

	private void checkAllDeviceLicences() {
		for (DeviceController dc : logic.deviceLogic().getAllDevices()) {
			deviceUpdated(dc);
		}
	}

	private void checkForLicenceViolation() {
		boolean violation = false;
		int assignmentAllowed = 0;
		for (PssDeviceLicenceGroup g : PssDeviceLicenceGroup.values()) {
			if (g == PssDeviceLicenceGroup.UNKNOWN) {
				// UNKNOWN is always allowed and never counts as a violation.
				assignmentAllowed |= 1 << g.ordinal();
			} else {
				if (getBreachType(g) != null) {
					violation = true;
				}
				// Assignment stays allowed until used reaches the hard limit, so a group can sit
				// above its licence limit, and so be in breach, while still accepting devices.
				if (licencesUsed[g.ordinal()] < hardLimit[g.ordinal()] && !cvmAssignmentBlocked[g.ordinal()]) {
					assignmentAllowed |= 1 << g.ordinal();
				}
			}
		}
		// The licence logic is notified only when the violation state changes.
		if (violation != reportedViolation) {
			reportedViolation = violation;
			logic.licenceLogic().setDeviceLicenceViolation(violation);
		}
		if (assignmentAllowedMask != assignmentAllowed) {
			LOG.info("Allowed assignment status changed: %s -> %s", assignmentAllowedMask, assignmentAllowed);
			assignmentAllowedMask = assignmentAllowed;
			for (PssDeviceLicenceGroup group : PssDeviceLicenceGroup.values()) {
				LOG.info("Group %s: used (%s) limit (%s) hard limit (%s) cvm blocked (%s)", group.name(), licencesUsed[group.ordinal()], licenceLimit[group.ordinal()], hardLimit[group.ordinal()], cvmAssignmentBlocked[group.ordinal()]);
			}
			// The mask is pushed to sites only when it changes and VDS logic exists.
			if (logic.vdsLogic() != null) {
				LOG.info("Sending updated assignment mask to sites");
				logic.vdsLogic().getSiteManager().setAllowedSiteAssignmentMask(assignmentAllowedMask);
			}
		}
	}
}
