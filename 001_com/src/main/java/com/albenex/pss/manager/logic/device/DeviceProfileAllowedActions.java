/*
 * Works out which device profile actions a user may take by checking permissions through the given
 * provider, and encodes them as a short flag string.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.model.DeviceProfileFamily;

public class DeviceProfileAllowedActions {

	UserPermissionProvider visit;
	boolean visible;
	DeviceProfileFamily family;

	public DeviceProfileAllowedActions(UserPermissionProvider visit, DeviceProfileFamily family) {
		this.visit = visit;
		// The view permission is checked once here. Import and export also require it, while RATF
		// configuration does not.
		this.visible = hasPerm(PssPermission.DEVICE_PROFILES_VIEW);
		this.family = family;
	}

	private boolean hasPerm(PssPermission perm) {
		return PssPermissions.has(visit, perm);
	}

	public boolean canImport() {
		return visible & hasPerm(PssPermission.DEVICE_PROFILE_IMPORT);
	}

	public boolean canExport() {
		return visible & hasPerm(PssPermission.DEVICE_PROFILE_EXPORT);
	}

	public boolean canConfigureRATF() {
		return hasPerm(PssPermission.EDIT_RATF_SETTINGS);
	}

	/**
	 * Letters come in the fixed order i, e, c. For example, import and RATF allowed but not export
	 * gives "ic", and no permission gives an empty string.
	 */
	public String asString() {
		StringBuffer sb = new StringBuffer(14);
		if (canImport()) {
			sb.append("i");
		}
		if (canExport()) {
			sb.append("e");
		}
		if (canConfigureRATF()) {
			sb.append("c");
		}
		return sb.toString();
	}
}
