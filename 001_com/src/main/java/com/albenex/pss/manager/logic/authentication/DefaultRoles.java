/*
 * Builds the default user roles and stores them: each builder makes a PssRole from a name
 * constant, a description and a role type, attaches a fixed list of PssPermission values, and
 * passes the role to ctxt.db.pssRoles.save. There are two three-step ladders, system user,
 * supervisor and manager, and media importer, supervisor and manager. In each ladder the higher
 * tiers widen the scope suffix of the same actions: VIDEO_PLAY_OWNED and _SHARED for the lowest
 * tier, plus _SUPERVISED for the middle, plus _ALL for the top. Only the three system-tier
 * builders return the role they saved. The name constants are also lookup keys:
 * populateDeviceOperatorPermissions finds existing roles by name and adds permissions to them
 * instead of building new ones.
 */
package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssRole;

/**
 * Holds only static members, so its state is the string constants and the one private permission
 * array. The private constructor below throws, so callers use the static builders directly.
 */
public class DefaultRoles {

    // User roles
    public static final String SYSTEM_ADMINS = "System administrator";
    /**
     * This text is both the stored role name and the key that populateDeviceOperatorPermissions
     * passes to find. If it is changed, a role saved under the earlier text is no longer matched,
     * and that role is skipped when permissions are topped up.
     */
    public static final String DEVICE_OPERATORS = "Device operator";
    /**
     * No builder in this class creates a role with this name. It is only looked up in
     * populateDeviceOperatorPermissions, where a found role gets RECORDER_OPERATE alone and none
     * of the two touch-assign permissions that the plain device operator role holds.
     */
    public static final String DEVICE_OPERATORS_NO_RFID = "Device operator - no touch assign";
    /**
     * Public, and used here as the description of the role built by createDeviceOperators.
     */
    public static final String DEVICE_OPERATORS_DESCRIPTION = "Can be assigned to recorders";
    /**
     * Name of the lowest media tier, built by createMediaImporter with owned and shared scopes
     * only.
     */
    public static final String MEDIA_IMPORTER = "Media importer";
    /**
     * Name of the middle media tier; createMediaSupervisor adds SUPERVISED scopes to the
     * importer's actions.
     */
    public static final String MEDIA_SUPERVISOR = "Media supervisor";
    /**
     * Name of the top media tier; createMediaManager adds ALL scopes and actions on restricted and
     * deleted media.
     */
    public static final String MEDIA_MANAGER = "Media manager";

    /**
     * Left at package-private visibility, unlike the public names above, so only classes in this
     * package can refer to the three system-tier names. This one names the role that
     * createSystemUserRole builds.
     */
    static final String SYSTEM_USER = "System user";
    /**
     * Used only as the name passed to the PssRole built in createSystemSupervisorRole.
     */
    static final String SYSTEM_SUPERVISOR = "System supervisor";
    /**
     * Used only as the name passed to the PssRole built in createSystemManagerRole.
     */
    static final String SYSTEM_MANAGER = "System manager";

    // Vehicle operator role
    public static final String VEHICLE_OPERATOR_ROLE = "Vehicle Operator";
    /**
     * Description stored on the role built by createVehicleOperatorRole, next to
     * VEHICLE_OPERATOR_ROLE as its name.
     */
    public static final String VEHICLE_OPERATOR_DESCRIPTION = "Can be assigned to vehicles";

    /**
     * Private because only createSystemAdministrators reads it. The other builders pass their
     * descriptions as inline literals.
     */
    private static final String SYSTEM_ADMINS_DESCRIPTION = "Recorder and Manager administrators";

    /**
     * Being private already stops ordinary construction from outside the class. The checked
     * IllegalAccessException also fails any attempt that reaches this constructor by reflection,
     * so no instance can exist.
     */
    private DefaultRoles() throws IllegalAccessException {
        throw new IllegalAccessException("Cannot instantiate utility class");
    }

    /**
     * Builds the lowest system tier and returns the saved role. Its grants are mostly OWNED and
     * SHARED scopes over video, incident, incident clip, transcription and recorder actions, plus
     * ten dashboard notification permissions.
     */
    static PssRole createSystemUserRole(PssHibernateThreadContext ctxt) {
        // PssRoleType.NONE here, as on every builder except createSystemAdministrators, marks this
        // as a plain role rather than the administrator type.
        var users = new PssRole(SYSTEM_USER, "View own footage, and footage shared with them.", PssRole.PssRoleType.NONE);
        // No other builder in this class sets this flag, so among the roles made here only this
        // one is marked to receive newly added users. If the flag were dropped, no default role
        // created here would carry it.
        users.setAddNewUsersToThisRole(true);
        // Deletion is limited to the owned scope (VIDEO_DELETE_OWNED, INCIDENT_DELETE_OWNED), and
        // the list has no CHANGE_OWNER or FETCH permission. Location viewing, however, is granted
        // at all four scopes, OWNED, SHARED, SUPERVISED and ALL, for both videos and incidents.
        // Recorder rights are the own-recorder ones plus RECORDER_MANUAL_ASSIGN_SINGLE. Group
        // fields stop at GROUP_FIELDS_VIEW_1. The closing block is the ten DASHBOARD_NOTIFICATION_
        // values, the same ten the supervisor and manager lists end with.
        users.addPermissions(PssPermission.LOGIN_MANAGER_WEBSITE, PssPermission.LOGIN_SWING_UI,
                             PssPermission.EXPORT_MANAGE_OWN,
                             PssPermission.VIDEO_ACCESS_OWNED, PssPermission.VIDEO_ACCESS_SHARED,
                             PssPermission.VIDEO_LIST_OWNED, PssPermission.VIDEO_LIST_SHARED,
                             PssPermission.VIDEO_PLAY_OWNED, PssPermission.VIDEO_PLAY_SHARED,
                             PssPermission.VIDEO_SHARE_OWNED,
                             PssPermission.VIDEO_DELETE_OWNED,
                             PssPermission.VIDEO_ADD_TO_INCIDENT_OWNED, PssPermission.VIDEO_ADD_TO_INCIDENT_SHARED,
                             PssPermission.VIDEO_SET_LOCATION_OWNED,
                             PssPermission.VIDEO_EDIT_TRANSFORM_OWNED, PssPermission.VIDEO_EDIT_TRANSFORM_SHARED,
                             PssPermission.VIDEO_CONTROL_QUALITY,
                             PssPermission.VIDEO_SEARCH, PssPermission.VIDEO_SEARCH_BOOKMARKED,
                             PssPermission.VIDEO_VIEW_SHARE_OWNED, PssPermission.VIDEO_VIEW_SHARE_SHARED,
                             PssPermission.VIDEO_LARGE_VIEW, PssPermission.VIDEO_GALLERY_VIEW, PssPermission.VIDEO_LIST_VIEW, PssPermission.VIDEO_MAP_VIEW,
                             PssPermission.INCIDENT_ACCESS_OWNED, PssPermission.INCIDENT_ACCESS_SHARED,
                             PssPermission.INCIDENT_LIST_OWNED, PssPermission.INCIDENT_LIST_SHARED,
                             PssPermission.INCIDENT_SHARE_OWNED, PssPermission.INCIDENT_SHARE_SHARED,
                             PssPermission.INCIDENT_EDIT_OWNED, PssPermission.INCIDENT_EDIT_SHARED,
                             PssPermission.INCIDENT_CLONE_OWNED, PssPermission.INCIDENT_CLONE_SHARED,
                             PssPermission.INCIDENT_PLAY_CLIPS_OWNED, PssPermission.INCIDENT_PLAY_CLIPS_SHARED,
                             PssPermission.INCIDENT_EXPORT_OWNED, PssPermission.INCIDENT_EXPORT_SHARED,
                             PssPermission.INCIDENT_DELETE_OWNED,
                             PssPermission.INCIDENT_CREATE_EMPTY, PssPermission.INCIDENT_CREATE_FROM_EVIDENCE,
                             PssPermission.INCIDENT_USE_VIDEO_AS_EVIDENCE, PssPermission.INCIDENT_USE_RECORDING_AS_EVIDENCE,
                             PssPermission.INCIDENT_ADD_CLIPS, PssPermission.INCIDENT_SEARCH,
                             PssPermission.INCIDENTCLIP_EDIT_BOUNDS_NEW, PssPermission.INCIDENTCLIP_EDIT_BOUNDS_EXISTING, PssPermission.INCIDENTCLIP_EDIT_BOUNDS_CLONED,
                             PssPermission.INCIDENTCLIP_EDIT_NOTES_NEW, PssPermission.INCIDENTCLIP_EDIT_NOTES_EXISTING, PssPermission.INCIDENTCLIP_EDIT_NOTES_CLONED,
                             PssPermission.INCIDENTCLIP_EDIT_BOOKMARKS_NEW, PssPermission.INCIDENTCLIP_EDIT_BOOKMARKS_EXISTING, PssPermission.INCIDENTCLIP_EDIT_BOOKMARKS_CLONED,
                             PssPermission.INCIDENTCLIP_DELETE_EXISTING, PssPermission.INCIDENTCLIP_DELETE_CLONED,
                             PssPermission.INCIDENTCLIP_REDACT_NEW, PssPermission.INCIDENTCLIP_REDACT_EXISTING, PssPermission.INCIDENTCLIP_REDACT_CLONED,
                             PssPermission.INCIDENTCLIP_SELECT_STREAM_NEW, PssPermission.INCIDENTCLIP_SELECT_STREAM_EXISTING, PssPermission.INCIDENTCLIP_SELECT_STREAM_CLONED,
                             PssPermission.TRANSCRIPTION_VIEW_NEW, PssPermission.TRANSCRIPTION_VIEW_EXISTING, PssPermission.TRANSCRIPTION_VIEW_DUPLICATE,
                             PssPermission.INCIDENT_DUPLICATE_CLIPS, PssPermission.INCIDENT_ADD_RECORDING_CLIP,
                             PssPermission.RECORDER_VIEW_OWN, PssPermission.RECORDER_RETURN_OWN, PssPermission.RECORDER_ASSIGN_OWN, PssPermission.RECORDER_MANUAL_ASSIGN_SINGLE,
                             PssPermission.GROUP_FIELDS_VIEW_1,
                             PssPermission.VIDEO_VIEW_LOCATION_OWNED, PssPermission.VIDEO_VIEW_LOCATION_SHARED,
                             PssPermission.VIDEO_VIEW_LOCATION_SUPERVISED, PssPermission.VIDEO_VIEW_LOCATION_ALL,
                             PssPermission.INCIDENT_VIEW_LOCATION_OWNED, PssPermission.INCIDENT_VIEW_LOCATION_SHARED,
                             PssPermission.INCIDENT_VIEW_LOCATION_SUPERVISED, PssPermission.INCIDENT_VIEW_LOCATION_ALL,
                             PssPermission.VIDEO_TAKE_SCREENSHOT,
                             PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DATE_OWNED, PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DATE_SHARED,
                             PssPermission.VIDEO_SEARCH_SCHEDULED_DELETION_DATE,
                             PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DASHBOARD,
                             PssPermission.DASHBOARD_NOTIFICATION_VIDEO_SHARE, PssPermission.DASHBOARD_NOTIFICATION_VIDEO_OWNERSHIP, PssPermission.DASHBOARD_NOTIFICATION_VIDEO_DOWNLOADED,
                             PssPermission.DASHBOARD_NOTIFICATION_INCIDENT_SHARE, PssPermission.DASHBOARD_NOTIFICATION_INCIDENT_OWNERSHIP, PssPermission.DASHBOARD_NOTIFICATION_COMPLETED_IMPORTS,
                             PssPermission.DASHBOARD_NOTIFICATION_COMPLETED_EXPORTS,
                             PssPermission.DASHBOARD_NOTIFICATION_LICENCE_WARNING, PssPermission.DASHBOARD_NOTIFICATION_APPLICATION_WARNING,
                             PssPermission.DASHBOARD_NOTIFICATION_LICENCE_BREACH);
        // The permissions are attached before this save call, and the same object is then
        // returned. The caller therefore receives the role it just stored without looking it up by
        // SYSTEM_USER.
        ctxt.db.pssRoles.save(users);
        return users;
    }

