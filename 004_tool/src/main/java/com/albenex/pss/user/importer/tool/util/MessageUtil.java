/*
 * Formats an error as the quoted user or group name followed by "has errors:" and the detail.
 */
package com.albenex.pss.user.importer.tool.util;

public class MessageUtil {

    public static String userOrGroupHasErrors(String userOrGroupName, String errorMessage) {
        return "'" + userOrGroupName + "' has errors: " + errorMessage;
    }

}
