package com.albenex.pss.licence.model;

import com.albenex.pss.licence.util.EnumUtil;

public class PssDeviceLicenceGroupName {

    /** display name is intended for use in end-user visible UI. */
    public static String getDisplayName(PssDeviceLicenceGroup g) {
        // Every constant is covered here. A null argument throws NullPointerException at the
        // switch rather than reaching the final return.
        switch (g) {
            case VIDEOBADGE:
                return "VB200 / 300 / VB400";
            case VIDEOTAG:
                return "VT50 / VT100";
            case BODYWORN:
                return "BodyWorn";
            case M500:
                return "m500";
            case VSERIES:
                return "VSeries";
            case UNKNOWN:
                return "unknown";
        }

        // The compiler requires a return after the switch, but every enum value returns before
        // this line.
        return "null";
    }

    /** Display name is intended for use in end-user visible UI. Takes strings defined in API parameters (grants and re-allocation). */
    public static String getDisplayName(String licenceGroup) {
        try {
            // Accepts either the serialised name, such as "V700", or the enum name.
            final PssDeviceLicenceGroup g = EnumUtil.valueOfWithSerializedName(PssDeviceLicenceGroup.class, licenceGroup);
            return getDisplayName(g);
        } catch (final IllegalArgumentException e) {
            // just use given name (for forwards compatibility)
            return (licenceGroup != null) ? licenceGroup.toLowerCase() : "null";
        }
    }

}
