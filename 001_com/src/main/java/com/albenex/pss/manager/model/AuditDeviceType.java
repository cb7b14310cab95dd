/*
 * Classifies audited devices into types, each tied to a licence group and a device profile family.
 * fromHwRev derives the type mainly from a hardware revision string by prefix matching, and uses
 * the agent device type only when no revision is given. The upgrade and downgrade helpers convert
 * between the hipss and pss3 revision prefixes, and two predicates group the vehicle and related
 * types.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.licence.model.PssDeviceLicenceGroup;
import com.albenex.pss.manager.webserver.api.external_agent.dto.AgentDeviceType;

public enum AuditDeviceType {
	UNKNOWN(PssDeviceLicenceGroup.UNKNOWN, DeviceProfileFamily.GENERIC),
	OTHER(PssDeviceLicenceGroup.UNKNOWN, DeviceProfileFamily.GENERIC),
	VB_100_200(PssDeviceLicenceGroup.VIDEOBADGE, DeviceProfileFamily.VB),
	VB_300(PssDeviceLicenceGroup.VIDEOBADGE, DeviceProfileFamily.VB),

	VT_50(PssDeviceLicenceGroup.VIDEOTAG, DeviceProfileFamily.VT),
	VT_100(PssDeviceLicenceGroup.VIDEOTAG, DeviceProfileFamily.VT),

	BW500(PssDeviceLicenceGroup.BODYWORN, DeviceProfileFamily.BW),
	BW510(PssDeviceLicenceGroup.BODYWORN, DeviceProfileFamily.BW),
	BW520(PssDeviceLicenceGroup.BODYWORN, DeviceProfileFamily.BW),
	BW5xx(PssDeviceLicenceGroup.BODYWORN, DeviceProfileFamily.BW),

	BW600(PssDeviceLicenceGroup.BODYWORN, DeviceProfileFamily.BW),
	BW6xx(PssDeviceLicenceGroup.BODYWORN, DeviceProfileFamily.BW),

	VB_350(PssDeviceLicenceGroup.VIDEOBADGE, DeviceProfileFamily.VB),
	SOURCE(PssDeviceLicenceGroup.UNKNOWN, DeviceProfileFamily.GENERIC), // no corresponding licence
	VB_400(PssDeviceLicenceGroup.VIDEOBADGE, DeviceProfileFamily.VB_400),
	VB_400N(PssDeviceLicenceGroup.VIDEOBADGE, DeviceProfileFamily.VB_400),

	M500(PssDeviceLicenceGroup.M500, DeviceProfileFamily.M500),

	V700(PssDeviceLicenceGroup.VSERIES, DeviceProfileFamily.V700),
	V500(PssDeviceLicenceGroup.VSERIES, DeviceProfileFamily.V500),
	V200(PssDeviceLicenceGroup.VSERIES, DeviceProfileFamily.V200),
	M500E(PssDeviceLicenceGroup.M500, DeviceProfileFamily.M500E),
	SVX(PssDeviceLicenceGroup.VSERIES, DeviceProfileFamily.SVX);

	private final PssDeviceLicenceGroup licenceGroup;
	private final DeviceProfileFamily deviceFamily;

	/**
	 * The licence group is checked only by an assert, which runs only with assertions enabled, and
	 * the device family is not checked at all.
	 */
	private AuditDeviceType(final PssDeviceLicenceGroup licenceGroup, final DeviceProfileFamily deviceFamily) {
		assert licenceGroup != null;
		this.licenceGroup = licenceGroup;
		this.deviceFamily = deviceFamily;
	}

	public PssDeviceLicenceGroup getLicenceGroup() {
		return licenceGroup;
	}

	public DeviceProfileFamily getDeviceFamily() {
		return deviceFamily;
	}

	/**
	 * Prefixes are tested most general first, then narrowed; a non-null revision that matches no
	 * branch returns UNKNOWN.
	 */
	public static AuditDeviceType fromHwRev(String hwRev, AgentDeviceType adtIfKnown) {
		if (hwRev != null) {
			// Revisions A to D map to VB_100_200, and every other pss2 string, whether pss2t,
			// pss2u, pss2r or anything else, maps to VB_300.
			if (hwRev.startsWith("pss2")) {
				if (hwRev.startsWith("pss2_revD") ||
						hwRev.startsWith("pss2_revC") ||
						hwRev.startsWith("pss2_revB") ||
						hwRev.startsWith("pss2_revA")) {
					return VB_100_200;
				} else if (	hwRev.startsWith("pss2t") ||
						hwRev.startsWith("pss2u") ||
						hwRev.startsWith("pss2r")) {

					return VB_300; // FIXME: refine this!
				} else {
					return VB_300; // FIXME: refine this!
				}
			} else if (hwRev.startsWith("pss3")) {
				// pss3L_ does not start with pss3_, since its fifth character is L, so pss3L_
				// strings reach the VT_100 branch; any other pss3 prefix falls back to VT_50.
				if (hwRev.startsWith("pss3_")) {
					return VT_50;
				} else if (hwRev.startsWith("pss3L_")) {
					return VT_100;
				} else {
					return VT_50;
				}
			} else if (hwRev.startsWith("DB-")) {
				// Exact models are tested before the family fallback, so DB-BW510 gives BW510
				// while DB-BW530 gives BW5xx; a DB- string outside BW5 and BW6 leaves the chain
				// and returns UNKNOWN.
				if (hwRev.startsWith("DB-BW5")) {
					if (hwRev.startsWith("DB-BW500")) {
						return BW500;
					}  else if (hwRev.startsWith("DB-BW510")) {
						return BW510;
					}  else if (hwRev.startsWith("DB-BW520")) {
						return BW520;
					} else {
						return BW5xx;
					}
				} else if (hwRev.startsWith("DB-BW6")) {
					if (hwRev.startsWith("DB-BW600")) {
						return BW600;
					} else {
						return BW6xx;
					}
				}
			} else if (hwRev.startsWith("E060")) {
				return VB_350;
			} else if (hwRev.startsWith("E061") ||
					hwRev.startsWith("E070")) {
				// Any lowercase n anywhere in the string picks the N variant, so E061 followed by
				// n at any point gives VB_400N.
				return hwRev.contains("n") ? VB_400N : VB_400;
			} else if (hwRev.startsWith("E081")) {
				return V500;
			} else if (hwRev.startsWith("E084")) {
				return V200;
			} else if (hwRev.startsWith("WG-FourK360")) {
				return M500;
			} else if (hwRev.startsWith("WG-VG700")) {
				return V700;
			} else if (hwRev.startsWith("WG-M200")) {
				return M500E;
			} else if (hwRev.startsWith("WG-MJAY")) {
				return SVX;
			}

		} else if (adtIfKnown != null) {
			switch (adtIfKnown) { // FIXME: make this configurable
				case m500: return M500;
				case m500e: return M500E;
				case v700: return V700;
				case svx: return SVX;
				case directory:
				case pinnacle:
				case reveal:
				case taser:
				case eh05:
				case vt100:
					return OTHER;
				// Agent types not listed above leave the switch and return UNKNOWN.
				default:
					break;
			}
		}
		return UNKNOWN;
	}

	/**
	 * Swaps the five-character hipss prefix for pss3 and keeps the rest, so hipss_revA becomes
	 * pss3_revA, which fromHwRev then reads as VT_50; null and other strings come back unchanged.
	 */
	public static String upgradeHwRev(String hwrev) {
		if (hwrev != null && hwrev.startsWith("hipss")) {
			hwrev = "pss3" + hwrev.substring(5);
		}
		return hwrev;
	}

	/**
	 * Inverse of upgradeHwRev: the four-character pss3 prefix becomes hipss, and everything else
	 * is returned as is.
	 */
	private static String downgradeHwRev(String hwrev) {
		if (hwrev != null && hwrev.startsWith("pss3")) {
			hwrev = "hipss" + hwrev.substring(4);
		}
		return hwrev;
	}

	/**
	 * Builds a new array and leaves the input untouched; a null array gives null, and null
	 * elements stay null.
	 */
	public static String[] downgradeHwRevs(String[] hwrevs) {
		String[] result = null;
		if (hwrevs != null) {
			result = new String[hwrevs.length];
			for (int i = 0; i < result.length; i++) {
				result[i] = AuditDeviceType.downgradeHwRev(hwrevs[i]);
			}
		}
		return result;
	}

	/**
	 * Only the two M500 types count as vehicles.
	 */
	public boolean isVehicle() {
		return this == AuditDeviceType.M500 || this == AuditDeviceType.M500E;
	}

	/**
	 * Covers V700 and SVX plus both vehicle types; V500 and V200 are not included.
	 */
	public boolean isWatchguard() {
		return (this == AuditDeviceType.V700 || this == AuditDeviceType.SVX || isVehicle());
	}
}