    /**
     * Builds the middle system tier and returns the saved role. For the actions the user tier has,
     * it adds the SUPERVISED scope, and it adds user-administration and recorder-supervision
     * rights the user tier lacks.
     */
    static PssRole createSystemSupervisorRole(PssHibernateThreadContext ctxt) {
        // The constructor arguments match those in createSystemUserRole apart from name and
        // description. setAddNewUsersToThisRole is not called, so new users are not routed here by
        // this code.
        var supervisors = new PssRole(SYSTEM_SUPERVISOR, "View own footage and subordinates' footage", PssRole.PssRoleType.NONE);
        // Against the user list this adds _SUPERVISED to access, list, play, share, delete,
        // add-to-incident, export and the other core actions. It also brings VIDEO_FETCH,
        // VIDEO_EDIT_LOCATION and VIDEO_EDIT_OPERATOR at three scopes, and INCIDENT_EDIT_LOCATION
        // at four. Ownership change is granted for OWNED and SUPERVISED, but not SHARED. Incident
        // deletion stays at INCIDENT_DELETE_OWNED. The new recorder rights are
        // RECORDER_VIEW_UNASSIGNED, the SUPERVISED return and assign rights, live viewing and
        // RECORDER_MANUAL_ASSIGN_PERMANENT. Group fields reach GROUP_FIELDS_VIEW_2. The
        // device-affinity pair and USER_ASSIGN_SAME_TIER_ROLES appear here for the first time in
        // the ladder.
        supervisors.addPermissions(PssPermission.LOGIN_MANAGER_WEBSITE, PssPermission.LOGIN_SWING_UI,
                                   PssPermission.EXPORT_MANAGE_OWN, PssPermission.EXPORT_MANAGE_SUPERVISED,
                                   PssPermission.VIDEO_ACCESS_OWNED, PssPermission.VIDEO_ACCESS_SHARED, PssPermission.VIDEO_ACCESS_SUPERVISED,
                                   PssPermission.VIDEO_LIST_OWNED, PssPermission.VIDEO_LIST_SHARED, PssPermission.VIDEO_LIST_SUPERVISED,
                                   PssPermission.VIDEO_PLAY_OWNED, PssPermission.VIDEO_PLAY_SHARED, PssPermission.VIDEO_PLAY_SUPERVISED,
                                   PssPermission.VIDEO_CHANGE_OWNER_OWNED, PssPermission.VIDEO_CHANGE_OWNER_SUPERVISED,
                                   PssPermission.VIDEO_SHARE_OWNED, PssPermission.VIDEO_SHARE_SHARED, PssPermission.VIDEO_SHARE_SUPERVISED,
                                   PssPermission.VIDEO_DELETE_OWNED, PssPermission.VIDEO_DELETE_SHARED, PssPermission.VIDEO_DELETE_SUPERVISED,
                                   PssPermission.VIDEO_ADD_TO_INCIDENT_OWNED, PssPermission.VIDEO_ADD_TO_INCIDENT_SHARED, PssPermission.VIDEO_ADD_TO_INCIDENT_SUPERVISED,
                                   PssPermission.VIDEO_FETCH_OWNED, PssPermission.VIDEO_FETCH_SHARED, PssPermission.VIDEO_FETCH_SUPERVISED,
                                   PssPermission.VIDEO_SET_LOCATION_OWNED, PssPermission.VIDEO_SET_LOCATION_SHARED, PssPermission.VIDEO_SET_LOCATION_SUPERVISED,
                                   PssPermission.VIDEO_EDIT_LOCATION_OWNED, PssPermission.VIDEO_EDIT_LOCATION_SHARED, PssPermission.VIDEO_EDIT_LOCATION_SUPERVISED,
                                   PssPermission.VIDEO_EDIT_OPERATOR_OWNED, PssPermission.VIDEO_EDIT_OPERATOR_SHARED, PssPermission.VIDEO_EDIT_OPERATOR_SUPERVISED,
                                   PssPermission.VIDEO_EDIT_TRANSFORM_OWNED, PssPermission.VIDEO_EDIT_TRANSFORM_SHARED, PssPermission.VIDEO_EDIT_TRANSFORM_SUPERVISED,
                                   PssPermission.VIDEO_CONTROL_QUALITY,
                                   PssPermission.VIDEO_SEARCH, PssPermission.VIDEO_SEARCH_BOOKMARKED,
                                   PssPermission.VIDEO_LARGE_VIEW, PssPermission.VIDEO_GALLERY_VIEW, PssPermission.VIDEO_LIST_VIEW, PssPermission.VIDEO_MAP_VIEW,
                                   PssPermission.VIDEO_VIEW_SHARE_OWNED, PssPermission.VIDEO_VIEW_SHARE_SHARED,
                                   PssPermission.VIDEO_TAKE_SCREENSHOT,

                                   PssPermission.INCIDENT_ACCESS_OWNED, PssPermission.INCIDENT_ACCESS_SHARED, PssPermission.INCIDENT_ACCESS_SUPERVISED,
                                   PssPermission.INCIDENT_LIST_OWNED, PssPermission.INCIDENT_LIST_SHARED, PssPermission.INCIDENT_LIST_SUPERVISED,
                                   PssPermission.INCIDENT_CHANGE_OWNER_OWNED, PssPermission.INCIDENT_CHANGE_OWNER_SUPERVISED,
                                   PssPermission.INCIDENT_SHARE_OWNED, PssPermission.INCIDENT_SHARE_SHARED, PssPermission.INCIDENT_SHARE_SUPERVISED,
                                   PssPermission.INCIDENT_EDIT_OWNED, PssPermission.INCIDENT_EDIT_SHARED, PssPermission.INCIDENT_EDIT_SUPERVISED,
                                   PssPermission.INCIDENT_CLONE_OWNED, PssPermission.INCIDENT_CLONE_SHARED, PssPermission.INCIDENT_CLONE_SUPERVISED,
                                   PssPermission.INCIDENT_PLAY_CLIPS_OWNED, PssPermission.INCIDENT_PLAY_CLIPS_SHARED, PssPermission.INCIDENT_PLAY_CLIPS_SUPERVISED,
                                   PssPermission.INCIDENT_EXPORT_OWNED, PssPermission.INCIDENT_EXPORT_SHARED, PssPermission.INCIDENT_EXPORT_SUPERVISED,
                                   PssPermission.INCIDENT_DELETE_OWNED,
                                   PssPermission.INCIDENT_SEARCH,
                                   PssPermission.INCIDENT_CREATE_EMPTY, PssPermission.INCIDENT_CREATE_FROM_EVIDENCE,
                                   PssPermission.INCIDENT_USE_VIDEO_AS_EVIDENCE, PssPermission.INCIDENT_USE_RECORDING_AS_EVIDENCE,
                                   PssPermission.INCIDENT_ADD_CLIPS,
                                   PssPermission.INCIDENTCLIP_EDIT_BOUNDS_NEW, PssPermission.INCIDENTCLIP_EDIT_BOUNDS_EXISTING, PssPermission.INCIDENTCLIP_EDIT_BOUNDS_CLONED,
                                   PssPermission.INCIDENTCLIP_EDIT_NOTES_NEW, PssPermission.INCIDENTCLIP_EDIT_NOTES_EXISTING, PssPermission.INCIDENTCLIP_EDIT_NOTES_CLONED,
                                   PssPermission.INCIDENTCLIP_EDIT_BOOKMARKS_NEW, PssPermission.INCIDENTCLIP_EDIT_BOOKMARKS_EXISTING, PssPermission.INCIDENTCLIP_EDIT_BOOKMARKS_CLONED,
                                   PssPermission.INCIDENTCLIP_DELETE_EXISTING, PssPermission.INCIDENTCLIP_DELETE_CLONED,
                                   PssPermission.INCIDENTCLIP_REDACT_NEW, PssPermission.INCIDENTCLIP_REDACT_EXISTING, PssPermission.INCIDENTCLIP_REDACT_CLONED,
                                   PssPermission.INCIDENTCLIP_SELECT_STREAM_NEW, PssPermission.INCIDENTCLIP_SELECT_STREAM_EXISTING, PssPermission.INCIDENTCLIP_SELECT_STREAM_CLONED,
                                   PssPermission.TRANSCRIPTION_VIEW_NEW, PssPermission.TRANSCRIPTION_VIEW_EXISTING, PssPermission.TRANSCRIPTION_VIEW_DUPLICATE,
                                   PssPermission.INCIDENT_DUPLICATE_CLIPS, PssPermission.INCIDENT_ADD_RECORDING_CLIP,
                                   PssPermission.RECORDER_VIEW_OWN, PssPermission.RECORDER_VIEW_SUPERVISED, PssPermission.RECORDER_VIEW_UNASSIGNED,
                                   PssPermission.RECORDER_RETURN_OWN, PssPermission.RECORDER_RETURN_SUPERVISED,
                                   PssPermission.RECORDER_ASSIGN_OWN, PssPermission.RECORDER_ASSIGN_SUPERVISED,
                                   PssPermission.RECORDER_VIEW_LIVE_OWNED, PssPermission.RECORDER_VIEW_LIVE_SUPERVISED,
                                   PssPermission.RECORDER_MANUAL_ASSIGN_SINGLE, PssPermission.RECORDER_MANUAL_ASSIGN_PERMANENT,
                                   PssPermission.GROUP_FIELDS_VIEW_1, PssPermission.GROUP_FIELDS_VIEW_2,
                                   PssPermission.VIDEO_VIEW_LOCATION_OWNED, PssPermission.VIDEO_VIEW_LOCATION_SHARED,
                                   PssPermission.VIDEO_VIEW_LOCATION_SUPERVISED, PssPermission.VIDEO_VIEW_LOCATION_ALL,
                                   PssPermission.INCIDENT_VIEW_LOCATION_OWNED, PssPermission.INCIDENT_VIEW_LOCATION_SHARED,
                                   PssPermission.INCIDENT_VIEW_LOCATION_SUPERVISED, PssPermission.INCIDENT_VIEW_LOCATION_ALL,
                                   PssPermission.INCIDENT_EDIT_LOCATION_OWNED, PssPermission.INCIDENT_EDIT_LOCATION_SHARED,
                                   PssPermission.INCIDENT_EDIT_LOCATION_SUPERVISED, PssPermission.INCIDENT_EDIT_LOCATION_ALL,
                                   PssPermission.VIDEO_SEARCH_LOCATION,
                                   PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DATE_OWNED, PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DATE_SHARED, PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DATE_SUPERVISED,
                                   PssPermission.VIDEO_SEARCH_SCHEDULED_DELETION_DATE,
                                   PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DASHBOARD,
                                   PssPermission.USER_VIEW_DEVICE_AFFINITY_SUPERVISED, PssPermission.USER_CLEAR_DEVICE_AFFINITY_SUPERVISED,
                                   PssPermission.USER_ASSIGN_SAME_TIER_ROLES,
                                   PssPermission.DASHBOARD_NOTIFICATION_VIDEO_SHARE, PssPermission.DASHBOARD_NOTIFICATION_VIDEO_OWNERSHIP, PssPermission.DASHBOARD_NOTIFICATION_VIDEO_DOWNLOADED,
                                   PssPermission.DASHBOARD_NOTIFICATION_INCIDENT_SHARE, PssPermission.DASHBOARD_NOTIFICATION_INCIDENT_OWNERSHIP, PssPermission.DASHBOARD_NOTIFICATION_COMPLETED_IMPORTS,
                                   PssPermission.DASHBOARD_NOTIFICATION_COMPLETED_EXPORTS,
                                   PssPermission.DASHBOARD_NOTIFICATION_LICENCE_WARNING, PssPermission.DASHBOARD_NOTIFICATION_APPLICATION_WARNING,
                                   PssPermission.DASHBOARD_NOTIFICATION_LICENCE_BREACH);
        // As in the user builder, saving comes after the permission list is complete, and the
        // stored object is handed back to the caller.
        ctxt.db.pssRoles.save(supervisors);
        return supervisors;
    }

