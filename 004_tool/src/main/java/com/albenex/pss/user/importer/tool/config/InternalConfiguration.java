/*
 * Holds fixed values shared across the tool: the version string, the accepted file formats, the
 * handleMissingData choices, the names that mark each sheet or section type, and the recognised
 * column names. getHandleMissingDataValue turns a raw setting string into one of those choices.
 * logCodeAndExit ends the process after writing a final trace line and shutting the log down.
 * Every member is static, and the private constructor keeps the class from being instantiated.
 */
package com.albenex.pss.user.importer.tool.config;

import com.albenex.pss.user.importer.tool.util.SystemExit;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

import java.util.Map;

public final class InternalConfiguration
{

    /**
     * Private so the class is used only through its static members.
     */
    private InternalConfiguration()
    {

    }

    /**
     * User import tool version.
     */
    public static final String APP_VERSION = "DEVELOPMENT";

    /**
     * Supported formats.
     */
    public static final String CSV_FORMAT = "csv";
    public static final String XLS_FORMAT = "xls";
    public static final String XLSX_FORMAT = "xlsx";

    /**
     * Possible values of the handleMissingData setting.
     */
    public enum HandleMissingData
    {
        DELETE,
        DISABLE,
        /**
         * EMPTY is also the result for absent or unrecognised setting values.
         */
        EMPTY,
    }

    /**
     * Null or empty input gives EMPTY without parsing. Otherwise the text is upper-cased and
     * trimmed before valueOf, so " disable " becomes DISABLE. A string that matches no constant
     * makes valueOf throw IllegalArgumentException, and that is mapped to EMPTY as well. A string
     * of only spaces also ends in EMPTY, because it trims to "", which matches no constant. The
     * method therefore never returns null.
     */
    public static HandleMissingData getHandleMissingDataValue(final String value)
    {
        try
        {
            return StringsUtil.isNullOrEmpty(value)
                ? HandleMissingData.EMPTY
                : HandleMissingData.valueOf(value.toUpperCase().trim());
        }
        catch (final IllegalArgumentException e)
        {
            return HandleMissingData.EMPTY;
        }
    }

    /**
     * Sheet names.
     */
    public static final Map<String, Boolean> SUPPORTED_USER_SECTIONS_SHEET_NAMES =
        Map.of("user", true,
            "users", true,
            "usr", true,
            "usrs", true);

    /**
     * Map.of gives immutable maps, and every value in these maps, including the user one above, is
     * true. They serve as lookups of accepted names, and their keys are all lower-case, so only a
     * lower-cased name matches.
     */
    public static final Map<String, Boolean> SUPPORTED_GROUP_SECTIONS_SHEET_NAMES =
        Map.of("group", true,
            "groups", true);

    /**
     * "rolename" is both an accepted sheet name here and the value of COLUMN_ROLES.
     */
    public static final Map<String, Boolean> SUPPORTED_ROLE_SECTIONS_SHEET_NAMES =
        Map.of("role", true,
            "roles", true,
            "rolename", true);

    public static final Map<String, Boolean> SUPPORTED_RELATIONSHIP_SECTIONS_SHEET_NAMES =
        Map.of("relationship", true,
            "relationships", true);

    /**
     * Singular and plural spellings of both "userwifi" and "wifi" are accepted for the same
     * section.
     */
    public static final Map<String, Boolean> SUPPORTED_USER_WIFI_SECTIONS_SHEET_NAMES =
        Map.of("userwifi", true,
            "userwifis", true,
            "userswifis", true,
            "wifi", true,
            "wifis", true);

    /**
     * Column names.
     */
    public static final String COLUMN_TYPE = "type";
    /**
     * Like the sheet keys, all column names are lower-case with no spaces or separators.
     */
    public static final String COLUMN_USERNAME = "username";
    public static final String COLUMN_GROUPNAME = "groupname";
    public static final String COLUMN_USERORGROUPNAME = "userorgroup";
    public static final String COLUMN_DISPLAY_NAME = "displayname";
    public static final String COLUMN_PASSWORD = "password";
    public static final String COLUMN_ENABLED = "enabled";
    public static final String COLUMN_EMAIL = "email";
    public static final String COLUMN_EMAIL_NOTIFICATIONS = "emailnotifications";
    public static final String COLUMN_MOBILE = "mobile";
    public static final String COLUMN_MOBILE_NOTIFICATIONS = "mobilenotifications";
    public static final String COLUMN_TOUCH_ASSIGN_ID = "touchassignid";
    public static final String COLUMN_AUTHENTICATION_ID = "authenticationid";
    public static final String COLUMN_USER_PROPERTY = "userproperty";
    public static final String COLUMN_ROLES = "rolename";
    public static final String COLUMN_MEMBER_OF = "memberof";
    public static final String COLUMN_AUTO_SHARE = "autoshare";
    public static final String COLUMN_VIDEO_SHARE = "videoshare";
    public static final String COLUMN_INCIDENT_SHARE = "incidentshare";
    public static final String COLUMN_SUPERVISES = "supervises";
    public static final String COLUMN_USERGROUP1 = "userorgroup1";
    public static final String COLUMN_RELATIONSHIP = "relationship";
    public static final String COLUMN_USERGROUP2 = "userorgroup2";
    public static final String COLUMN_SSID = "ssid";
    public static final String COLUMN_SECURITY_TYPE = "securitytype";
    public static final String COLUMN_IDENTITY = "identity";
    public static final String COLUMN_PASSWORD_KEY = "passwordorkey";
    public static final String COLUMN_24HZ_ONLY = "24hzonly";
    public static final String COLUMN_5HZ_ONLY = "5hzonly";
    public static final String COLUMN_USE_STATIC_IP = "usestaticip";
    public static final String COLUMN_IP = "ip";
    public static final String COLUMN_NETWORK_MASK = "networkmask";
    public static final String COLUMN_GATEWAY = "gateway";
    public static final String COLUMN_DNS_SERVER_1 = "dnsserver1";
    public static final String COLUMN_DNS_SERVER_2 = "dnsserver2";
    public static final String COLUMN_SIGNAL_THRESHOLD = "signalthreshold";
    public static final String COLUMN_SIGNAL_PERCENT = "signalpercent";
    public static final String COLUMN_SIGNAL_THRESHOLD_TIME = "signalthresholdtime";
    public static final String COLUMN_HIDDEN_NETWORK = "hiddennetwork";
    public static final String COLUMN_VIDEO_BADGE_VIEW = "unbrandedvideobadgeview";
    public static final String COLUMN_NODE = "node";

    /**
     * Utility function to exit the app with a specified value.
     *
     * @param log the log used to record the exit code.
     * @param statusCode the status code of the exit event.
     */
    public static void logCodeAndExit(final Log log, final int statusCode)
    {
        // The exit code is traced before Log.shutdown so it is recorded while the log is still
        // running. Both calls come before SystemExit.exit, which is the final step.
        log.trace("User Import Tool finished with the code: " + statusCode);
        Log.shutdown();
        SystemExit.exit(statusCode);
    }
}
