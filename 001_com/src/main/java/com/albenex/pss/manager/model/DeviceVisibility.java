package com.albenex.pss.manager.model;

import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.logic.device.DeviceController;

/**
 * Which devices a user sees: the relationships to the assigned operator (OwnedItemVisibility's
 * bits: OWNED, SUPERVISED, ... ALL) for which assigned devices are visible, the same for
 * unassigned devices (ALL or nothing), and whether devices that are elsewhere, forgotten or at
 * another site are visible.
 */
public class DeviceVisibility {

	/**
	 * Every device.
	 */
	public static final DeviceVisibility ALL = new DeviceVisibility(null, OwnedItemVisibility.ALL, OwnedItemVisibility.ALL,
			true, true, true);

	/**
	 * May be null, as in ALL. normalise then leaves only ALL or 0, so getRelationshipToUser is
	 * never given a null user.
	 */
	public final PssLoggedInUser user;
	/**
	 * Bits of OwnedItemVisibility. After normalise the value is ALL, 0, or a mask without
	 * UNRELATED.
	 */
	public final int assignedVisibleRelationships;
	public final int unassignedVisibleRelationships;
	public final boolean elsewhereVisible;
	public final boolean forgottenVisible;
	public final boolean remoteVisible;

	/**
	 * As in OwnedItemVisibility, a mask with UNRELATED becomes ALL, and without a user a mask can
	 * only be ALL or nothing.
	 */
	public DeviceVisibility(PssLoggedInUser user, int assignedVisibleRelationships, int unassignedVisibleRelationships,
			boolean elsewhereVisible, boolean forgottenVisible, boolean remoteVisible) {
		this.user = user;
		this.assignedVisibleRelationships = normalise(user, assignedVisibleRelationships);
		this.unassignedVisibleRelationships = normalise(user, unassignedVisibleRelationships);
		this.elsewhereVisible = elsewhereVisible;
		this.forgottenVisible = forgottenVisible;
		this.remoteVisible = remoteVisible;
	}

	/**
	 * A mask holding UNRELATED becomes ALL even without a user. Otherwise a null user gives 0, so
	 * OWNED with no user shows nothing.
	 */
	private static int normalise(PssLoggedInUser user, int mask) {
		if ((mask & OwnedItemVisibility.UNRELATED) != 0) {
			return OwnedItemVisibility.ALL;
		}
		return user == null ? 0 : mask;
	}

	/**
	 * True when no device at all can be seen.
	 */
	public boolean isEmpty() {
		// Looks only at the masks: with ALL masks and all three flags false, this is still not
		// empty.
		return assignedVisibleRelationships == 0 && unassignedVisibleRelationships == 0;
	}

	public boolean isDeviceVisible(DeviceController device) {
		// The location flags are checked first, so even an ALL mask hides an elsewhere, forgotten
		// or remote device whose flag is off.
		if ((device.isElsewhere() && !elsewhereVisible) || (device.isForgotten() && !forgottenVisible)
				|| (device.isRemote() && !remoteVisible)) {
			return false;
		}
		var operator = device.getAssignedOperator();
		// Assigned and unassigned devices are judged by separate masks.
		int mask = operator == null ? unassignedVisibleRelationships : assignedVisibleRelationships;
		if (mask == OwnedItemVisibility.ALL) {
			return true;
		}
		// An unassigned device is visible only under ALL: with no operator there is no
		// relationship to test.
		if (mask == 0 || operator == null) {
			return false;
		}
		// Reached only with a non-null user, since normalise turns any other mask to 0 when there
		// is none.
		return (OwnedItemVisibility.getRelationshipToUser(user, operator) & mask) != 0;
	}
}