    /**
     * Builds the top system tier and returns the saved role. This is the widest of the three
     * lists: most video and incident actions reach the _ALL scope, and device, firmware and image
     * administration is added.
     */
    static PssRole createSystemManagerRole(PssHibernateThreadContext ctxt) {
        // Same constructor pattern as the two lower tiers. Only the name and the description
        // differ, and the role type stays NONE rather than ADMINISTRATORS.
        var managers = new PssRole(SYSTEM_MANAGER, "View own, supervisor and system-wide footage", PssRole.PssRoleType.NONE);
        // Adds AUDIT_VIEW_ALL and EXPORT_MANAGE_ALL, and grants these actions at all four scopes:
        // ACCESS, ACCESS_DELETED, PLAY, CHANGE_OWNER, SHARE, DELETE, REINSTATE, RESTRICT,
        // VIEW_AUDIT_LOG and FETCH, plus the EDIT_ variants for location, device, operator,
        // timestamps and transform. Listing is granted only for OWNED, SHARED and SUPERVISED, for
        // both videos and incidents. The recorder block has ten configuration and maintenance
        // permissions, running from RECORDER_CONFIGURE_NAME to RECORDER_UPGRADE_FIRMWARE, then
        // seven image and dock controller permissions and the _ALL recorder scopes. Group fields
        // reach GROUP_FIELDS_VIEW_3, and INCIDENT_CCVAULT_COMMIT appears at all four scopes.
        managers.addPermissions(PssPermission.LOGIN_MANAGER_WEBSITE, PssPermission.LOGIN_SWING_UI,
                                PssPermission.AUDIT_VIEW_ALL,
                                PssPermission.EXPORT_MANAGE_OWN, PssPermission.EXPORT_MANAGE_SUPERVISED, PssPermission.EXPORT_MANAGE_ALL,
                                PssPermission.VIDEO_ACCESS_OWNED, PssPermission.VIDEO_ACCESS_SHARED, PssPermission.VIDEO_ACCESS_SUPERVISED, PssPermission.VIDEO_ACCESS_ALL,
                                PssPermission.VIDEO_ACCESS_DELETED_OWNED, PssPermission.VIDEO_ACCESS_DELETED_SHARED, PssPermission.VIDEO_ACCESS_DELETED_SUPERVISED, PssPermission.VIDEO_ACCESS_DELETED_ALL,
                                PssPermission.VIDEO_LIST_OWNED, PssPermission.VIDEO_LIST_SHARED, PssPermission.VIDEO_LIST_SUPERVISED,
                                PssPermission.VIDEO_PLAY_OWNED, PssPermission.VIDEO_PLAY_SHARED, PssPermission.VIDEO_PLAY_SUPERVISED, PssPermission.VIDEO_PLAY_ALL,
                                PssPermission.VIDEO_CHANGE_OWNER_OWNED, PssPermission.VIDEO_CHANGE_OWNER_SHARED, PssPermission.VIDEO_CHANGE_OWNER_SUPERVISED, PssPermission.VIDEO_CHANGE_OWNER_ALL,
                                PssPermission.VIDEO_SHARE_OWNED, PssPermission.VIDEO_SHARE_SHARED, PssPermission.VIDEO_SHARE_SUPERVISED, PssPermission.VIDEO_SHARE_ALL,
                                PssPermission.VIDEO_DELETE_OWNED, PssPermission.VIDEO_DELETE_SHARED, PssPermission.VIDEO_DELETE_SUPERVISED, PssPermission.VIDEO_DELETE_ALL,
                                PssPermission.VIDEO_REINSTATE_OWNED, PssPermission.VIDEO_REINSTATE_SHARED, PssPermission.VIDEO_REINSTATE_SUPERVISED, PssPermission.VIDEO_REINSTATE_ALL,
                                PssPermission.VIDEO_RESTRICT_OWNED, PssPermission.VIDEO_RESTRICT_SHARED, PssPermission.VIDEO_RESTRICT_SUPERVISED, PssPermission.VIDEO_RESTRICT_ALL,
                                PssPermission.VIDEO_ADD_TO_INCIDENT_OWNED, PssPermission.VIDEO_ADD_TO_INCIDENT_SHARED, PssPermission.VIDEO_ADD_TO_INCIDENT_SUPERVISED, PssPermission.VIDEO_ADD_TO_INCIDENT_ALL,
                                PssPermission.VIDEO_VIEW_AUDIT_LOG_OWNED, PssPermission.VIDEO_VIEW_AUDIT_LOG_SHARED, PssPermission.VIDEO_VIEW_AUDIT_LOG_SUPERVISED, PssPermission.VIDEO_VIEW_AUDIT_LOG_ALL,
                                PssPermission.VIDEO_FETCH_OWNED, PssPermission.VIDEO_FETCH_SHARED, PssPermission.VIDEO_FETCH_SUPERVISED, PssPermission.VIDEO_FETCH_ALL,
                                PssPermission.VIDEO_SET_LOCATION_OWNED, PssPermission.VIDEO_SET_LOCATION_SHARED, PssPermission.VIDEO_SET_LOCATION_SUPERVISED, PssPermission.VIDEO_SET_LOCATION_ALL,
                                PssPermission.VIDEO_EDIT_LOCATION_OWNED, PssPermission.VIDEO_EDIT_LOCATION_SHARED, PssPermission.VIDEO_EDIT_LOCATION_SUPERVISED, PssPermission.VIDEO_EDIT_LOCATION_ALL,
                                PssPermission.VIDEO_EDIT_DEVICE_OWNED, PssPermission.VIDEO_EDIT_DEVICE_SHARED, PssPermission.VIDEO_EDIT_DEVICE_SUPERVISED, PssPermission.VIDEO_EDIT_DEVICE_ALL,
                                PssPermission.VIDEO_EDIT_OPERATOR_OWNED, PssPermission.VIDEO_EDIT_OPERATOR_SHARED, PssPermission.VIDEO_EDIT_OPERATOR_SUPERVISED, PssPermission.VIDEO_EDIT_OPERATOR_ALL,
                                PssPermission.VIDEO_EDIT_TIMESTAMPS_OWNED, PssPermission.VIDEO_EDIT_TIMESTAMPS_SHARED, PssPermission.VIDEO_EDIT_TIMESTAMPS_SUPERVISED, PssPermission.VIDEO_EDIT_TIMESTAMPS_ALL,
                                PssPermission.VIDEO_EDIT_TRANSFORM_OWNED, PssPermission.VIDEO_EDIT_TRANSFORM_SHARED, PssPermission.VIDEO_EDIT_TRANSFORM_SUPERVISED, PssPermission.VIDEO_EDIT_TRANSFORM_ALL,
                                PssPermission.VIDEO_CONTROL_QUALITY,
                                PssPermission.VIDEO_SEARCH, PssPermission.VIDEO_SEARCH_BOOKMARKED,
                                PssPermission.VIDEO_LARGE_VIEW, PssPermission.VIDEO_GALLERY_VIEW, PssPermission.VIDEO_LIST_VIEW, PssPermission.VIDEO_MAP_VIEW,
                                PssPermission.VIDEO_VIEW_SHARE_OWNED, PssPermission.VIDEO_VIEW_SHARE_SHARED,
                                PssPermission.VIDEO_TAKE_SCREENSHOT,
                                PssPermission.INCIDENT_ACCESS_OWNED, PssPermission.INCIDENT_ACCESS_SHARED, PssPermission.INCIDENT_ACCESS_SUPERVISED, PssPermission.INCIDENT_ACCESS_ALL,
                                PssPermission.INCIDENT_ACCESS_DELETED_OWNED, PssPermission.INCIDENT_ACCESS_DELETED_SHARED, PssPermission.INCIDENT_ACCESS_DELETED_SUPERVISED, PssPermission.INCIDENT_ACCESS_DELETED_ALL,
                                PssPermission.INCIDENT_LIST_OWNED, PssPermission.INCIDENT_LIST_SHARED, PssPermission.INCIDENT_LIST_SUPERVISED,
                                PssPermission.INCIDENT_CHANGE_OWNER_OWNED, PssPermission.INCIDENT_CHANGE_OWNER_SHARED, PssPermission.INCIDENT_CHANGE_OWNER_SUPERVISED, PssPermission.INCIDENT_CHANGE_OWNER_ALL,
                                PssPermission.INCIDENT_SHARE_OWNED, PssPermission.INCIDENT_SHARE_SHARED, PssPermission.INCIDENT_SHARE_SUPERVISED, PssPermission.INCIDENT_SHARE_ALL,
                                PssPermission.INCIDENT_EDIT_OWNED, PssPermission.INCIDENT_EDIT_SHARED, PssPermission.INCIDENT_EDIT_SUPERVISED, PssPermission.INCIDENT_EDIT_ALL,
                                PssPermission.INCIDENT_CLONE_OWNED, PssPermission.INCIDENT_CLONE_SHARED, PssPermission.INCIDENT_CLONE_SUPERVISED, PssPermission.INCIDENT_CLONE_ALL,
                                PssPermission.INCIDENT_PLAY_CLIPS_OWNED, PssPermission.INCIDENT_PLAY_CLIPS_SHARED, PssPermission.INCIDENT_PLAY_CLIPS_SUPERVISED, PssPermission.INCIDENT_PLAY_CLIPS_ALL,
                                PssPermission.INCIDENT_EXPORT_OWNED, PssPermission.INCIDENT_EXPORT_SHARED, PssPermission.INCIDENT_EXPORT_SUPERVISED, PssPermission.INCIDENT_EXPORT_ALL,
                                PssPermission.INCIDENT_DELETE_OWNED, PssPermission.INCIDENT_DELETE_SHARED, PssPermission.INCIDENT_DELETE_SUPERVISED, PssPermission.INCIDENT_DELETE_ALL,
                                PssPermission.INCIDENT_REINSTATE_OWNED, PssPermission.INCIDENT_REINSTATE_SHARED, PssPermission.INCIDENT_REINSTATE_SUPERVISED, PssPermission.INCIDENT_REINSTATE_ALL,
                                PssPermission.INCIDENT_VIEW_AUDIT_LOG_OWNED, PssPermission.INCIDENT_VIEW_AUDIT_LOG_SHARED, PssPermission.INCIDENT_VIEW_AUDIT_LOG_SUPERVISED, PssPermission.INCIDENT_VIEW_AUDIT_LOG_ALL,
                                PssPermission.INCIDENT_CREATE_EMPTY, PssPermission.INCIDENT_CREATE_FROM_EVIDENCE,
                                PssPermission.INCIDENT_USE_VIDEO_AS_EVIDENCE, PssPermission.INCIDENT_USE_RECORDING_AS_EVIDENCE,
                                PssPermission.INCIDENT_ADD_CLIPS, PssPermission.INCIDENT_SEARCH, PssPermission.INCIDENT_DUPLICATE_CLIPS, PssPermission.INCIDENT_ADD_RECORDING_CLIP,
                                PssPermission.INCIDENTCLIP_EDIT_BOUNDS_NEW, PssPermission.INCIDENTCLIP_EDIT_BOUNDS_EXISTING, PssPermission.INCIDENTCLIP_EDIT_BOUNDS_CLONED,
                                PssPermission.INCIDENTCLIP_EDIT_NOTES_NEW, PssPermission.INCIDENTCLIP_EDIT_NOTES_EXISTING, PssPermission.INCIDENTCLIP_EDIT_NOTES_CLONED,
                                PssPermission.INCIDENTCLIP_EDIT_BOOKMARKS_NEW, PssPermission.INCIDENTCLIP_EDIT_BOOKMARKS_EXISTING, PssPermission.INCIDENTCLIP_EDIT_BOOKMARKS_CLONED,
                                PssPermission.INCIDENTCLIP_DELETE_EXISTING, PssPermission.INCIDENTCLIP_DELETE_CLONED,
                                PssPermission.INCIDENTCLIP_REDACT_NEW, PssPermission.INCIDENTCLIP_REDACT_EXISTING, PssPermission.INCIDENTCLIP_REDACT_CLONED,
                                PssPermission.INCIDENTCLIP_SELECT_STREAM_NEW, PssPermission.INCIDENTCLIP_SELECT_STREAM_EXISTING, PssPermission.INCIDENTCLIP_SELECT_STREAM_CLONED,
                                PssPermission.TRANSCRIPTION_VIEW_NEW, PssPermission.TRANSCRIPTION_VIEW_EXISTING, PssPermission.TRANSCRIPTION_VIEW_DUPLICATE,
                                PssPermission.RECORDER_CONFIGURE_NAME, PssPermission.RECORDER_CONFIGURE_CUSTOM_STATUS, PssPermission.RECORDER_SET_SERVICE_REQUIRED, PssPermission.RECORDER_CLEAR_SERVICE_REQUIRED, PssPermission.RECORDER_CONFIGURE_AUTO_UPGRADE, PssPermission.RECORDER_CONFIGURE_IP, PssPermission.RECORDER_CONFIGURE_TOUCH_ASSIGN, PssPermission.RECORDER_CONFIGURE_FORCE_UNASSIGN, PssPermission.RECORDER_RESET, PssPermission.RECORDER_UPGRADE_FIRMWARE,
                                PssPermission.DEVICE_IMAGES_VIEW, PssPermission.DEVICE_IMAGES_EDIT, PssPermission.DOCK_CONTROLLER_IMAGES_VIEW, PssPermission.DOCK_CONTROLLER_IMAGES_EDIT, PssPermission.EDGE_CONTROLLER_IMAGES_VIEW, PssPermission.EDGE_CONTROLLER_IMAGES_EDIT, PssPermission.DOCK_CONTROLLERS_MANAGE,
                                PssPermission.RECORDER_VIEW_OWN, PssPermission.RECORDER_VIEW_SUPERVISED, PssPermission.RECORDER_VIEW_ALL_ASSIGNED, PssPermission.RECORDER_VIEW_UNASSIGNED,
                                PssPermission.RECORDER_RETURN_OWN, PssPermission.RECORDER_RETURN_SUPERVISED, PssPermission.RECORDER_RETURN_ALL,
                                PssPermission.RECORDER_ASSIGN_OWN, PssPermission.RECORDER_ASSIGN_SUPERVISED, PssPermission.RECORDER_ASSIGN_ALL,
                                PssPermission.RECORDER_VIEW_LIVE_OWNED, PssPermission.RECORDER_VIEW_LIVE_SUPERVISED, PssPermission.RECORDER_VIEW_LIVE_ALL,
                                PssPermission.RECORDER_CONFIGURE_WITH_QR_CODE,
                                PssPermission.RECORDER_MANUAL_ASSIGN_SINGLE, PssPermission.RECORDER_MANUAL_ASSIGN_PERMANENT,
                                PssPermission.GROUP_FIELDS_VIEW_1, PssPermission.GROUP_FIELDS_VIEW_2, PssPermission.GROUP_FIELDS_VIEW_3,
                                PssPermission.VIDEO_VIEW_LOCATION_OWNED, PssPermission.VIDEO_VIEW_LOCATION_SHARED,
                                PssPermission.VIDEO_VIEW_LOCATION_SUPERVISED, PssPermission.VIDEO_VIEW_LOCATION_ALL,
                                PssPermission.INCIDENT_VIEW_LOCATION_OWNED, PssPermission.INCIDENT_VIEW_LOCATION_SHARED,
                                PssPermission.INCIDENT_VIEW_LOCATION_SUPERVISED, PssPermission.INCIDENT_VIEW_LOCATION_ALL,
                                PssPermission.INCIDENT_EDIT_LOCATION_OWNED, PssPermission.INCIDENT_EDIT_LOCATION_SHARED,
                                PssPermission.INCIDENT_EDIT_LOCATION_SUPERVISED, PssPermission.INCIDENT_EDIT_LOCATION_ALL,
                                PssPermission.VIDEO_SEARCH_LOCATION,
                                PssPermission.INCIDENT_CCVAULT_COMMIT_OWNED, PssPermission.INCIDENT_CCVAULT_COMMIT_SHARED, PssPermission.INCIDENT_CCVAULT_COMMIT_SUPERVISED, PssPermission.INCIDENT_CCVAULT_COMMIT_ALL,
                                PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DATE_OWNED, PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DATE_SHARED, PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DATE_SUPERVISED,
                                PssPermission.VIDEO_SEARCH_SCHEDULED_DELETION_DATE, PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DATE_ALL, PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DASHBOARD,
                                PssPermission.USER_VIEW_DEVICE_AFFINITY_SUPERVISED, PssPermission.USER_CLEAR_DEVICE_AFFINITY_SUPERVISED, PssPermission.USER_VIEW_DEVICE_AFFINITY_ALL, PssPermission.USER_CLEAR_DEVICE_AFFINITY_ALL,
                                PssPermission.USER_ASSIGN_SAME_TIER_ROLES,
                                PssPermission.DASHBOARD_NOTIFICATION_VIDEO_SHARE, PssPermission.DASHBOARD_NOTIFICATION_VIDEO_OWNERSHIP, PssPermission.DASHBOARD_NOTIFICATION_VIDEO_DOWNLOADED,
                                PssPermission.DASHBOARD_NOTIFICATION_INCIDENT_SHARE, PssPermission.DASHBOARD_NOTIFICATION_INCIDENT_OWNERSHIP, PssPermission.DASHBOARD_NOTIFICATION_COMPLETED_IMPORTS,
                                PssPermission.DASHBOARD_NOTIFICATION_COMPLETED_EXPORTS,
                                PssPermission.DASHBOARD_NOTIFICATION_LICENCE_WARNING, PssPermission.DASHBOARD_NOTIFICATION_APPLICATION_WARNING,
                                PssPermission.DASHBOARD_NOTIFICATION_LICENCE_BREACH);
        // The role is saved only once the whole list above is attached, and that saved object is
        // what the method returns.
        ctxt.db.pssRoles.save(managers);
        return managers;
    }

