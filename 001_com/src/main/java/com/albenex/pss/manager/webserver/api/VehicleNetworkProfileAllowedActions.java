/*
 * Works out a user's import, export and edit rights for vehicle network profiles, and asString
 * encodes them as i, e and E. Each right also needs view permission, which is checked once in the
 * constructor. The non-short-circuit & still calls hasPerm when the user cannot view. Example:
 * view plus edit gives "E".
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.logic.UserPermissionProvider;

public class VehicleNetworkProfileAllowedActions {
	UserPermissionProvider visit;
	boolean visible;
	
	public VehicleNetworkProfileAllowedActions(UserPermissionProvider visit) {
		this.visit = visit;
		this.visible = hasPerm(PssPermission.VEHICLE_NETWORK_PROFILES_VIEW);
	}

	private boolean hasPerm(PssPermission perm) {
		return PssPermissions.has(visit, perm);
	}
	
	public boolean canImport() {
		return visible & hasPerm(PssPermission.VEHICLE_NETWORK_PROFILE_IMPORT);
	}
	
	public boolean canExport() {
		return visible & hasPerm(PssPermission.VEHICLE_NETWORK_PROFILE_EXPORT);
	}

	public boolean canEdit() {
		return visible & hasPerm(PssPermission.VEHICLE_NETWORK_PROFILES_EDIT);
	}

	public String asString() {
		StringBuffer sb = new StringBuffer(14);
		if (canImport())
			sb.append("i");
		if (canExport())
			sb.append("e");
		if (canEdit())
			sb.append("E");
		return sb.toString();
	}
}
