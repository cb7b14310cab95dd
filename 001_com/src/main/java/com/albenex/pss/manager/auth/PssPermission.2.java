package com.albenex.pss.manager.auth;

import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.codec.digest.DigestUtils;

public enum PssPermission {
    ;
    public static HashMap<PssPermission, PssPermission> PERMISSION_FOR_ADMIN_GRANT;
    private static HashSet<PssPermission> NON_RECORDER_ADMIN_PERMISSIONS;
    public static String PERMISSIONS_HASH;
    public static final Comparator<PssPermission> COMPARE_NAME;
    public final int dbOrdinal;
    private final PssPermissionCategory category;
    private final PssPermissionAction action;
    private final PssPermissionRelationship relationship;
    private static final HashMap<Integer, PssPermission> DB_ORDINAL_TO_PERMISSION;
    /**
     * Created in its field initializer, so it already exists when the static block below runs.
     * Java runs static initializers in textual order.
     */
    public static LinkedHashMap<PssPermission, Predicate<Set<PssPermission>>> AUTO_GRANT_PERMISSIONS = new LinkedHashMap<>();

    static {
        // The ADD, DELETE and REDACT clip permissions below are each paired with the EDIT
        // permission of the same scope: OWNED, SHARED, SUPERVISED or ALL.
        splitFrom(XXX_INCIDENT_ADD_CLIPS_OWNED, XXX_INCIDENT_EDIT_CLIPS_OWNED);
        splitFrom(XXX_INCIDENT_ADD_CLIPS_SHARED, XXX_INCIDENT_EDIT_CLIPS_SHARED);
        splitFrom(XXX_INCIDENT_ADD_CLIPS_SUPERVISED, XXX_INCIDENT_EDIT_CLIPS_SUPERVISED);
        splitFrom(XXX_INCIDENT_ADD_CLIPS_ALL, XXX_INCIDENT_EDIT_CLIPS_ALL);

        splitFrom(XXX_INCIDENT_DELETE_CLIPS_OWNED, XXX_INCIDENT_EDIT_CLIPS_OWNED);
        splitFrom(XXX_INCIDENT_DELETE_CLIPS_SHARED, XXX_INCIDENT_EDIT_CLIPS_SHARED);
        splitFrom(XXX_INCIDENT_DELETE_CLIPS_SUPERVISED, XXX_INCIDENT_EDIT_CLIPS_SUPERVISED);
        splitFrom(XXX_INCIDENT_DELETE_CLIPS_ALL, XXX_INCIDENT_EDIT_CLIPS_ALL);

        splitFrom(XXX_INCIDENT_REDACT_CLIPS_OWNED, XXX_INCIDENT_EDIT_CLIPS_OWNED);
        splitFrom(XXX_INCIDENT_REDACT_CLIPS_SHARED, XXX_INCIDENT_EDIT_CLIPS_SHARED);
        splitFrom(XXX_INCIDENT_REDACT_CLIPS_SUPERVISED, XXX_INCIDENT_EDIT_CLIPS_SUPERVISED);
        splitFrom(XXX_INCIDENT_REDACT_CLIPS_ALL, XXX_INCIDENT_EDIT_CLIPS_ALL);

        splitFrom(INCIDENT_CREATE_FROM_EVIDENCE, XXX_INCIDENT_CREATE);
        splitFrom(INCIDENT_CREATE_EMPTY, XXX_INCIDENT_CREATE);

        // INCIDENT_USE_VIDEO_AS_EVIDENCE is the first argument here and the second argument of the
        // next line, so the next line refers to a permission named just above it.
        addIfAny(INCIDENT_USE_VIDEO_AS_EVIDENCE,
                 VIDEO_ADD_TO_INCIDENT_ALL, VIDEO_ADD_TO_INCIDENT_OWNED, VIDEO_ADD_TO_INCIDENT_SUPERVISED, VIDEO_ADD_TO_INCIDENT_SHARED);
        splitFrom(INCIDENT_USE_RECORDING_AS_EVIDENCE, INCIDENT_USE_VIDEO_AS_EVIDENCE);

        // The per-clip NEW/EXISTING/CLONED permissions map to the OWNED-scope clip permission of
        // the matching kind: bounds, notes and bookmarks to EDIT, redact to REDACT, delete to
        // DELETE.
        splitFrom(INCIDENTCLIP_EDIT_BOUNDS_NEW, XXX_INCIDENT_EDIT_CLIPS_OWNED);
        splitFrom(INCIDENTCLIP_EDIT_BOUNDS_EXISTING, XXX_INCIDENT_EDIT_CLIPS_OWNED);
        splitFrom(INCIDENTCLIP_EDIT_BOUNDS_CLONED, XXX_INCIDENT_EDIT_CLIPS_OWNED);
        splitFrom(INCIDENTCLIP_REDACT_NEW, XXX_INCIDENT_REDACT_CLIPS_OWNED);
        splitFrom(INCIDENTCLIP_REDACT_EXISTING, XXX_INCIDENT_REDACT_CLIPS_OWNED);
        splitFrom(INCIDENTCLIP_REDACT_CLONED, XXX_INCIDENT_REDACT_CLIPS_OWNED);
        splitFrom(INCIDENTCLIP_DELETE_EXISTING, XXX_INCIDENT_DELETE_CLIPS_OWNED);
        splitFrom(INCIDENTCLIP_DELETE_CLONED, XXX_INCIDENT_DELETE_CLIPS_OWNED);
        splitFrom(INCIDENTCLIP_EDIT_NOTES_NEW, XXX_INCIDENT_EDIT_CLIPS_OWNED);
        splitFrom(INCIDENTCLIP_EDIT_NOTES_EXISTING, XXX_INCIDENT_EDIT_CLIPS_OWNED);
        splitFrom(INCIDENTCLIP_EDIT_NOTES_CLONED, XXX_INCIDENT_EDIT_CLIPS_OWNED);
        splitFrom(INCIDENTCLIP_EDIT_BOOKMARKS_NEW, XXX_INCIDENT_EDIT_CLIPS_OWNED);
        splitFrom(INCIDENTCLIP_EDIT_BOOKMARKS_EXISTING, XXX_INCIDENT_EDIT_CLIPS_OWNED);
        splitFrom(INCIDENTCLIP_EDIT_BOOKMARKS_CLONED, XXX_INCIDENT_EDIT_CLIPS_OWNED);

        // addIfAll lists two permissions here, one for creating from evidence and one for incident
        // access of the same scope as the CLONE permission.
        addIfAll(INCIDENT_CLONE_OWNED, INCIDENT_CREATE_FROM_EVIDENCE, INCIDENT_ACCESS_OWNED);
        addIfAll(INCIDENT_CLONE_SHARED, INCIDENT_CREATE_FROM_EVIDENCE, INCIDENT_ACCESS_SHARED);
        addIfAll(INCIDENT_CLONE_SUPERVISED, INCIDENT_CREATE_FROM_EVIDENCE, INCIDENT_ACCESS_SUPERVISED);
        addIfAll(INCIDENT_CLONE_ALL, INCIDENT_CREATE_FROM_EVIDENCE, INCIDENT_ACCESS_ALL);
        splitFrom(INCIDENT_ADD_CLIPS, XXX_INCIDENT_ADD_CLIPS_OWNED);

        splitFrom(RECORDER_TOUCH_ASSIGN_MULTI, RECORDER_TOUCH_ASSIGN);
        splitFrom(VIDEO_LIST_OWNED, VIDEO_ACCESS_OWNED);
        splitFrom(VIDEO_LIST_SHARED, VIDEO_ACCESS_SHARED);
        splitFrom(VIDEO_LIST_SUPERVISED, VIDEO_ACCESS_SUPERVISED);
        splitFrom(INCIDENT_LIST_OWNED, INCIDENT_ACCESS_OWNED);
        splitFrom(INCIDENT_LIST_SHARED, INCIDENT_ACCESS_SHARED);
        splitFrom(INCIDENT_LIST_SUPERVISED, INCIDENT_ACCESS_SUPERVISED);
        // The same eight PLAY permissions are listed again for VIDEO_TAKE_SCREENSHOT further down;
        // keep the two lists in step when a PLAY scope is added.
        addIfAny(VIDEO_CONTROL_QUALITY,
                 VIDEO_PLAY_ALL, VIDEO_PLAY_OWNED, VIDEO_PLAY_SHARED, VIDEO_PLAY_SUPERVISED,
                 INCIDENT_PLAY_CLIPS_ALL, INCIDENT_PLAY_CLIPS_OWNED, INCIDENT_PLAY_CLIPS_SHARED, INCIDENT_PLAY_CLIPS_SUPERVISED);

        splitFrom(SCHEDULED_REPORTS_MANAGE, REPORTS_MANAGE);
        splitFrom(SCHEDULED_REPORTS_VIEW, REPORTS_MANAGE);
        splitFrom(REPORTS_VIEW, REPORTS_MANAGE);

        splitFrom(DOCK_CONTROLLERS_BULK_EDIT, RECORDER_BULK_EDIT);

        splitFrom(USER_VIEW_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_VIEW_ALL, SETTINGS_MANAGE);
        splitFrom(USER_CHANGE_TOUCH_ASSIGN_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_CHANGE_TOUCH_ASSIGN_ALL, SETTINGS_MANAGE);
        splitFrom(USER_ENABLE_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_ENABLE_ALL, SETTINGS_MANAGE);
        splitFrom(USER_DISABLE_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_DISABLE_ALL, SETTINGS_MANAGE);
        splitFrom(USER_EDIT_DISPLAY_NAME_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_EDIT_DISPLAY_NAME_ALL, SETTINGS_MANAGE);
        splitFrom(USER_ENFORCE_PASSWORD_CHANGE_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_ENFORCE_PASSWORD_CHANGE_ALL, SETTINGS_MANAGE);
        splitFrom(USER_UNENFORCE_PASSWORD_CHANGE_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_UNENFORCE_PASSWORD_CHANGE_ALL, SETTINGS_MANAGE);
        splitFrom(USER_ADD_NETWORK_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_ADD_NETWORK_ALL, SETTINGS_MANAGE);
        splitFrom(USER_EDIT_NETWORK_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_EDIT_NETWORK_ALL, SETTINGS_MANAGE);
        splitFrom(USER_REMOVE_NETWORK_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_REMOVE_NETWORK_ALL, SETTINGS_MANAGE);
        splitFrom(USER_CHANGE_PASSWORD_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_CHANGE_PASSWORD_ALL, SETTINGS_MANAGE);
        splitFrom(USER_EDIT_SHARING_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_EDIT_SHARING_ALL, SETTINGS_MANAGE);
        splitFrom(USER_EDIT_ROLES_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_EDIT_ROLES_ALL, SETTINGS_MANAGE);
        splitFrom(USER_CREATE, SETTINGS_MANAGE);

        // RECORDER_VIEW_SUPERVISED appears here as a source and on the split line below with
        // RECORDER_VIEW_LIVE_ALL, so these two permissions refer to each other.
        addIfAny(RECORDER_VIEW_LIVE_ALL, RECORDER_VIEW_ALL_ASSIGNED, RECORDER_VIEW_SUPERVISED);
        splitFrom(RECORDER_VIEW_ON_DASHBOARD_OWN, RECORDER_VIEW_OWN);
        splitFrom(RECORDER_VIEW_LIVE_OWNED, RECORDER_VIEW_LIVE_ALL);
        splitFrom(RECORDER_VIEW_SUPERVISED, RECORDER_VIEW_LIVE_ALL);

        addIfAny(VIDEO_SEARCH, VIDEO_ACCESS_OWNED, VIDEO_ACCESS_SHARED, VIDEO_ACCESS_SUPERVISED, VIDEO_ACCESS_ALL);
        addIfAny(INCIDENT_SEARCH, INCIDENT_ACCESS_OWNED, INCIDENT_ACCESS_SHARED, INCIDENT_ACCESS_SUPERVISED, INCIDENT_ACCESS_ALL);

        splitFrom(XXX_IVR_SWITCH_VIEW, XXX_IVR_INCAR);
        splitFrom(XXX_IVR_FULL_SCREEN, XXX_IVR_INCAR);
        splitFrom(XXX_IVR_MANUAL_RECORD, XXX_IVR_INCAR);

        splitFrom(USER_EDIT_EMAIL_ALL, SETTINGS_MANAGE);
        splitFrom(USER_EDIT_EMAIL_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(NOTIFICATION_RECEIVE_LOGIN_ANY, SETTINGS_MANAGE);
        splitFrom(NOTIFICATION_RECEIVE_STREAM_ME, SETTINGS_MANAGE);
        splitFrom(NOTIFICATION_RECEIVE_STREAM_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_EDIT_EXTERNAL_APP_CONFIG_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_EDIT_EXTERNAL_APP_CONFIG_ALL, SETTINGS_MANAGE);
        splitFrom(USER_EDIT_2FA_ANY, SETTINGS_MANAGE);
        splitFrom(USER_EDIT_2FA_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_TEST_EMAIL_NOTIFICATION_ALL, SETTINGS_MANAGE);
        splitFrom(USER_TEST_EMAIL_NOTIFICATION_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_TEST_MOBILE_NOTIFICATION_ALL, SETTINGS_MANAGE);
        splitFrom(USER_TEST_MOBILE_NOTIFICATION_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_EDIT_MOBILE_ALL, SETTINGS_MANAGE);
        splitFrom(USER_EDIT_MOBILE_SUPERVISED, SETTINGS_MANAGE);

        splitFrom(RECORDER_CONFIGURE_WITH_QR_CODE, RECORDER_RESET);
        splitFrom(ROLES_VIEW, SETTINGS_MANAGE);
        splitFrom(ROLES_EDIT, SETTINGS_MANAGE);

        splitFrom(LOGIN_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(LOGIN_SETTINGS_EDIT, SETTINGS_MANAGE);
        splitFrom(VIDEO_LIST_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(VIDEO_LIST_SETTINGS_EDIT, SETTINGS_MANAGE);
        splitFrom(MESSAGES_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(MESSAGES_SETTINGS_EDIT, SETTINGS_MANAGE);
        splitFrom(THEME_RESOURCES_VIEW, SETTINGS_MANAGE);
        splitFrom(THEME_RESOURCES_EDIT, SETTINGS_MANAGE);
        splitFrom(XXX_PLAYER_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(XXX_PLAYER_SETTINGS_EDIT, SETTINGS_MANAGE);
        splitFrom(LANGUAGE_VIEW, SETTINGS_MANAGE);
        splitFrom(LANGUAGE_EDIT, SETTINGS_MANAGE);
        splitFrom(MAPS_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(MAPS_SETTINGS_EDIT, SETTINGS_MANAGE);

        splitFrom(DEVICE_IMAGES_VIEW, DEVICE_IMAGES_EDIT);
        splitFrom(DOCK_CONTROLLER_IMAGES_VIEW, DEVICE_IMAGES_EDIT);
        splitFrom(DOCK_CONTROLLER_IMAGES_EDIT, DEVICE_IMAGES_EDIT);
        splitFrom(EDGE_CONTROLLER_IMAGES_VIEW, DEVICE_IMAGES_EDIT);
        splitFrom(EDGE_CONTROLLER_IMAGES_EDIT, DEVICE_IMAGES_EDIT);
        splitFrom(DEVICE_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(DEVICE_SETTINGS_EDIT, SETTINGS_MANAGE);
        splitFrom(DEVICE_PROFILES_VIEW, SETTINGS_MANAGE);
        splitFrom(DEVICE_PROFILES_EDIT, SETTINGS_MANAGE);

        splitFrom(ACCESSKEY_VIEW, SETTINGS_MANAGE);
        splitFrom(ACCESSKEY_EDIT, SETTINGS_MANAGE);
        splitFrom(XXX_IVR_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(XXX_IVR_SETTINGS_EDIT, SETTINGS_MANAGE);
        splitFrom(XXX_TVM_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(XXX_TVM_SETTINGS_EDIT, SETTINGS_MANAGE);
        splitFrom(STREAMING_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(STREAMING_SETTINGS_EDIT, SETTINGS_MANAGE);
        splitFrom(WIFI_PROFILES_VIEW, SETTINGS_MANAGE);
        splitFrom(WIFI_PROFILES_EDIT, SETTINGS_MANAGE);
        splitFrom(BANDWIDTH_RULES_VIEW, SETTINGS_MANAGE);
        splitFrom(BANDWIDTH_RULES_EDIT, SETTINGS_MANAGE);
        splitFrom(AUTO_FETCH_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(AUTO_FETCH_SETTINGS_EDIT, SETTINGS_MANAGE);
        splitFrom(SITE_MANAGER_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(SITE_MANAGER_SETTINGS_EDIT, SETTINGS_MANAGE);
        splitFrom(CLEARANCE_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(CLEARANCE_SETTINGS_EDIT, SETTINGS_MANAGE);
        splitFrom(DELETION_POLICY_VIEW, SETTINGS_MANAGE);
        splitFrom(DELETION_POLICY_EDIT, SETTINGS_MANAGE);
        splitFrom(INCIDENT_EXPORTS_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(INCIDENT_EXPORTS_SETTINGS_EDIT, SETTINGS_MANAGE);
        splitFrom(FILE_EXPORTS_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(FILE_EXPORTS_SETTINGS_EDIT, SETTINGS_MANAGE);
        splitFrom(PASSWORD_COMPLEXITY_VIEW, SETTINGS_MANAGE);
        splitFrom(PASSWORD_COMPLEXITY_EDIT, SETTINGS_MANAGE);
        splitFrom(REPORTS_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(REPORTS_SETTINGS_EDIT, SETTINGS_MANAGE);

        splitFrom(USER_DEFINED_FIELDS_CONFIG_VIEW, SETTINGS_MANAGE);
        splitFrom(USER_DEFINED_FIELDS_CONFIG_EDIT, SETTINGS_MANAGE);
        splitFrom(STORAGE_CONFIG_VIEW, SETTINGS_MANAGE);
        splitFrom(STORAGE_CONFIG_EDIT, SETTINGS_MANAGE);
        splitFrom(WEB_SERVER_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(WEB_SERVER_SETTINGS_EDIT, SETTINGS_MANAGE);
        splitFrom(BACKUPS_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(BACKUPS_SETTINGS_EDIT, SETTINGS_MANAGE);
        splitFrom(LICENCES_VIEW, SETTINGS_MANAGE);
        splitFrom(LICENCES_EDIT, SETTINGS_MANAGE);
        splitFrom(SERVER_RESTART, SETTINGS_MANAGE);
        splitFrom(SILOS_VIEW, SETTINGS_MANAGE);
        splitFrom(SILOS_EDIT, SETTINGS_MANAGE);

        // SYSTEM_STATUS_VIEW is listed with both SETTINGS_MANAGE and SETTINGS_MANAGE_ADVANCED,
        // while GRID_STATUS_VIEW below names only the advanced one.
        addIfAny(SYSTEM_STATUS_VIEW, SETTINGS_MANAGE, SETTINGS_MANAGE_ADVANCED);

        splitFrom(DATABASE_EXPORT, SETTINGS_MANAGE);
        splitFrom(PLATFORM_CHANGE_REQUEST_SUBMIT, SETTINGS_MANAGE);
        splitFrom(GRID_STATUS_VIEW, SETTINGS_MANAGE_ADVANCED);
        splitFrom(UI_SETTINGS_EDIT, SETTINGS_MANAGE);
        splitFrom(LOGIN_MODE_EDIT, SETTINGS_MANAGE);
        splitFrom(DEVICE_AUDIT_LOGS_DOWNLOAD, SETTINGS_MANAGE);
        splitFrom(ABOUT_LEGAL_VIEW, SETTINGS_MANAGE);

        splitFrom(USER_SET_PASSWORD_FOR_NEW, USER_CHANGE_PASSWORD_ALL);
        splitFrom(USER_REASSIGN, SETTINGS_MANAGE);

        splitFrom(DEVICE_FIRMWARE_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(DEVICE_FIRMWARE_SETTINGS_EDIT, SETTINGS_MANAGE);
        splitFrom(XXX_DEVICE_CREATE_CONFIG_FILE, SETTINGS_MANAGE);
        splitFrom(IMPORT_PROFILE_VIEW, SETTINGS_MANAGE);
        splitFrom(IMPORT_PROFILE_EDIT, SETTINGS_MANAGE);
        addIfAny(
                VIDEO_TAKE_SCREENSHOT,
                VIDEO_PLAY_ALL, VIDEO_PLAY_OWNED, VIDEO_PLAY_SHARED, VIDEO_PLAY_SUPERVISED,
                INCIDENT_PLAY_CLIPS_ALL, INCIDENT_PLAY_CLIPS_OWNED, INCIDENT_PLAY_CLIPS_SHARED, INCIDENT_PLAY_CLIPS_SUPERVISED);
        splitFrom(RECORDER_TOUCH_ASSIGN_ALLOCATED, RECORDER_TOUCH_ASSIGN);
        addIfAny(RECORDER_MANUAL_ASSIGN_SINGLE, RECORDER_ASSIGN_OWN, RECORDER_ASSIGN_SUPERVISED, RECORDER_ASSIGN_ALL);
        addIfAny(RECORDER_MANUAL_ASSIGN_PERMANENT, RECORDER_ASSIGN_OWN, RECORDER_ASSIGN_SUPERVISED, RECORDER_ASSIGN_ALL);
        splitFrom(SHARING_POLICY_VIEW, SETTINGS_MANAGE);
        splitFrom(SHARING_POLICY_EDIT, SETTINGS_MANAGE);
        addIfAny(USER_VIEW_PERM_REPORT_SUPERVISED, USER_VIEW_SUPERVISED);
        addIfAny(USER_VIEW_PERM_REPORT_ALL, USER_VIEW_ALL);

        splitFrom(STREAMING_SERVER_VIEW, WIFI_PROFILES_VIEW);
        splitFrom(STREAMING_SERVER_EDIT, WIFI_PROFILES_EDIT);

        splitFrom(DEVICE_TIMECODE_TRACK_VIEW, DEVICE_PROFILES_VIEW);
        splitFrom(DEVICE_TIMECODE_TRACK_EDIT, DEVICE_PROFILES_EDIT);

        // Each USER_GROUP permission is paired with the USER permission of the same action and
        // scope.
        splitFrom(USER_GROUP_VIEW_ALL, USER_VIEW_ALL);
        splitFrom(USER_GROUP_VIEW_SUPERVISED, USER_VIEW_SUPERVISED);
        splitFrom(USER_GROUP_DELETE_ALL, USER_DELETE_ALL);
        splitFrom(USER_GROUP_DELETE_SUPERVISED, USER_DELETE_SUPERVISED);

        splitFrom(USER_GROUP_EDIT_DISPLAY_NAME_ALL, USER_EDIT_DISPLAY_NAME_ALL);
        splitFrom(USER_GROUP_EDIT_DISPLAY_NAME_SUPERVISED, USER_EDIT_DISPLAY_NAME_SUPERVISED);
        splitFrom(USER_GROUP_ADD_NETWORK_ALL, USER_ADD_NETWORK_ALL);
        splitFrom(USER_GROUP_ADD_NETWORK_SUPERVISED, USER_ADD_NETWORK_SUPERVISED);
        splitFrom(USER_GROUP_EDIT_NETWORK_ALL, USER_EDIT_NETWORK_ALL);
        splitFrom(USER_GROUP_EDIT_NETWORK_SUPERVISED, USER_EDIT_NETWORK_SUPERVISED);
        splitFrom(USER_GROUP_REMOVE_NETWORK_ALL, USER_REMOVE_NETWORK_ALL);
        splitFrom(USER_GROUP_REMOVE_NETWORK_SUPERVISED, USER_REMOVE_NETWORK_SUPERVISED);
        splitFrom(USER_GROUP_EDIT_SHARING_ALL, USER_EDIT_SHARING_ALL);
        splitFrom(USER_GROUP_EDIT_SHARING_SUPERVISED, USER_EDIT_SHARING_SUPERVISED);
        splitFrom(USER_GROUP_EDIT_ROLES_ALL, USER_EDIT_ROLES_ALL);
        splitFrom(USER_GROUP_EDIT_ROLES_SUPERVISED, USER_EDIT_ROLES_SUPERVISED);
        splitFrom(USER_GROUP_EDIT_GROUPS_ALL, USER_EDIT_GROUPS_ALL);
        splitFrom(USER_GROUP_EDIT_GROUPS_SUPERVISED, USER_EDIT_GROUPS_SUPERVISED);

        splitFrom(USER_GROUP_CREATE, USER_CREATE);
        splitFrom(USER_GROUP_VIEW_PERM_REPORT_SUPERVISED, USER_VIEW_PERM_REPORT_SUPERVISED);
        splitFrom(USER_GROUP_VIEW_PERM_REPORT_ALL, USER_VIEW_PERM_REPORT_ALL);

        splitFrom(INCIDENT_DERESTRICT_ALL, INCIDENT_RESTRICT_ALL);
        splitFrom(INCIDENT_DERESTRICT_OWNED, INCIDENT_RESTRICT_OWNED);
        splitFrom(INCIDENT_DERESTRICT_SHARED, INCIDENT_RESTRICT_SHARED);
        splitFrom(INCIDENT_DERESTRICT_SUPERVISED, INCIDENT_RESTRICT_SUPERVISED);

        splitFrom(CONFIGURATION_REPLICATION_SETTINGS_VIEW, AUTO_FETCH_SETTINGS_VIEW);
        splitFrom(CONFIGURATION_REPLICATION_SETTINGS_EDIT, AUTO_FETCH_SETTINGS_EDIT);

        splitFrom(MOBILE_APP_SETTINGS_VIEW, DEVICE_SETTINGS_VIEW);
        splitFrom(MOBILE_APP_SETTINGS_EDIT, DEVICE_SETTINGS_EDIT);

        splitFrom(VIDEO_VIEW_SHARE_ALL, VIDEO_SHARE_ALL);
        splitFrom(VIDEO_VIEW_SHARE_OWNED, VIDEO_SHARE_OWNED);
        splitFrom(VIDEO_VIEW_SHARE_SHARED, VIDEO_SHARE_SHARED);
        splitFrom(VIDEO_VIEW_SHARE_SUPERVISED, VIDEO_SHARE_SUPERVISED);

        splitFrom(INCIDENT_VIEW_SHARE_ALL, INCIDENT_SHARE_ALL);
        splitFrom(INCIDENT_VIEW_SHARE_OWNED, INCIDENT_SHARE_OWNED);
        splitFrom(INCIDENT_VIEW_SHARE_SHARED, INCIDENT_SHARE_SHARED);
        splitFrom(INCIDENT_VIEW_SHARE_SUPERVISED, INCIDENT_SHARE_SUPERVISED);
        splitFrom(RECORDER_CONFIGURE_NAME, RECORDER_CONFIGURE_CUSTOM_STATUS);
        splitFrom(RECORDER_SET_SERVICE_REQUIRED, RECORDER_CONFIGURE_CUSTOM_STATUS);
        splitFrom(RECORDER_CLEAR_SERVICE_REQUIRED, RECORDER_CONFIGURE_CUSTOM_STATUS);
        splitFrom(RECORDER_CONFIGURE_AUTO_UPGRADE, RECORDER_CONFIGURE_CUSTOM_STATUS);
        splitFrom(RECORDER_CONFIGURE_IP, RECORDER_CONFIGURE_CUSTOM_STATUS);
        splitFrom(RECORDER_CONFIGURE_TOUCH_ASSIGN, RECORDER_CONFIGURE_CUSTOM_STATUS);
        splitFrom(RECORDER_CONFIGURE_FORCE_UNASSIGN, RECORDER_CONFIGURE_CUSTOM_STATUS);
        splitFrom(GRID_CONFIG_VIEW, ADVANCED_SETTINGS_FILE_VIEW);
        splitFrom(GRID_CONFIG_EDIT, ADVANCED_SETTINGS_FILE_EDIT);

        // The large, gallery and list views below, and VIDEO_MAP_VIEW further down, use the same
        // five-permission list.
        addIfAny(VIDEO_LARGE_VIEW, VIDEO_SEARCH, VIDEO_LIST_OWNED, VIDEO_LIST_SHARED, VIDEO_LIST_SUPERVISED);
        addIfAny(VIDEO_GALLERY_VIEW, VIDEO_SEARCH, VIDEO_LIST_OWNED, VIDEO_LIST_SHARED, VIDEO_LIST_SUPERVISED);
        addIfAny(VIDEO_LIST_VIEW, VIDEO_SEARCH, VIDEO_LIST_OWNED, VIDEO_LIST_SHARED, VIDEO_LIST_SUPERVISED);
        splitFrom(VIDEO_SEARCH_BOOKMARKED, VIDEO_SEARCH);
        // A long list of USER and USER_GROUP ALL-scope edit permissions; a new ALL-scope user edit
        // permission has to be added here by hand to be included.
        addIfAny(USER_EDIT_SAME_TIER,
                 USER_EDIT_ROLES_ALL, USER_EDIT_GROUPS_ALL, USER_ADD_NETWORK_ALL, USER_EDIT_NETWORK_ALL, USER_REMOVE_NETWORK_ALL,
                 USER_EDIT_SHARING_ALL, USER_EDIT_DISPLAY_NAME_ALL, USER_EDIT_EMAIL_ALL, USER_EDIT_MOBILE_ALL, USER_EDIT_SILO_ALL,
                 USER_EDIT_AUTHENTICATION_ID_ALL, USER_EDIT_EXTERNAL_APP_CONFIG_ALL, USER_CHANGE_TOUCH_ASSIGN_ALL, USER_DISABLE_ALL,
                 USER_ENABLE_ALL, USER_ENFORCE_PASSWORD_CHANGE_ALL, USER_UNENFORCE_PASSWORD_CHANGE_ALL,
                 USER_REMOVE_BLUETOOTH_PAIRING_ALL, USER_CHANGE_PASSWORD_ALL, USER_GROUP_EDIT_NETWORK_ALL,
                 USER_GROUP_EDIT_ROLES_ALL, USER_GROUP_EDIT_SHARING_ALL, USER_GROUP_EDIT_DISPLAY_NAME_ALL, USER_GROUP_EDIT_GROUPS_ALL);
        // USER_EDIT_SAME_TIER is itself the first argument of the call just above, so this line
        // depends on a permission defined by that line.
        addIfAny(USER_ASSIGN_SAME_TIER_ROLES, USER_EDIT_SAME_TIER);

        splitFrom(DASHBOARD_NOTIFICATION_VIDEO_SHARE, VIDEO_ACCESS_SHARED);
        splitFrom(DASHBOARD_NOTIFICATION_VIDEO_OWNERSHIP, VIDEO_ACCESS_OWNED);
        splitFrom(DASHBOARD_NOTIFICATION_VIDEO_DOWNLOADED, VIDEO_ACCESS_OWNED);
        splitFrom(DASHBOARD_NOTIFICATION_INCIDENT_SHARE, INCIDENT_ACCESS_SHARED);
        splitFrom(DASHBOARD_NOTIFICATION_INCIDENT_OWNERSHIP, INCIDENT_ACCESS_OWNED);
        splitFrom(DASHBOARD_NOTIFICATION_COMPLETED_EXPORTS, EXPORT_MANAGE_OWN);
        splitFrom(DASHBOARD_NOTIFICATION_COMPLETED_IMPORTS, ASSET_IMPORT_MANAGE_OWN);
        splitFrom(DASHBOARD_NOTIFICATION_LICENCE_WARNING, LICENCES_VIEW);
        splitFrom(DASHBOARD_NOTIFICATION_APPLICATION_WARNING, SYSTEM_STATUS_VIEW);
        // Each SELECT_STREAM permission is paired with the EDIT_BOUNDS permission of the same
        // NEW/EXISTING/CLONED variant, not with the incident clip permission directly.
        splitFrom(INCIDENTCLIP_SELECT_STREAM_NEW, INCIDENTCLIP_EDIT_BOUNDS_NEW);
        splitFrom(INCIDENTCLIP_SELECT_STREAM_EXISTING, INCIDENTCLIP_EDIT_BOUNDS_EXISTING);
        splitFrom(INCIDENTCLIP_SELECT_STREAM_CLONED, INCIDENTCLIP_EDIT_BOUNDS_CLONED);
        splitFrom(VEHICLE_NETWORK_PROFILES_EDIT, DEVICE_PROFILES_EDIT);
        splitFrom(VEHICLE_NETWORK_PROFILES_VIEW, DEVICE_PROFILES_VIEW);
        addIfAny(USER_EDIT_USER_PROPERTY_ALL, USER_EDIT_AUTHENTICATION_ID_ALL);
        addIfAny(USER_EDIT_USER_PROPERTY_SUPERVISED, USER_EDIT_AUTHENTICATION_ID_SUPERVISED);

        splitFrom(VEHICLE_NETWORK_PROFILE_IMPORT, DEVICE_PROFILE_IMPORT);
        splitFrom(VEHICLE_NETWORK_PROFILE_EXPORT, DEVICE_PROFILE_EXPORT);
        splitFrom(XXX_BOUNDARY_SERVICE_SETTINGS_EDIT, WEB_SERVER_SETTINGS_EDIT);
        splitFrom(XXX_BOUNDARY_SERVICE_SETTINGS_VIEW, WEB_SERVER_SETTINGS_VIEW);

        addIfAll(VEHICLE_IMAGES_VIEW, DEVICE_IMAGES_VIEW);
        addIfAll(VEHICLE_IMAGES_EDIT, DEVICE_IMAGES_EDIT);
        splitFrom(VEHICLE_DELETE, RECORDER_DELETE);
        splitFrom(VEHICLE_VIEW_FORGOTTEN, RECORDER_VIEW_FORGOTTEN);
        splitFrom(VEHICLE_VIEW_REMOTE, RECORDER_VIEW_REMOTE);
        splitFrom(VEHICLE_BULK_EDIT, RECORDER_BULK_EDIT);
        splitFrom(VEHICLE_AUDIT_LOGS_DOWNLOAD, DEVICE_AUDIT_LOGS_DOWNLOAD);
        splitFrom(DEVICE_REQUEST_STATE_CAPTURE, DEVICE_AUDIT_LOGS_DOWNLOAD);
        splitFrom(APN_VIEW, DEVICE_PROFILES_VIEW);
        splitFrom(APN_EDIT, DEVICE_PROFILES_EDIT);

        addIfAny(REDACTOR_PLAYBACK_WATERMARK_TOGGLE, INCIDENTCLIP_REDACT_NEW, INCIDENTCLIP_REDACT_EXISTING, INCIDENTCLIP_REDACT_CLONED);
        // Both sources named here are themselves split from other permissions further up:
        // LICENCES_VIEW and SYSTEM_STATUS_VIEW.
        addIfAny(DASHBOARD_NOTIFICATION_LICENCE_BREACH, DASHBOARD_NOTIFICATION_APPLICATION_WARNING, DASHBOARD_NOTIFICATION_LICENCE_WARNING);
        addIfAny(VIDEO_MAP_VIEW, VIDEO_SEARCH, VIDEO_LIST_OWNED, VIDEO_LIST_SHARED, VIDEO_LIST_SUPERVISED);

        splitFrom(THUMBNAIL_VIEW, PLAYBACK_POLICY_SETTINGS_VIEW);
        splitFrom(THUMBNAIL_EDIT, PLAYBACK_POLICY_SETTINGS_EDIT);

        // Keys map to a paired permission, or to null when there is no pair. HashMap allows null
        // values, so a null from get() cannot tell an absent key from a key with no pair; use
        // containsKey() for membership. Double-brace initialisation makes an anonymous HashMap
        // subclass.
        PERMISSION_FOR_ADMIN_GRANT = new HashMap<PssPermission, PssPermission>() {{
            put(RECORDER_OPERATE, null);
            put(RECORDER_TOUCH_ASSIGN, null);
            put(RECORDER_TOUCH_ASSIGN_MULTI, null);
            put(RECORDER_TOUCH_ASSIGN_ALLOCATED, null);
            put(RECORDER_TOUCH_ASSIGN_ALLOCATE_NEW_DEVICE, null);
            // Each LIST permission is paired with the ACCESS permission of the same scope: OWNED,
            // SHARED or SUPERVISED.
            put(VIDEO_LIST_OWNED, VIDEO_ACCESS_OWNED);
            put(VIDEO_LIST_SHARED, VIDEO_ACCESS_SHARED);
            put(VIDEO_LIST_SUPERVISED, VIDEO_ACCESS_SUPERVISED);
            put(INCIDENT_LIST_OWNED, INCIDENT_ACCESS_OWNED);
            put(INCIDENT_LIST_SHARED, INCIDENT_ACCESS_SHARED);
            put(INCIDENT_LIST_SUPERVISED, INCIDENT_ACCESS_SUPERVISED);
            put(VIDEO_IMPORT, null);
            put(VEHICLE_OPERATE, null);
        }};

        // A plain set of the same shape as the map above. It repeats the five
        // RECORDER_TOUCH_ASSIGN/OPERATE entries, the six LIST entries and VEHICLE_OPERATE, and
        // adds more. Both collections are edited by hand, so adding a permission to one does not
        // add it to the other.
        NON_RECORDER_ADMIN_PERMISSIONS = new HashSet<PssPermission>() {{
           add(RECORDER_OPERATE);
           add(RECORDER_TOUCH_ASSIGN);
           add(RECORDER_TOUCH_ASSIGN_MULTI);
           add(RECORDER_TOUCH_ASSIGN_ALLOCATED);
           add(RECORDER_TOUCH_ASSIGN_ALLOCATE_NEW_DEVICE);
           add(VIDEO_LIST_OWNED);
           add(VIDEO_LIST_SHARED);
           add(VIDEO_LIST_SUPERVISED);
           add(INCIDENT_LIST_OWNED);
           add(INCIDENT_LIST_SHARED);
           add(INCIDENT_LIST_SUPERVISED);
           add(RECORDER_TOUCH_ASSIGN_ALL);
           add(RECORDER_VIEW_RTSP_ALL);
           add(RECORDER_VIEW_RTSP_OWNED);
           add(RECORDER_VIEW_RTSP_SUPERVISED);
           add(WIFI_PASSWORD_VIEW);
           add(VIDEO_VIEW_SCHEDULED_DELETION_DASHBOARD);
           add(ASSET_IMPORT);
           add(VEHICLE_OPERATE);
           add(MSI_PORTAL_SETTINGS_EDIT);
           add(PENDO_ANALYTICS_ACCEPT_AGREEMENT);
        }};

        // First 10 hex chars of the MD5 of the sorted db ordinals
        List<Integer> ordinals = new ArrayList<>();
        for(PssPermission p : values()){
            ordinals.add(p.dbOrdinal);
        }
        // Sorting by db ordinal makes the hash independent of the order of values(). Reordering
        // the constants leaves it unchanged, but adding or removing a permission or changing any
        // dbOrdinal changes it.
        Collections.sort(ordinals);
        // md5Hex returns 32 hex characters; only the first 10 (40 bits) are kept. For example, a
        // digest starting "0123456789ab..." gives "0123456789".
        PERMISSIONS_HASH = DigestUtils.md5Hex(StringUtil.cList(ordinals)).substring(0, 10);
        // Compares descriptions ignoring case, so two permissions whose descriptions differ only
        // in case compare as 0. A TreeSet or TreeMap built with this comparator keeps just one of
        // them.
        COMPARE_NAME = new Comparator<PssPermission>() {
            @Override
            public int compare(PssPermission o1, PssPermission o2) {
                return o1.getDescription().compareToIgnoreCase(o2.getDescription());
            }
        };

        // Check for permissions with duplicate ordinals
        DB_ORDINAL_TO_PERMISSION = new HashMap<>();
        // Local to the check; it is dropped once the static block ends.
        HashMap<String, PssPermission> uniqueActionMap = new HashMap<>();
        for (PssPermission permission : values()) {
            // put returns the previous mapping, so a non-null result means two constants share a
            // dbOrdinal.
            PssPermission old = DB_ORDINAL_TO_PERMISSION.put(permission.dbOrdinal, permission);
            if (old != null) {
                // Throwing during static initialisation makes the first use of the enum fail with
                // ExceptionInInitializerError, and later uses fail with NoClassDefFoundError. So a
                // duplicate ordinal stops the class from loading at all, rather than failing later
                // at a database lookup.
                throw new Error("PssPermissions have duplicate db ordinals " + old + " & " + permission);
            }

            // Permissions with a null action skip the uniqueness check, so any number of them may
            // share a category and relationship.
            if (permission.action != null) {
                // String concatenation turns a null category or relationship into "null". Two
                // permissions that both have a null relationship therefore collide here just like
                // equal non-null values.
                String key = permission.category + "::" + permission.action + "::" + permission.relationship;
                old = uniqueActionMap.put(key, permission);
                if (old != null) {
                    // Like the ordinal check, this fails class loading, so each
                    // category/action/relationship combination can be used by only one permission.
                    throw new Error("PssPermissions have duplicate category/action/relationship combo '"
                                    + old + "' & '" + permission + "'");
                }
            }
        }
    }
}