    /**
     * Unlike the other builders, this one calls no addPermissions before saving. What the stored
     * role can do therefore rests on PssRoleType.ADMINISTRATORS and on whatever code reads that
     * type. The method returns nothing, so callers that need the role have to look it up by
     * SYSTEM_ADMINS.
     */
    static void createSystemAdministrators(PssHibernateThreadContext ctxt) {
        var admins = new PssRole(SYSTEM_ADMINS, SYSTEM_ADMINS_DESCRIPTION, PssRole.PssRoleType.ADMINISTRATORS);
        // The role is saved right after construction, with the private description constant and no
        // permission list.
        ctxt.db.pssRoles.save(admins);
    }

    /**
     * Shared by createDeviceOperators and populateDeviceOperatorPermissions, so a new role and an
     * existing role under DEVICE_OPERATORS get the same three permissions. Editing this array
     * changes both paths together. It is a static field, so it is set up when the class
     * initialises, before any static method runs, even though it is declared after the builders
     * above.
     */
    private static final PssPermission[] DEVICE_OPERATOR_PERMISSIONS = {PssPermission.RECORDER_OPERATE, PssPermission.RECORDER_TOUCH_ASSIGN, PssPermission.RECORDER_TOUCH_ASSIGN_ALLOCATED};

    /**
     * Builds the device operator role and returns nothing. The whole permission set is the shared
     * three-entry array, and there are no login or video permissions.
     */
    static void createDeviceOperators(PssHibernateThreadContext ctxt) {
        var deviceOperators = new PssRole(DEVICE_OPERATORS, DEVICE_OPERATORS_DESCRIPTION, PssRole.PssRoleType.NONE);
        // The array is passed directly as the varargs argument, so it goes through as the same
        // three entries, RECORDER_OPERATE, RECORDER_TOUCH_ASSIGN and
        // RECORDER_TOUCH_ASSIGN_ALLOCATED.
        deviceOperators.addPermissions(DEVICE_OPERATOR_PERMISSIONS);
        // Saved once its permissions are set, following the pattern of the other void builders.
        ctxt.db.pssRoles.save(deviceOperators);
    }

