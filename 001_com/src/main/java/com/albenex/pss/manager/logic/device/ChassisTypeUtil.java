package com.albenex.pss.manager.logic.device;

/**
 * Maps internal chassis type ids to display names.
 */
public class ChassisTypeUtil {

    /**
     * Converts a chassisType into something more user friendly i.e. makes a chassisType of
     * video_badge_2_c into Switch
     *
     * @param chassisType the chassisType of the device
     *
     * @return the user friendly chassisType
     */
    public static String getUserReadableChassisType(String chassisType) {

        // A null chassisType throws a NullPointerException. Unrecognised types are returned
        // unchanged.
        if (chassisType.equals("video_badge_1")) {
            return "Slide";
        } else if (chassisType.equals("video_badge_2_ol")) {
            return "Switch OL";
        } else if (chassisType.equals("video_badge_2_c")) {
            return "Switch";
        } else {
            return chassisType;
        }
    }

}
