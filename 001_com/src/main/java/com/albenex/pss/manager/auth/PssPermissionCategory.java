package com.albenex.pss.manager.auth;

import com.albenex.pss.util.StringUtil;

/**
 * The group a PssPermission is listed under. Declaration order is the order of the groups in
 * the permission lists (PssPermission.getDisplayOrder).
 */
public enum PssPermissionCategory {

	/**
	 * New constants go where their group should appear in the lists, since the order of the
	 * constants is the order of the groups.
	 */
	INTERNAL, AGENT_SPECIAL, LOGIN, ACCESSIBILITY, REPORTS, LIVE_STATS, SETTINGS, REMOVED, AUDIT,
	DEVICE, VEHICLE, DEVICE_ASSIGNMENT, DEVICE_MANAGEMENT, DEVICE_STREAMING, VIDEO, INCIDENT_CLIP,
	INCIDENT, EXPORT, FIELD_PERMISSION_GROUPS, ACCOUNT, MOBILE_APP, USER, USER_GROUP,
	NOTIFICATION_RECEIVE, DASHBOARD_NOTIFICATIONS, COMPUTER_ANALYSIS, TVM, ASSET_MANAGEMENT, API;

	/**
	 * The name sent to the web client: the constant's name in camelCase.
	 */
	public String getId() {
		return StringUtil.toCamelCase(name());
	}
}