    /**
     * Updates roles that already exist instead of creating them. It looks up two roles by name and
     * adds operator permissions to whichever is present. Unlike the builders, it calls no save; it
     * only changes the objects that find returns.
     */
    static void populateDeviceOperatorPermissions(PssHibernateThreadContext ctxt) {
        // The lookup key is the name constant, so this finds a role only if it was stored under
        // exactly the text of DEVICE_OPERATORS.
        var deviceOperators = ctxt.db.pssRoles.find(DEVICE_OPERATORS);
        // A null result from find means no role has that name. The step is then skipped rather
        // than failing, and the second lookup still runs.
        if (deviceOperators != null) {
            // Adds the same three-entry array that createDeviceOperators uses, so a found role
            // ends up with those three permissions as well.
            deviceOperators.addPermissions(DEVICE_OPERATOR_PERMISSIONS);
        }
        // The second lookup runs whatever the first one found. The name is
        // DEVICE_OPERATORS_NO_RFID, which no builder here creates, so this finds a role only if
        // one was stored under that name elsewhere.
        var deviceOperatorsNoTouchAssign = ctxt.db.pssRoles.find(DEVICE_OPERATORS_NO_RFID);
        // Same guard as above. A missing no-touch-assign role leaves nothing to update, and the
        // method simply returns.
        if (deviceOperatorsNoTouchAssign != null) {
            // Only RECORDER_OPERATE is added here. Leaving out the two touch-assign entries of the
            // shared array is what separates this role from the plain device operator role.
            deviceOperatorsNoTouchAssign.addPermissions(PssPermission.RECORDER_OPERATE);
        }
    }

