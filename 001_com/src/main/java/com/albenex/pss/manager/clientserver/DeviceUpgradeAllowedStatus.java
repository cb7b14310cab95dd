/*
 * Outcomes of checking whether a device upgrade may proceed: allowed, or one incompatibility
 * reason.
 */
package com.albenex.pss.manager.clientserver;

public enum DeviceUpgradeAllowedStatus {
	ALLOWED,
	UPGRADE_INCOMPATIBLE,
	DOWNGRADE_INCOMPATIBLE,
	VB400_INCOMPATIBLE
}
