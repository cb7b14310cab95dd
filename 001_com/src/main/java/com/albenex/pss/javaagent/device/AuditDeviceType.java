/*
 * Classifies a device into an audit type, each tied to a DeviceProfileFamily, mainly from prefix
 * tests on its hardware revision string. When the revision is null the agent-reported device type
 * is used instead, and anything unmatched ends as UNKNOWN. A helper rewrites older "hipss"
 * revisions to the "pss3" form so they can match the pss3 tests here.
 */
package com.albenex.pss.javaagent.device;

import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.webserver.api.external_agent.dto.AgentDeviceType;

public enum AuditDeviceType {
    
    UNKNOWN (DeviceProfileFamily.GENERIC),
    OTHER (DeviceProfileFamily.GENERIC),
    VB_100_200 (DeviceProfileFamily.VB),    // rev A/B/C/D
    VB_300 (DeviceProfileFamily.VB),
    VT_50 (DeviceProfileFamily.VT),
    VT_100 (DeviceProfileFamily.VT),
    BW500 (DeviceProfileFamily.BW),
    BW510 (DeviceProfileFamily.BW),
    BW520 (DeviceProfileFamily.BW),
    BW5xx (DeviceProfileFamily.BW),
    BW600 (DeviceProfileFamily.BW),
    BW6xx (DeviceProfileFamily.BW),
    VB_350 (DeviceProfileFamily.VB),
    SOURCE (DeviceProfileFamily.GENERIC),
    VB_400 (DeviceProfileFamily.VB_400),
    VB_400N (DeviceProfileFamily.VB_400),
    M500 (DeviceProfileFamily.M500),
    V700 (DeviceProfileFamily.V700),
    V500 (DeviceProfileFamily.V500),
    V200 (DeviceProfileFamily.V200),
    M500E (DeviceProfileFamily.M500E),
    SVX (DeviceProfileFamily.SVX);
    
    /**
     * Fixed per constant by the constructor; several constants share one family, e.g. VB_400 and
     * VB_400N both map to VB_400.
     */
    private DeviceProfileFamily deviceFamily;
    
    private AuditDeviceType(DeviceProfileFamily deviceFamily) {
        this.deviceFamily = deviceFamily;
    }
    
    public DeviceProfileFamily getDeviceFamily() {
        return deviceFamily;
    }
    
    public static AuditDeviceType fromHwRev(String hwRev, AgentDeviceType adtIfKnown) {
        // A non-null revision decides alone; adtIfKnown is only consulted when the revision is
        // null.
        if (hwRev != null) {
            if (hwRev.startsWith("pss2")) {
                // Revisions A to D give VB_100_200; every other pss2 revision, e.g. "pss2_revE" or
                // one starting "pss2t", gives VB_300.
                if (!hwRev.startsWith("pss2_revD") && !hwRev.startsWith("pss2_revC") && !hwRev.startsWith("pss2_revB") && !hwRev.startsWith("pss2_revA")) {
                    if (hwRev.startsWith("pss2t") || hwRev.startsWith("pss2u") || hwRev.startsWith("pss2r")) {
                        return VB_300;
                    }
                    return VB_300;
                } else {
                    return VB_100_200;
                }
            }
            if (hwRev.startsWith("pss3")) {
                // "pss3L_x" fails the "pss3_" test because its fifth character is L, so it reaches
                // the VT_100 branch.
                if (hwRev.startsWith("pss3_")) {
                    return VT_50;
                } else if (hwRev.startsWith("pss3L_")) {
                    return VT_100;
                }
                return VT_50;   // any other pss3 revision
            }
            // A "DB-" revision that starts with neither BW5 nor BW6 skips the else branch and ends
            // as UNKNOWN.
            if (hwRev.startsWith("DB-")) {
                if (hwRev.startsWith("DB-BW5")) {
                    if (hwRev.startsWith("DB-BW500")) {
                        return BW500;
                    } else if (hwRev.startsWith("DB-BW510")) {
                        return BW510;
                    } else if (hwRev.startsWith("DB-BW520")) {
                        return BW520;
                    } else {
                        return BW5xx;
                    }
                }
                if (hwRev.startsWith("DB-BW6")) {
                    if (hwRev.startsWith("DB-BW600")) {
                        return BW600;
                    }
                    return BW6xx;
                }
            } else {
                if (hwRev.startsWith("E060")) {
                    return VB_350;
                } else if (hwRev.startsWith("E061")) {
                    // contains("n") searches the whole string, not just a suffix, so "E061n1"
                    // gives VB_400N and "E061a" gives VB_400.
                    return hwRev.contains("n") ? VB_400N : VB_400;
                } else if (hwRev.startsWith("WG-FourK360")) {
                    return M500;
                } else if (hwRev.startsWith("E081")) {
                    return V500;
                } else if (hwRev.startsWith("E084")) {
                    return V200;
                } else if (hwRev.startsWith("WG-M200")) {
                    return M500E;
                } else if (hwRev.startsWith("E070")) {
                    return hwRev.contains("n") ? VB_400N : VB_400;
                } else if (hwRev.startsWith("WG-VG700")) {
                    return V700;
                } else if (hwRev.startsWith("WG-MJAY")) {
                    return SVX;
                }
            }
        } else if (adtIfKnown != null) {
            // Only the listed agent types are mapped; any other value breaks out to UNKNOWN.
            switch (adtIfKnown) {
            case m500:
                return M500;
            case m500e:
                return M500E;
            case v700:
                return V700;
            case svx:
                return SVX;
            case directory:
            case pinnacle:
            case reveal:
            case taser:
            case eh05:
            case vt100:
                return OTHER;
            default: break;
            }
        }
        
        return UNKNOWN;
    }
    
    /**
     * Converts an older "hipss" hwrev to the "pss3" form
     * @return actual hwrev, or same hwrev if already correct
     */
    public static String upgradeHwRev(String hwrev) {
        // substring(5) drops the five letters of "hipss", so "hipss_revB" becomes "pss3_revB";
        // null and other revisions pass through unchanged.
        if (hwrev != null && hwrev.startsWith("hipss")) {
            hwrev = "pss3" + hwrev.substring(5);
        }
        return hwrev;
    }
}
