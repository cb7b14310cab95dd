/*
 * Defines the fixed set of roles an API key can hold. Each role pairs the kind of server address a
 * key must use with the permissions the role grants. Each constant passes one address function and
 * a variable list of permissions to the constructor, which stores the permissions as an EnumSet.
 * Callers check access through hasPermission, where SUPER_AGENT passes every check even though its
 * set is empty, while getPermissions exposes only the listed permissions. isAdmin and
 * isUserImportTool are identity tests against single constants.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.auth.PssPermission;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import static com.albenex.pss.manager.auth.PssPermission.*;

public enum ApiKeyRole
{
   /**
    * Lists no permissions, yet hasPermission returns true for it on any argument, so its
    * getPermissions result (empty) understates what it can do.
    */
   SUPER_AGENT(WebServerConfig.AddressFunction.WEB),
   VIDEO_POLLER(
      WebServerConfig.AddressFunction.WEB,
      VIDEO_ACCESS_ALL,
      VIDEO_PLAY_ALL,
      VIDEO_DELETE_ALL,
      VIDEO_EXPUNGE_ALL,
      VIDEO_DOWNLOAD_ALL,
      USER_VIEW_ALL,
      USER_GROUP_VIEW_ALL,
      USER_DELETE_ALL,
      USER_CREATE,
      USER_GROUP_CREATE,
      VIEW_PRERECORDINGS,
      ROLES_VIEW,
      ROLES_EDIT,
      USER_ASSIGN_SAME_TIER_ROLES,
      USER_ASSIGN_HIGHER_PRIVILEGE_ROLES,
      GROUP_FIELDS_VIEW_1,
      GROUP_FIELDS_VIEW_2,
      GROUP_FIELDS_VIEW_3,
      GROUP_FIELDS_VIEW_4,
      GROUP_FIELDS_VIEW_5,
      GROUP_FIELDS_VIEW_6,
      GROUP_FIELDS_VIEW_7,
      GROUP_FIELDS_VIEW_8,
      GROUP_FIELDS_VIEW_9,
      GROUP_FIELDS_VIEW_10,
      GROUP_FIELDS_VIEW_11,
      GROUP_FIELDS_VIEW_12,
      GROUP_FIELDS_VIEW_13,
      GROUP_FIELDS_VIEW_14,
      GROUP_FIELDS_VIEW_15,
      GROUP_FIELDS_VIEW_16,
      GROUP_FIELDS_VIEW_17,
      GROUP_FIELDS_VIEW_18,
      GROUP_FIELDS_VIEW_19,
      GROUP_FIELDS_VIEW_20
   ),
   /**
    * Unlike most roles here, this one requires the DEVICE address function rather than WEB.
    */
   CAMERA_AGENT(WebServerConfig.AddressFunction.DEVICE, EXTERNAL_AGENT_CONNECT),
   DMZ_EXPORT_SERVER(WebServerConfig.AddressFunction.WEB, EXPORT_DMZ_RETRIEVE, EXPORT_DMZ_POST_AUDIT_EVENTS),
   AUTHENTICATION_CLIENT(WebServerConfig.AddressFunction.WEB, NATIVE_USER_AUTHENTICATE),
   USER_IMPORT_TOOL(
      WebServerConfig.AddressFunction.WEB,
      USER_VIEW_ALL,
      USER_GROUP_VIEW_ALL,
      USER_CHANGE_TOUCH_ASSIGN_ALL,
      USER_ENABLE_ALL,
      USER_DISABLE_ALL,
      USER_EDIT_DISPLAY_NAME_ALL,
      USER_GROUP_EDIT_DISPLAY_NAME_ALL,
      USER_ENFORCE_PASSWORD_CHANGE_ALL,
      USER_UNENFORCE_PASSWORD_CHANGE_ALL,
      USER_ADD_NETWORK_ALL,
      USER_GROUP_ADD_NETWORK_ALL,
      USER_EDIT_NETWORK_ALL,
      USER_GROUP_EDIT_NETWORK_ALL,
      USER_REMOVE_NETWORK_ALL,
      USER_GROUP_REMOVE_NETWORK_ALL,
      USER_CHANGE_PASSWORD_ALL,
      USER_SET_PASSWORD_FOR_NEW,
      USER_EDIT_SHARING_ALL,
      USER_GROUP_EDIT_SHARING_ALL,
      USER_EDIT_ROLES_ALL,
      USER_GROUP_EDIT_ROLES_ALL,
      USER_CREATE,
      USER_GROUP_CREATE,
      USER_EDIT_EMAIL_ALL,
      USER_EDIT_MOBILE_ALL,
      USER_TEST_EMAIL_NOTIFICATION_ALL,
      USER_TEST_MOBILE_NOTIFICATION_ALL,
      USER_EDIT_AUTHENTICATION_ID_ALL,
      USER_EDIT_USER_PROPERTY_ALL,
      USER_EDIT_2FA_ANY,
      USER_DELETE_ALL,
      USER_GROUP_DELETE_ALL,
      USER_EDIT_EXTERNAL_APP_CONFIG_ALL,
      USER_EDIT_SILO_ALL,
      USER_ASSIGN_HIGHER_PRIVILEGE_ROLES,
      SILOS_EDIT,
      USER_REASSIGN,
      USER_EDIT_GROUPS_ALL,
      USER_GROUP_EDIT_GROUPS_ALL,
      USER_VIEW_PERM_REPORT_ALL,
      USER_GROUP_VIEW_PERM_REPORT_ALL,
      USER_VIEW_BLUETOOTH_PAIRING_ALL,
      USER_REMOVE_BLUETOOTH_PAIRING_ALL,
      MOBILE_APP_PROVISION_ALL,
      AUDIT_ADD_MIDDLEWARE_EVENT,
      WIFI_PASSWORD_VIEW,
      USER_IMPORT_TOOL_SETTINGS_VIEW,
      USER_IMPORT_TOOL_SETTINGS_EDIT,
      USER_VIEW_DEVICE_AFFINITY_ALL,
      USER_CLEAR_DEVICE_AFFINITY_ALL,
      USER_EDIT_SAME_TIER,
      USER_EDIT_HIGHER_TIER,
      USER_ASSIGN_SAME_TIER_ROLES,
      USER_SEARCH_ANALYTICS_TRACKING_ID
   ),
   /**
    * Has an empty set and is not SUPER_AGENT, so hasPermission returns false for every permission.
    */
   USES_SYSTEM_ROLE(WebServerConfig.AddressFunction.WEB),
   /**
    * Some permissions appear more than once in this list, for example INCIDENT_PUSH_ALL and
    * INCIDENT_ANON_SHARE_ALL. The EnumSet keeps one copy of each, so the repeats have no effect on
    * the result.
    */
   INCIDENT_MANIPULATOR(
      WebServerConfig.AddressFunction.WEB,
      INCIDENT_CREATE_EMPTY,
      INCIDENT_CREATE_CUSTOM_ANON_SHARE,
      INCIDENT_CREATE_FROM_EVIDENCE,
      INCIDENT_ACCESS_ALL,
      INCIDENT_ACCESS_DELETED_ALL,
      INCIDENT_CHANGE_OWNER_ALL,
      INCIDENT_SHARE_ALL,
      INCIDENT_VIEW_SHARE_ALL,
      INCIDENT_EDIT_ALL,
      INCIDENT_PLAY_CLIPS_ALL,
      INCIDENT_EXPORT_ALL,
      INCIDENT_DELETE_ALL,
      INCIDENT_PUSH_ALL,
      INCIDENT_REINSTATE_ALL,
      INCIDENT_PUSH_ALL,
      INCIDENT_PULL_ALL,
      INCIDENT_ANON_SHARE_ALL,
      INCIDENT_RESTRICT_ALL,
      INCIDENT_ANON_SHARE_ALL,
      INCIDENT_ADD_ATTACHMENT_ALL,
      INCIDENT_VIEW_ATTACHMENT_ALL,
      INCIDENT_DELETE_ATTACHMENT_ALL,
      INCIDENT_CLONE_ALL,
      INCIDENT_BULK_EDIT,
      INCIDENT_SEARCH,
      INCIDENT_VIEW_LOCATION_ALL,
      INCIDENT_EDIT_LOCATION_ALL,
      INCIDENT_VIEW_AUDIT_LOG_ALL,
      VIDEO_ACCESS_ALL,
      VIDEO_ADD_TO_INCIDENT_ALL,
      INCIDENT_USE_VIDEO_AS_EVIDENCE,
      INCIDENT_USE_RECORDING_AS_EVIDENCE,
      INCIDENT_ADD_CLIPS,
      VIDEO_LIST_RESTRICTED,
      VIDEO_ADD_TO_INCIDENT_RESTRICTED,
      INCIDENT_LIST_RESTRICTED_ALL,
      INCIDENT_SEARCH_ONLY_SHARED,
      INCIDENT_SEARCH_ONLY_EXTERNAL_LINK,
      INCIDENT_SEARCH_ADVANCED_FILTER,
      INCIDENT_USE_SAVED_SEARCH,
      INCIDENT_VIEW_LOCATION_ALL,
      INCIDENT_EDIT_LOCATION_ALL,
      INCIDENTCLIP_EDIT_BOUNDS_NEW,
      INCIDENTCLIP_EDIT_BOUNDS_EXISTING,
      INCIDENTCLIP_EDIT_BOUNDS_CLONED,
      INCIDENTCLIP_REDACT_NEW,
      INCIDENTCLIP_REDACT_EXISTING,
      INCIDENTCLIP_REDACT_CLONED,
      INCIDENTCLIP_DELETE_EXISTING,
      INCIDENTCLIP_DELETE_CLONED,
      INCIDENTCLIP_EDIT_NOTES_NEW,
      INCIDENTCLIP_EDIT_NOTES_EXISTING,
      INCIDENTCLIP_EDIT_NOTES_CLONED,
      INCIDENTCLIP_EDIT_BOOKMARKS_NEW,
      INCIDENTCLIP_EDIT_BOOKMARKS_EXISTING,
      INCIDENTCLIP_EDIT_BOOKMARKS_CLONED,
      INCIDENTCLIP_SELECT_STREAM_NEW,
      INCIDENTCLIP_SELECT_STREAM_EXISTING,
      INCIDENTCLIP_SELECT_STREAM_CLONED,
      INCIDENT_CREATE_COMPOSITE_NEW,
      INCIDENT_CREATE_COMPOSITE_EXISTING,
      INCIDENT_CREATE_COMPOSITE_CLONED,
      INCIDENT_EDIT_COMPOSITE_NEW,
      INCIDENT_EDIT_COMPOSITE_EXISTING,
      INCIDENT_EDIT_COMPOSITE_CLONED,
      INCIDENT_DELETE_COMPOSITE_NEW,
      INCIDENT_DELETE_COMPOSITE_EXISTING,
      INCIDENT_DELETE_COMPOSITE_CLONED,
      INCIDENT_CREATE_FROM_INCIDENT,
      INCIDENT_ADD_TO_EXISTING_INCIDENT,
      INCIDENT_ADD_TO_INCIDENT_OWNED,
      INCIDENT_ADD_TO_INCIDENT_SHARED,
      INCIDENT_ADD_TO_INCIDENT_SUPERVISED,
      INCIDENT_ADD_TO_INCIDENT_ALL,
      GROUP_FIELDS_VIEW_1,
      GROUP_FIELDS_VIEW_2,
      GROUP_FIELDS_VIEW_3,
      GROUP_FIELDS_VIEW_4,
      GROUP_FIELDS_VIEW_5,
      GROUP_FIELDS_VIEW_6,
      GROUP_FIELDS_VIEW_7,
      GROUP_FIELDS_VIEW_8,
      GROUP_FIELDS_VIEW_9,
      GROUP_FIELDS_VIEW_10,
      GROUP_FIELDS_VIEW_11,
      GROUP_FIELDS_VIEW_12,
      GROUP_FIELDS_VIEW_13,
      GROUP_FIELDS_VIEW_14,
      GROUP_FIELDS_VIEW_15,
      GROUP_FIELDS_VIEW_16,
      GROUP_FIELDS_VIEW_17,
      GROUP_FIELDS_VIEW_18,
      GROUP_FIELDS_VIEW_19,
      GROUP_FIELDS_VIEW_20
   ),
   VIDEO_EDGE_NVR(WebServerConfig.AddressFunction.WEB, PssPermission.VIDEO_EDGE_NVR),
   MOBILE_APP(WebServerConfig.AddressFunction.DEVICE, MOBILE_APP_CONFIG_UPDATE, EXTERNAL_AGENT_CONNECT),
   TVM_AGENT(WebServerConfig.AddressFunction.DEVICE, EXTERNAL_AGENT_CONNECT),
   DEMS_MIGRATION_TOOL(WebServerConfig.AddressFunction.WEB, PssPermission.DEMS_MIGRATION),
   BAS_AGENT(WebServerConfig.AddressFunction.DEVICE, PssPermission.BAS_AGENT_CONNECT),
   BAS_AGENT_BOOTSTRAP(WebServerConfig.AddressFunction.DEVICE, PssPermission.BAS_BOOTSTRAP),
   /**
    * Grants viewing live stats, storage configuration and licences only.
    */
   API_MONITORING(WebServerConfig.AddressFunction.WEB, PssPermission.VIEW_LIVE_STATS, PssPermission.STORAGE_CONFIG_VIEW,
                  PssPermission.LICENCES_VIEW);
   
   
   /**
    * The address function a key with this role must be used through. It is never null, because the
    * constructor asserts this whenever assertions are enabled.
    */
   private final WebServerConfig.AddressFunction requiredFunction;
   /**
    * Held per constant for the life of the JVM.
    */
   private final EnumSet<PssPermission> permissions;
   
   /**
    * The varargs array may be empty, as for SUPER_AGENT and USES_SYSTEM_ROLE.
    */
   ApiKeyRole(WebServerConfig.AddressFunction function, PssPermission... permissions)
   {
      // Checked only when the JVM runs with assertions enabled; otherwise a null function is
      // stored as given.
      assert function != null;
      this.requiredFunction = function;
      // EnumSet.copyOf on a plain collection throws IllegalArgumentException when the collection
      // is empty, so the empty case is built with noneOf instead.
      this.permissions = (permissions.length == 0) ? EnumSet.noneOf(PssPermission.class) 
                                                   : EnumSet.copyOf(Arrays.asList(permissions));
   }
   
   public WebServerConfig.AddressFunction getRequiredFunction()
   {
      return requiredFunction;
   }
   
   public boolean hasPermission(PssPermission permission)
   {
      // SUPER_AGENT short-circuits before the set lookup; every other role answers purely from its
      // listed permissions.
      return (this == SUPER_AGENT) || permissions.contains(permission);
   }
   
   public boolean isAdmin()
   {
      return this == SUPER_AGENT;
   }
   
   public boolean isUserImportTool()
   {
      return this == USER_IMPORT_TOOL;
   }

   public Set<PssPermission> getPermissions()
   {
      // Returns the role's own EnumSet rather than a copy, so any change made through it alters
      // the role everywhere it is used.
      return permissions;
   }
}
