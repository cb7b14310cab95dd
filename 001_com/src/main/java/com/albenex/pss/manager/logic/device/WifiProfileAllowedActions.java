/*
 * Works out which WiFi profile actions a user may take. The view permission is read once in the
 * constructor, while import and export also require it but are checked on every call. asString
 * encodes the allowed actions, for example "ie" when both hold and "" when neither does.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.logic.UserPermissionProvider;

public class WifiProfileAllowedActions {
	UserPermissionProvider visit;
	boolean visible;
	
	public WifiProfileAllowedActions(UserPermissionProvider visit) {
		this.visit = visit;
		this.visible = hasPerm(PssPermission.WIFI_PROFILES_VIEW);
	}
	
	private boolean hasPerm(PssPermission p) {
		return PssPermissions.has(visit, p);
	}

	public boolean canImport() {
		return visible & hasPerm(PssPermission.WIFI_PROFILE_IMPORT);
	}

	public boolean canExport() {
		return visible & hasPerm(PssPermission.WIFI_PROFILE_EXPORT);
	}

	public String asString() {
		StringBuffer sb = new StringBuffer(14);
		if (canImport()) { sb.append("i"); }
		if (canExport()) { sb.append("e"); }
		return sb.toString();
	}
}