    /**
     * Builds the vehicle operator role with VEHICLE_OPERATE as its single permission, and returns
     * nothing.
     */
    static void createVehicleOperatorRole(PssHibernateThreadContext ctxt) {
        var vehicleOperator = new PssRole(VEHICLE_OPERATOR_ROLE, VEHICLE_OPERATOR_DESCRIPTION, PssRole.PssRoleType.NONE);
        // A single permission passed as a one-element varargs call. The role gets no login or
        // video permissions from this code.
        vehicleOperator.addPermissions(PssPermission.VEHICLE_OPERATE);
        // Saved right after its one permission is attached.
        ctxt.db.pssRoles.save(vehicleOperator);
    }

    /**
     * Builds the lowest media tier. It covers only media and has no incident, incident clip or
     * recorder permissions. It returns nothing, so callers that need the role look it up by
     * MEDIA_IMPORTER.
     */
    static void createMediaImporter(PssHibernateThreadContext ctxt) {
        // PssRoleType.NONE with an inline description. Like all the media builders, it uses
        // neither a description constant nor setAddNewUsersToThisRole.
        var role = new PssRole(MEDIA_IMPORTER, "Manage own media and media shared with them", PssRole.PssRoleType.NONE);
        // Login is granted through LOGIN_MANAGER_WEBSITE and LOGIN_MANAGER_WEBSITE_SSO, but not
        // LOGIN_SWING_UI. The system roles grant Swing login and never the SSO variant. Each media
        // action here, including access, list, play, share, delete, fetch, download, verify and
        // media preparations, comes at OWNED and SHARED scope only. VIDEO_SEARCH_SHARED_ONLY,
        // VIDEO_BULK_EDIT and VIDEO_SEARCH_ADVANCED_FILTER appear in the media ladder but in none
        // of the system roles. Importing is granted through ASSET_IMPORT and
        // ASSET_IMPORT_MANAGE_OWN. No DASHBOARD_NOTIFICATION_ value is granted.
        role.addPermissions(PssPermission.LOGIN_MANAGER_WEBSITE, PssPermission.VIDEO_FETCH_LARGE_UPLOAD, PssPermission.LOGIN_MANAGER_WEBSITE_SSO,
                            PssPermission.VIDEO_ACCESS_OWNED, PssPermission.VIDEO_ACCESS_SHARED,
                            PssPermission.VIDEO_LIST_OWNED, PssPermission.VIDEO_LIST_SHARED,
                            PssPermission.VIDEO_PLAY_OWNED, PssPermission.VIDEO_PLAY_SHARED,
                            PssPermission.VIDEO_SHARE_OWNED, PssPermission.VIDEO_SHARE_SHARED,
                            PssPermission.VIDEO_VIEW_SHARE_OWNED, PssPermission.VIDEO_VIEW_SHARE_SHARED,
                            PssPermission.VIDEO_DELETE_OWNED, PssPermission.VIDEO_DELETE_SHARED,
                            PssPermission.VIDEO_FETCH_OWNED, PssPermission.VIDEO_FETCH_SHARED,
                            PssPermission.VIDEO_VIEW_LOCATION_OWNED, PssPermission.VIDEO_VIEW_LOCATION_SHARED,
                            PssPermission.VIDEO_BULK_EDIT,
                            PssPermission.VIDEO_SEARCH_LOCATION,
                            PssPermission.VIDEO_SEARCH_ADVANCED_FILTER,
                            PssPermission.VIDEO_SEARCH_SCHEDULED_DELETION_DATE,
                            PssPermission.VIDEO_CONTROL_QUALITY,
                            PssPermission.VIDEO_TAKE_SCREENSHOT,
                            PssPermission.VIDEO_SEARCH, PssPermission.VIDEO_SEARCH_SHARED_ONLY, PssPermission.VIDEO_SEARCH_BOOKMARKED,
                            PssPermission.VIDEO_EDIT_TRANSFORM_OWNED, PssPermission.VIDEO_EDIT_TRANSFORM_SHARED,
                            PssPermission.MEDIA_PREPARATIONS_OWNED, PssPermission.MEDIA_PREPARATIONS_SHARED,
                            PssPermission.VIDEO_DOWNLOAD_OWNED, PssPermission.VIDEO_DOWNLOAD_SHARED,
                            PssPermission.VIDEO_VERIFY_OWNED, PssPermission.VIDEO_VERIFY_SHARED,
                            PssPermission.EXPORT_MANAGE_OWN,
                            PssPermission.ASSET_IMPORT, PssPermission.ASSET_IMPORT_MANAGE_OWN,
                            PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DATE_OWNED, PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DATE_SHARED,
                            PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DASHBOARD,
                            PssPermission.VIDEO_LARGE_VIEW, PssPermission.VIDEO_GALLERY_VIEW, PssPermission.VIDEO_LIST_VIEW, PssPermission.VIDEO_MAP_VIEW);
        // Saved once its full permission list is attached. Nothing is returned.
        ctxt.db.pssRoles.save(role);
    }

