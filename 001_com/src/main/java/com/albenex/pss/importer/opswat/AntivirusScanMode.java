/*
 * Lists the three antivirus scan modes the importer can be set to.
 */
package com.albenex.pss.importer.opswat;

public enum AntivirusScanMode {
	SCAN_SMALL_FAIL_LARGE,
	SCAN_SMALL_PASS_LARGE,
	SCAN_NONE
}