    /**
     * Builds the middle media tier. It extends the importer's actions to the SUPERVISED scope and
     * adds restriction, editing and anonymous export sharing. It returns nothing.
     */
    static void createMediaSupervisor(PssHibernateThreadContext ctxt) {
        // The constructor arguments differ from the importer builder only in name and description.
        var role = new PssRole(MEDIA_SUPERVISOR, "Manage own media and subordinates' media", PssRole.PssRoleType.NONE);
        // Still without LOGIN_SWING_UI, so both lower media tiers get web and SSO login only.
        // Ownership change here covers OWNED, SHARED and SUPERVISED, one scope more than the
        // system supervisor, which lacks SHARED. New actions are VIDEO_RESTRICT,
        // VIDEO_EDIT_DEVICE, VIDEO_EDIT_TIMESTAMPS and VIDEO_EDIT_CUSTOM_FIELD at three scopes
        // each. It also adds VIDEO_LIST_RESTRICTED, EXPORT_ANON_SHARE_OWN and _SUPERVISED, and
        // ASSET_IMPORT_MANAGE_SUPERVISED.
        role.addPermissions(PssPermission.LOGIN_MANAGER_WEBSITE, PssPermission.VIDEO_FETCH_LARGE_UPLOAD, PssPermission.LOGIN_MANAGER_WEBSITE_SSO,
                            PssPermission.VIDEO_ACCESS_OWNED, PssPermission.VIDEO_ACCESS_SHARED, PssPermission.VIDEO_ACCESS_SUPERVISED,
                            PssPermission.VIDEO_LIST_OWNED, PssPermission.VIDEO_LIST_SHARED, PssPermission.VIDEO_LIST_SUPERVISED,
                            PssPermission.VIDEO_PLAY_OWNED, PssPermission.VIDEO_PLAY_SHARED, PssPermission.VIDEO_PLAY_SUPERVISED,
                            PssPermission.VIDEO_CHANGE_OWNER_OWNED, PssPermission.VIDEO_CHANGE_OWNER_SHARED, PssPermission.VIDEO_CHANGE_OWNER_SUPERVISED,
                            PssPermission.VIDEO_SHARE_OWNED, PssPermission.VIDEO_SHARE_SHARED, PssPermission.VIDEO_SHARE_SUPERVISED,
                            PssPermission.VIDEO_VIEW_SHARE_OWNED, PssPermission.VIDEO_VIEW_SHARE_SHARED, PssPermission.VIDEO_VIEW_SHARE_SUPERVISED,
                            PssPermission.VIDEO_DELETE_OWNED, PssPermission.VIDEO_DELETE_SHARED, PssPermission.VIDEO_DELETE_SUPERVISED,
                            PssPermission.VIDEO_RESTRICT_OWNED, PssPermission.VIDEO_RESTRICT_SHARED, PssPermission.VIDEO_RESTRICT_SUPERVISED,
                            PssPermission.VIDEO_FETCH_OWNED, PssPermission.VIDEO_FETCH_SHARED, PssPermission.VIDEO_FETCH_SUPERVISED,
                            PssPermission.VIDEO_VIEW_LOCATION_OWNED, PssPermission.VIDEO_VIEW_LOCATION_SHARED, PssPermission.VIDEO_VIEW_LOCATION_SUPERVISED,
                            PssPermission.VIDEO_SET_LOCATION_OWNED, PssPermission.VIDEO_SET_LOCATION_SHARED, PssPermission.VIDEO_SET_LOCATION_SUPERVISED,
                            PssPermission.VIDEO_EDIT_LOCATION_OWNED, PssPermission.VIDEO_EDIT_LOCATION_SHARED, PssPermission.VIDEO_EDIT_LOCATION_SUPERVISED,
                            PssPermission.VIDEO_EDIT_DEVICE_OWNED, PssPermission.VIDEO_EDIT_DEVICE_SHARED, PssPermission.VIDEO_EDIT_DEVICE_SUPERVISED,
                            PssPermission.VIDEO_EDIT_OPERATOR_OWNED, PssPermission.VIDEO_EDIT_OPERATOR_SHARED, PssPermission.VIDEO_EDIT_OPERATOR_SUPERVISED,
                            PssPermission.VIDEO_EDIT_TIMESTAMPS_OWNED, PssPermission.VIDEO_EDIT_TIMESTAMPS_SHARED, PssPermission.VIDEO_EDIT_TIMESTAMPS_SUPERVISED,
                            PssPermission.VIDEO_EDIT_CUSTOM_FIELD_OWNED, PssPermission.VIDEO_EDIT_CUSTOM_FIELD_SHARED, PssPermission.VIDEO_EDIT_CUSTOM_FIELD_SUPERVISED,
                            PssPermission.VIDEO_BULK_EDIT,
                            PssPermission.VIDEO_SEARCH_LOCATION, PssPermission.VIDEO_SEARCH_ADVANCED_FILTER, PssPermission.VIDEO_SEARCH_SCHEDULED_DELETION_DATE,
                            PssPermission.VIDEO_CONTROL_QUALITY,
                            PssPermission.VIDEO_TAKE_SCREENSHOT, PssPermission.VIDEO_LIST_RESTRICTED,
                            PssPermission.VIDEO_SEARCH, PssPermission.VIDEO_SEARCH_SHARED_ONLY, PssPermission.VIDEO_SEARCH_BOOKMARKED,
                            PssPermission.VIDEO_EDIT_TRANSFORM_OWNED, PssPermission.VIDEO_EDIT_TRANSFORM_SHARED, PssPermission.VIDEO_EDIT_TRANSFORM_SUPERVISED,
                            PssPermission.MEDIA_PREPARATIONS_OWNED, PssPermission.MEDIA_PREPARATIONS_SHARED, PssPermission.MEDIA_PREPARATIONS_SUPERVISED,
                            PssPermission.VIDEO_DOWNLOAD_OWNED, PssPermission.VIDEO_DOWNLOAD_SHARED, PssPermission.VIDEO_DOWNLOAD_SUPERVISED,
                            PssPermission.VIDEO_VERIFY_OWNED, PssPermission.VIDEO_VERIFY_SHARED, PssPermission.VIDEO_VERIFY_SUPERVISED,
                            PssPermission.EXPORT_MANAGE_OWN, PssPermission.EXPORT_MANAGE_SUPERVISED,
                            PssPermission.EXPORT_ANON_SHARE_OWN, PssPermission.EXPORT_ANON_SHARE_SUPERVISED,
                            PssPermission.ASSET_IMPORT, PssPermission.ASSET_IMPORT_MANAGE_OWN, PssPermission.ASSET_IMPORT_MANAGE_SUPERVISED,
                            PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DATE_OWNED, PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DATE_SHARED, PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DATE_SUPERVISED,
                            PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DASHBOARD,
                            PssPermission.VIDEO_LARGE_VIEW, PssPermission.VIDEO_GALLERY_VIEW, PssPermission.VIDEO_LIST_VIEW, PssPermission.VIDEO_MAP_VIEW);
        // Saved after the permission list is attached, like the importer role.
        ctxt.db.pssRoles.save(role);
    }

    /**
     * Builds the top media tier. It takes most media actions to the _ALL scope and adds handling
     * of restricted, deleted and expunged media, plus audit-log access for videos, exports and
     * imports. It returns nothing.
     */
    static void createMediaManager(PssHibernateThreadContext ctxt) {
        // The constructor arguments differ from the two lower media builders only in name and
        // description.
        var role = new PssRole(MEDIA_MANAGER, "Manage own, supervisor and system-wide media", PssRole.PssRoleType.NONE);
        // Of the three media roles, only this one adds LOGIN_SWING_UI, next to web and SSO login.
        // Deleted media is covered by VIDEO_ACCESS_DELETED, VIDEO_REINSTATE and VIDEO_EXPUNGE,
        // each at four scopes. No other role built in this class grants VIDEO_EXPUNGE. Restricted
        // media gets its own grants: LIST, PLAY, EDIT, VIEW_AUDIT_LOG and DOWNLOAD _RESTRICTED.
        // Listing stays at OWNED, SHARED and SUPERVISED, as in the system manager list. It adds
        // ASSET_IMPORT_MANAGE_AUTOMATIC and audit-log viewing for exports and asset imports at
        // OWNED, SUPERVISED and ALL.
        role.addPermissions(PssPermission.LOGIN_MANAGER_WEBSITE, PssPermission.LOGIN_SWING_UI,  PssPermission.VIDEO_FETCH_LARGE_UPLOAD, PssPermission.LOGIN_MANAGER_WEBSITE_SSO,
                            PssPermission.VIDEO_ACCESS_OWNED, PssPermission.VIDEO_ACCESS_SHARED, PssPermission.VIDEO_ACCESS_SUPERVISED, PssPermission.VIDEO_ACCESS_ALL, PssPermission.VIDEO_LIST_OWNED, PssPermission.VIDEO_LIST_SHARED, PssPermission.VIDEO_LIST_SUPERVISED, PssPermission.VIDEO_ACCESS_DELETED_OWNED, PssPermission.VIDEO_ACCESS_DELETED_SHARED, PssPermission.VIDEO_ACCESS_DELETED_SUPERVISED, PssPermission.VIDEO_ACCESS_DELETED_ALL,
                            PssPermission.VIDEO_PLAY_OWNED, PssPermission.VIDEO_PLAY_SHARED, PssPermission.VIDEO_PLAY_SUPERVISED, PssPermission.VIDEO_PLAY_ALL, PssPermission.VIDEO_CHANGE_OWNER_OWNED, PssPermission.VIDEO_CHANGE_OWNER_SHARED, PssPermission.VIDEO_CHANGE_OWNER_SUPERVISED, PssPermission.VIDEO_CHANGE_OWNER_ALL,
                            PssPermission.VIDEO_SHARE_OWNED, PssPermission.VIDEO_SHARE_SHARED, PssPermission.VIDEO_SHARE_SUPERVISED, PssPermission.VIDEO_SHARE_ALL,
                            PssPermission.VIDEO_VIEW_SHARE_OWNED, PssPermission.VIDEO_VIEW_SHARE_SHARED, PssPermission.VIDEO_VIEW_SHARE_SUPERVISED, PssPermission.VIDEO_VIEW_SHARE_ALL,
                            PssPermission.VIDEO_DELETE_OWNED, PssPermission.VIDEO_DELETE_SHARED, PssPermission.VIDEO_DELETE_SUPERVISED, PssPermission.VIDEO_DELETE_ALL,
                            PssPermission.VIDEO_REINSTATE_OWNED, PssPermission.VIDEO_REINSTATE_SHARED, PssPermission.VIDEO_REINSTATE_SUPERVISED, PssPermission.VIDEO_REINSTATE_ALL,
                            PssPermission.VIDEO_EXPUNGE_OWNED, PssPermission.VIDEO_EXPUNGE_SHARED, PssPermission.VIDEO_EXPUNGE_SUPERVISED, PssPermission.VIDEO_EXPUNGE_ALL,
                            PssPermission.VIDEO_RESTRICT_OWNED, PssPermission.VIDEO_RESTRICT_SHARED, PssPermission.VIDEO_RESTRICT_SUPERVISED, PssPermission.VIDEO_RESTRICT_ALL,
                            PssPermission.VIDEO_VIEW_AUDIT_LOG_OWNED, PssPermission.VIDEO_VIEW_AUDIT_LOG_SHARED, PssPermission.VIDEO_VIEW_AUDIT_LOG_SUPERVISED, PssPermission.VIDEO_VIEW_AUDIT_LOG_ALL,
                            PssPermission.VIDEO_FETCH_OWNED, PssPermission.VIDEO_FETCH_SHARED, PssPermission.VIDEO_FETCH_SUPERVISED, PssPermission.VIDEO_FETCH_ALL,
                            PssPermission.VIDEO_VIEW_LOCATION_OWNED, PssPermission.VIDEO_VIEW_LOCATION_SHARED, PssPermission.VIDEO_VIEW_LOCATION_SUPERVISED, PssPermission.VIDEO_VIEW_LOCATION_ALL,
                            PssPermission.VIDEO_SET_LOCATION_OWNED, PssPermission.VIDEO_SET_LOCATION_SHARED, PssPermission.VIDEO_SET_LOCATION_SUPERVISED, PssPermission.VIDEO_SET_LOCATION_ALL,
                            PssPermission.VIDEO_EDIT_LOCATION_OWNED, PssPermission.VIDEO_EDIT_LOCATION_SHARED, PssPermission.VIDEO_EDIT_LOCATION_SUPERVISED, PssPermission.VIDEO_EDIT_LOCATION_ALL,
                            PssPermission.VIDEO_EDIT_DEVICE_OWNED, PssPermission.VIDEO_EDIT_DEVICE_SHARED, PssPermission.VIDEO_EDIT_DEVICE_SUPERVISED, PssPermission.VIDEO_EDIT_DEVICE_ALL,
                            PssPermission.VIDEO_EDIT_OPERATOR_OWNED, PssPermission.VIDEO_EDIT_OPERATOR_SHARED, PssPermission.VIDEO_EDIT_OPERATOR_SUPERVISED, PssPermission.VIDEO_EDIT_OPERATOR_ALL,
                            PssPermission.VIDEO_EDIT_TIMESTAMPS_OWNED, PssPermission.VIDEO_EDIT_TIMESTAMPS_SHARED, PssPermission.VIDEO_EDIT_TIMESTAMPS_SUPERVISED, PssPermission.VIDEO_EDIT_TIMESTAMPS_ALL,
                            PssPermission.VIDEO_EDIT_CUSTOM_FIELD_OWNED, PssPermission.VIDEO_EDIT_CUSTOM_FIELD_SHARED, PssPermission.VIDEO_EDIT_CUSTOM_FIELD_SUPERVISED, PssPermission.VIDEO_EDIT_CUSTOM_FIELD_ALL,
                            PssPermission.VIDEO_BULK_EDIT,
                            PssPermission.VIDEO_SEARCH_LOCATION, PssPermission.VIDEO_SEARCH_ADVANCED_FILTER, PssPermission.VIDEO_SEARCH_SCHEDULED_DELETION_DATE,
                            PssPermission.VIDEO_CONTROL_QUALITY,
                            PssPermission.VIDEO_TAKE_SCREENSHOT, PssPermission.VIDEO_LIST_RESTRICTED, PssPermission.VIDEO_PLAY_RESTRICTED,
                            PssPermission.VIDEO_EDIT_RESTRICTED, PssPermission.VIDEO_VIEW_AUDIT_LOG_RESTRICTED,
                            PssPermission.VIDEO_SEARCH, PssPermission.VIDEO_SEARCH_SHARED_ONLY, PssPermission.VIDEO_DOWNLOAD_RESTRICTED, PssPermission.VIDEO_SEARCH_BOOKMARKED,
                            PssPermission.VIDEO_EDIT_TRANSFORM_OWNED, PssPermission.VIDEO_EDIT_TRANSFORM_SHARED, PssPermission.VIDEO_EDIT_TRANSFORM_SUPERVISED, PssPermission.VIDEO_EDIT_TRANSFORM_ALL,
                            PssPermission.MEDIA_PREPARATIONS_OWNED, PssPermission.MEDIA_PREPARATIONS_SHARED, PssPermission.MEDIA_PREPARATIONS_SUPERVISED, PssPermission.MEDIA_PREPARATIONS_ALL,
                            PssPermission.VIDEO_DOWNLOAD_OWNED, PssPermission.VIDEO_DOWNLOAD_SHARED, PssPermission.VIDEO_DOWNLOAD_SUPERVISED, PssPermission.VIDEO_DOWNLOAD_ALL,
                            PssPermission.VIDEO_VERIFY_OWNED, PssPermission.VIDEO_VERIFY_SHARED, PssPermission.VIDEO_VERIFY_SUPERVISED, PssPermission.VIDEO_VERIFY_ALL,
                            PssPermission.EXPORT_MANAGE_OWN, PssPermission.EXPORT_MANAGE_SUPERVISED, PssPermission.EXPORT_MANAGE_ALL,
                            PssPermission.EXPORT_ANON_SHARE_OWN, PssPermission.EXPORT_ANON_SHARE_SUPERVISED, PssPermission.EXPORT_ANON_SHARE_ALL,
                            PssPermission.EXPORT_VIEW_AUDIT_LOG_OWNED, PssPermission.EXPORT_VIEW_AUDIT_LOG_SUPERVISED, PssPermission.EXPORT_VIEW_AUDIT_LOG_ALL,
                            PssPermission.ASSET_IMPORT, PssPermission.ASSET_IMPORT_MANAGE_OWN, PssPermission.ASSET_IMPORT_MANAGE_SUPERVISED, PssPermission.ASSET_IMPORT_MANAGE_ALL, PssPermission.ASSET_IMPORT_MANAGE_AUTOMATIC, PssPermission.ASSET_IMPORT_VIEW_AUDIT_LOG_OWNED, PssPermission.ASSET_IMPORT_VIEW_AUDIT_LOG_SUPERVISED, PssPermission.ASSET_IMPORT_VIEW_AUDIT_LOG_ALL,
                            PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DATE_OWNED, PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DATE_SHARED, PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DATE_SUPERVISED, PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DATE_ALL,
                            PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DASHBOARD,
                            PssPermission.VIDEO_LARGE_VIEW, PssPermission.VIDEO_GALLERY_VIEW, PssPermission.VIDEO_LIST_VIEW, PssPermission.VIDEO_MAP_VIEW);
        // Saved last, after the longest media permission list is attached. The method returns
        // nothing, so the role is reached afterwards by its MEDIA_MANAGER name.
        ctxt.db.pssRoles.save(role);
    }
}
