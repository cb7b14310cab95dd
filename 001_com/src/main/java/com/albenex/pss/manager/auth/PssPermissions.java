/*
 * Holds two permission sets that sit beside role configuration: a fixed set granted to silo users,
 * built once at class load, and a set of permissions switched off because a licensed feature or a
 * setting is absent. updateForSettings rebuilds the switched-off set from PssOptionalFeature
 * checks and the given Settings. isDisabled reads whatever set the last call stored, and until the
 * first call nothing is disabled. has and hasSpecific pass the question to a
 * UserPermissionProvider and treat a null provider as having no permission. The silo set is never
 * filtered against the disabled set here, so a permission can sit in both.
 */
package com.albenex.pss.manager.auth;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.logic.SpecificActionPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.model.Settings;

import java.util.EnumSet;

public class PssPermissions {

	/**
	 * Permissions that are to be disabled/enforced no matter what the role configuration.
	 */
	private static EnumSet<PssPermission> DISABLED_PERMISSIONS = EnumSet.noneOf(PssPermission.class);
	
	/**
	 * Filled once by the static block below. Each step adds to the set, and the final removeAll
	 * runs last, so its entries are withheld even when a category added earlier contains them.
	 */
	public static final EnumSet<PssPermission> SILO_USER_PERMISSIONS = EnumSet.noneOf(PssPermission.class);
	
	static {
		// Takes every permission in the listed categories. Any all-scope or higher-tier entries
		// among them that appear in the removeAll list at the end of this block are taken back out
		// there.
		SILO_USER_PERMISSIONS.addAll(PssPermission.getCategoryPermissions(
				PssPermissionCategory.VIDEO, PssPermissionCategory.INCIDENT, PssPermissionCategory.INCIDENT_CLIP,
				PssPermissionCategory.DEVICE, PssPermissionCategory.DEVICE_ASSIGNMENT, PssPermissionCategory.DEVICE_STREAMING,
				PssPermissionCategory.LOGIN, PssPermissionCategory.FIELD_PERMISSION_GROUPS, PssPermissionCategory.ACCESSIBILITY,
				PssPermissionCategory.USER));
		
		// Export rights are added one by one rather than by category. They cover only the own and
		// supervised scopes of managing, viewing audit logs and anonymous sharing.
		SILO_USER_PERMISSIONS.addAll(EnumSet.of(PssPermission.EXPORT_MANAGE_OWN,
				PssPermission.EXPORT_MANAGE_SUPERVISED,
				PssPermission.EXPORT_VIEW_AUDIT_LOG_OWNED,
				PssPermission.EXPORT_VIEW_AUDIT_LOG_SUPERVISED,
				PssPermission.EXPORT_ANON_SHARE_OWN,
				PssPermission.EXPORT_ANON_SHARE_SUPERVISED));
		
		SILO_USER_PERMISSIONS.add(PssPermission.LANGUAGE_SELECT);
		SILO_USER_PERMISSIONS.add(PssPermission.ASSET_IMPORT);
		SILO_USER_PERMISSIONS.add(PssPermission.RECORDER_CONFIGURE_WITH_QR_CODE);
						
		// All three provisioning scopes are granted here, including ALL. updateForSettings can
		// still disable them when devices are not licensed, but that only shows through
		// isDisabled, not in this set.
		SILO_USER_PERMISSIONS.addAll(EnumSet.of(
				PssPermission.MOBILE_APP_PROVISION_SELF,
				PssPermission.MOBILE_APP_PROVISION_SUPERVISED,
				PssPermission.MOBILE_APP_PROVISION_ALL));
		
		SILO_USER_PERMISSIONS.addAll(EnumSet.of(
				PssPermission.NOTIFICATION_RECEIVE_STREAM_ME,
				PssPermission.NOTIFICATION_RECEIVE_STREAM_SUPERVISED));
		
		SILO_USER_PERMISSIONS.addAll(EnumSet.of(
				PssPermission.RECORDER_CONFIGURE_CUSTOM_STATUS,
				PssPermission.RECORDER_CONFIGURE_NAME,
				PssPermission.RECORDER_SET_SERVICE_REQUIRED,
				PssPermission.RECORDER_CLEAR_SERVICE_REQUIRED,
				PssPermission.RECORDER_CONFIGURE_AUTO_UPGRADE,
				PssPermission.RECORDER_CONFIGURE_IP,
				PssPermission.RECORDER_CONFIGURE_TOUCH_ASSIGN,
				PssPermission.RECORDER_CONFIGURE_FORCE_UNASSIGN,
				PssPermission.RECORDER_RESET,
				PssPermission.RECORDER_UPGRADE_FIRMWARE));
		
		// Permissions withheld from silo users
		SILO_USER_PERMISSIONS.removeAll(EnumSet.of(
				PssPermission.LOGIN_SWING_UI,
				PssPermission.RECORDER_TOUCH_ASSIGN_ALL,
				PssPermission.RECORDER_VIEW_REMOTE,
				PssPermission.VIDEO_ACCESS_ALL,
				PssPermission.VIDEO_ACCESS_DELETED_ALL,
				PssPermission.INCIDENT_ACCESS_ALL,
				PssPermission.INCIDENT_ACCESS_DELETED_ALL,
				PssPermission.USER_CREATE,
				PssPermission.USER_ASSIGN_HIGHER_PRIVILEGE_ROLES,
				PssPermission.USER_EDIT_SILO_ALL, 
				PssPermission.RECORDER_VIEW_FORGOTTEN,
				PssPermission.USER_ASSIGN_SAME_TIER_ROLES,
				PssPermission.USER_EDIT_HIGHER_TIER,
				PssPermission.USER_EDIT_SAME_TIER
				));
	}
	
	/**
	 * A null provider counts as having no permission, so callers can pass a provider that may be
	 * absent without checking it first.
	 */
	public static boolean has(UserPermissionProvider permProvider, PssPermission permission) {
		return permProvider != null && permProvider.hasPermission(permission);
	}
	
	/**
	 * Follows the same null rule as has, for an action on one object identified by its type and
	 * id.
	 */
	public static boolean hasSpecific(UserPermissionProvider permProvider, SpecificActionPermission.ObjectType objectType, long id, SpecificActionPermission.ActionType action) {
		return permProvider != null && permProvider.hasSpecificPermission(objectType, id, action);
	}
	
	/**
	 * Reads the set stored by the last updateForSettings call. Before any call that set is empty,
	 * so this returns false for every permission.
	 */
	public static boolean isDisabled(PssPermission perm) {
		return DISABLED_PERMISSIONS.contains(perm);
	}

	/**
	 * Internal method that should be called when the settings are updated
	 * Updates the backing set of disabled permissions
	 * @param settings The settings object
	 */
	public static void updateForSettings(Settings settings){

		// Game plan here is to disable permissions that aren't relevant for the enabled features
		// As such, we start with an empty set then add
		EnumSet<PssPermission> disabled = EnumSet.noneOf(PssPermission.class);
		
		// Assisted Redaction
		if (!PssOptionalFeature.hasAssistedRedaction()
				|| settings.getComputerAnalysisSettings() == null
				|| !settings.getComputerAnalysisSettings().enabled) {
			// The enclosing block is entered for three different reasons, but the
			// COMPUTER_ANALYSIS_* permissions are disabled only when the feature itself is
			// unlicensed. For example, with the feature licensed but
			// getComputerAnalysisSettings().enabled false, only the two
			// INCIDENT_*_COMPUTER_ANALYSES permissions below are disabled, and the analysis
			// settings stay reachable.
			if (!PssOptionalFeature.hasAssistedRedaction()){
				disabled.add(PssPermission.COMPUTER_ANALYSIS_MANAGE_ALL);
				disabled.add(PssPermission.COMPUTER_ANALYSIS_MANAGE_OWN);
				disabled.add(PssPermission.COMPUTER_ANALYSIS_MANAGE_SUPERVISED);
				disabled.add(PssPermission.COMPUTER_ANALYSIS_SETTINGS_EDIT);
				disabled.add(PssPermission.COMPUTER_ANALYSIS_SETTINGS_VIEW);
			}
			disabled.add(PssPermission.INCIDENT_CREATE_COMPUTER_ANALYSES);
			disabled.add(PssPermission.INCIDENT_USE_COMPUTER_ANALYSES);
		}
		
		// Media Properties
		if (!PssOptionalFeature.hasMediaProps()) {
			disabled.add(PssPermission.VIDEO_EDIT_CUSTOM_FIELD_ALL);
			disabled.add(PssPermission.VIDEO_EDIT_CUSTOM_FIELD_OWNED);
			disabled.add(PssPermission.VIDEO_EDIT_CUSTOM_FIELD_SUPERVISED);
			disabled.add(PssPermission.VIDEO_EDIT_CUSTOM_FIELD_SHARED);
		}
				
		// ASSET IMPORT
		if (!PssOptionalFeature.hasAssetImport()) {
			// ASSET_IMPORT is also granted in SILO_USER_PERMISSIONS. That set is not changed here;
			// only the disabled set is.
			disabled.add(PssPermission.ASSET_IMPORT);
			disabled.add(PssPermission.ANTIVIRUS_POLICY_VIEW);
			disabled.add(PssPermission.ANTIVIRUS_POLICY_EDIT);
		}
				
		if (!PssOptionalFeature.hasMediaPreparations()) {
			disabled.add(PssPermission.MEDIA_PREPARATIONS_OWNED);
			disabled.add(PssPermission.MEDIA_PREPARATIONS_SHARED);
			disabled.add(PssPermission.MEDIA_PREPARATIONS_SUPERVISED);
			disabled.add(PssPermission.MEDIA_PREPARATIONS_ALL);			
		}
		
		// settings is dereferenced here whenever streaming is unlicensed, and in the redaction
		// check whenever assisted redaction is licensed, so a null Settings throws in those cases.
		// The streaming settings are disabled only when the licence is missing and the RTSP server
		// is also off; either one alone keeps them enabled.
		if (!PssOptionalFeature.hasStreaming() && !settings.isRtspServerEnabled()) {
			disabled.add(PssPermission.STREAMING_SETTINGS_VIEW); 
			disabled.add(PssPermission.STREAMING_SETTINGS_EDIT);		
		}
				
		if (!PssOptionalFeature.hasClearance()) {
			disabled.add(PssPermission.CLEARANCE_SETTINGS_VIEW);
			disabled.add(PssPermission.CLEARANCE_SETTINGS_EDIT);
		}
		
		// Without the devices feature this switches off recorder, dock controller, vehicle, device
		// profile and mobile app settings permissions. The mobile app provisioning and use
		// permissions come from a second hasDevices check further down, and both checks add to the
		// same set.
		if (!PssOptionalFeature.hasDevices()) {
			disabled.add(PssPermission.RECORDER_VIEW_UNASSIGNED);
			disabled.add(PssPermission.RECORDER_VIEW_ALL_ASSIGNED);
			disabled.add(PssPermission.RECORDER_VIEW_OWN);
			disabled.add(PssPermission.RECORDER_VIEW_SUPERVISED);
			disabled.add(PssPermission.RECORDER_VIEW_REMOTE);
			disabled.add(PssPermission.RECORDER_BULK_EDIT);
			disabled.add(PssPermission.RECORDER_ASSIGN_ALL);
			disabled.add(PssPermission.RECORDER_ASSIGN_OWN);
			disabled.add(PssPermission.RECORDER_ASSIGN_SUPERVISED);
			disabled.add(PssPermission.RECORDER_CONFIGURE_WITH_QR_CODE);
			disabled.add(PssPermission.RECORDER_PRE_ASSIGN);
			disabled.add(PssPermission.DOCK_CONTROLLERS_VIEW);
			disabled.add(PssPermission.DOCK_CONTROLLERS_MANAGE);
			disabled.add(PssPermission.DOCK_CONTROLLERS_BULK_EDIT);
			disabled.add(PssPermission.RECORDER_VIEW_ON_DASHBOARD_OWN);
			disabled.add(PssPermission.RECORDER_VIEW_ON_DASHBOARD_SUPERVISED);
			disabled.add(PssPermission.DEVICE_SETTINGS_VIEW);
			disabled.add(PssPermission.DEVICE_PROFILES_VIEW);
			disabled.add(PssPermission.DEVICE_PROFILE_IMPORT);
			disabled.add(PssPermission.DEVICE_PROFILES_EDIT);
			disabled.add(PssPermission.ACCESSKEY_VIEW);
			disabled.add(PssPermission.ACCESSKEY_EDIT);
			disabled.add(PssPermission.DEVICE_IMAGES_VIEW);
			disabled.add(PssPermission.DEVICE_IMAGES_EDIT);
			disabled.add(PssPermission.DOCK_CONTROLLER_IMAGES_VIEW);
			disabled.add(PssPermission.DOCK_CONTROLLER_IMAGES_EDIT);
			disabled.add(PssPermission.DEVICE_FIRMWARE_SETTINGS_VIEW);
			disabled.add(PssPermission.DEVICE_FIRMWARE_SETTINGS_EDIT);
			disabled.add(PssPermission.DEVICE_TIMECODE_TRACK_VIEW);
			disabled.add(PssPermission.DEVICE_TIMECODE_TRACK_EDIT);
			disabled.add(PssPermission.STREAMING_SERVER_VIEW);
			disabled.add(PssPermission.STREAMING_SERVER_EDIT);
			disabled.add(PssPermission.RECORDER_VIEW_FORGOTTEN);
			disabled.add(PssPermission.VEHICLE_CONFIG_DOWNLOAD);
			disabled.add(PssPermission.VEHICLE_EDIT); 
			disabled.add(PssPermission.VEHICLE_VIEW);
			disabled.add(PssPermission.VEHICLE_OPERATE);
			disabled.add(PssPermission.VEHICLE_IMAGES_EDIT);
			disabled.add(PssPermission.VEHICLE_IMAGES_VIEW);
			disabled.add(PssPermission.VEHICLE_NETWORK_PROFILES_EDIT);
			disabled.add(PssPermission.VEHICLE_NETWORK_PROFILES_VIEW);
			disabled.add(PssPermission.VEHICLE_NETWORK_PROFILE_EXPORT);
			disabled.add(PssPermission.VEHICLE_NETWORK_PROFILE_IMPORT);
			disabled.add(PssPermission.DOCK_CONTROLLER_SETTINGS_VIEW);
			disabled.add(PssPermission.DOCK_CONTROLLER_SETTINGS_EDIT);
			disabled.add(PssPermission.MOBILE_APP_SETTINGS_VIEW);
			disabled.add(PssPermission.MOBILE_APP_SETTINGS_EDIT);
		}
		
		if (!PssOptionalFeature.hasTvm()) {
			disabled.add(PssPermission.TVM_MODE);
			disabled.add(PssPermission.TVM_WALL_VIEW);
			disabled.add(PssPermission.TVM_WALL_UPDATE);
		}
				
		if (!PssOptionalFeature.hasLegacyIncidentAttachments()) {
			disabled.add(PssPermission.INCIDENT_ADD_ATTACHMENT_OWNED);
			disabled.add(PssPermission.INCIDENT_ADD_ATTACHMENT_SHARED);
			disabled.add(PssPermission.INCIDENT_ADD_ATTACHMENT_SUPERVISED);
			disabled.add(PssPermission.INCIDENT_ADD_ATTACHMENT_ALL);
		}
		
		// Always disabled
		disabled.add(PssPermission.INCIDENT_CCVAULT_COMMIT_OWNED);
		disabled.add(PssPermission.INCIDENT_CCVAULT_COMMIT_SHARED);
		disabled.add(PssPermission.INCIDENT_CCVAULT_COMMIT_SUPERVISED);
		disabled.add(PssPermission.INCIDENT_CCVAULT_COMMIT_ALL);
		
		// Like the INCIDENT_CCVAULT_COMMIT permissions, these four are added on every call
		// whatever the licences.
		disabled.add(PssPermission.XXX_THUMBNAIL_SETTINGS_VIEW); 
		disabled.add(PssPermission.XXX_THUMBNAIL_SETTINGS_EDIT);
		disabled.add(PssPermission.XXX_PLAYER_SETTINGS_VIEW);
		disabled.add(PssPermission.XXX_PLAYER_SETTINGS_EDIT);
		
		if (!PssOptionalFeature.hasDevices()) {
			disabled.add(PssPermission.MOBILE_APP_PROVISION_ALL);
			disabled.add(PssPermission.MOBILE_APP_PROVISION_SUPERVISED);
			disabled.add(PssPermission.MOBILE_APP_PROVISION_SELF);
			disabled.add(PssPermission.MOBILE_APP_ALLOWED);
			disabled.add(PssPermission.MOBILE_APP_VIEW_FINDER);
			disabled.add(PssPermission.MOBILE_APP_PLAY_VIDEOS);
			disabled.add(PssPermission.MOBILE_APP_METADATA_VIEW_EDIT);
			disabled.add(PssPermission.MOBILE_APP_SYSTEM_VIEW);
		}
		// Streaming from the mobile app needs both the devices and companion app licences, so
		// missing either one disables MOBILE_APP_ALLOW_STREAMING.
		if (!PssOptionalFeature.hasDevices() || !PssOptionalFeature.hasCompanionApp()) {
			disabled.add(PssPermission.MOBILE_APP_ALLOW_STREAMING);
		}
		
		if (!PssOptionalFeature.hasOnvifPssAuth()) {
			disabled.add(PssPermission.RECORDER_VIEW_RTSP_ALL);
			disabled.add(PssPermission.RECORDER_VIEW_RTSP_SUPERVISED);
			disabled.add(PssPermission.RECORDER_VIEW_RTSP_OWNED);
		}
		
		if (!PssOptionalFeature.hasIncidents()) {
			// Disables whole categories by scanning every enum constant, so any constant in
			// INCIDENT, INCIDENT_CLIP or COMPUTER_ANALYSIS is covered without being listed. The
			// explicit adds below catch related permissions that may sit in other categories, and
			// adding one that is already present leaves the EnumSet unchanged.
			for (PssPermission p : PssPermission.values()) {
				if (p.getCategory() == PssPermissionCategory.INCIDENT || 
						p.getCategory() == PssPermissionCategory.INCIDENT_CLIP || 
						p.getCategory() == PssPermissionCategory.COMPUTER_ANALYSIS ) {
					disabled.add(p);
				}
			}
			
			disabled.add(PssPermission.INCIDENT_CREATE_FROM_EVIDENCE);
			disabled.add(PssPermission.INCIDENT_CREATE_FROM_BULK);
			disabled.add(PssPermission.INCIDENT_USE_VIDEO_AS_EVIDENCE);
			disabled.add(PssPermission.INCIDENT_USE_RECORDING_AS_EVIDENCE);
			disabled.add(PssPermission.INCIDENT_ADD_CLIPS);
			disabled.add(PssPermission.INCIDENT_USE_SAME_OPERATOR_FOOTAGE_AS_EVIDENCE);
			disabled.add(PssPermission.INCIDENT_CCVAULT_COMMIT_ALL);
			disabled.add(PssPermission.INCIDENT_CCVAULT_COMMIT_OWNED);
			disabled.add(PssPermission.INCIDENT_CCVAULT_COMMIT_SHARED);
			disabled.add(PssPermission.INCIDENT_CCVAULT_COMMIT_SUPERVISED);
			disabled.add(PssPermission.INCIDENT_EXPORTS_SETTINGS_VIEW);
			disabled.add(PssPermission.INCIDENT_EXPORTS_SETTINGS_EDIT);
			disabled.add(PssPermission.COMPUTER_ANALYSIS_SETTINGS_VIEW);
			disabled.add(PssPermission.COMPUTER_ANALYSIS_SETTINGS_EDIT);
		}
		
		if (!PssOptionalFeature.hasUserImportTool()) {
			disabled.add(PssPermission.USER_IMPORT_TOOL_SETTINGS_VIEW);
			disabled.add(PssPermission.USER_IMPORT_TOOL_SETTINGS_EDIT);
		}
		
		// Automatic incident creation needs both media properties and incidents, so losing either
		// licence disables its settings.
		if (!PssOptionalFeature.hasMediaProps() || !PssOptionalFeature.hasIncidents()) {
			disabled.add(PssPermission.AUTO_INCIDENT_CREATION_SETTINGS_VIEW);
			disabled.add(PssPermission.AUTO_INCIDENT_CREATION_SETTINGS_EDIT);
		}
		
		if (!PssOptionalFeature.hasGrid()) {
			disabled.add(PssPermission.GRID_STATUS_VIEW);
			disabled.add(PssPermission.GRID_CONFIG_VIEW);
			disabled.add(PssPermission.GRID_CONFIG_EDIT);
		}
		
		if (!PssOptionalFeature.hasApiKeyBearerAuth()) {
			disabled.add(PssPermission.API_KEY_BEARER_SETTINGS_VIEW);
			disabled.add(PssPermission.API_KEY_BEARER_SETTINGS_EDIT);
		}
		
		if (!PssOptionalFeature.hasFips()) {
			disabled.add(PssPermission.CRYPTOGRAPHY_SETTINGS_VIEW);
			disabled.add(PssPermission.CRYPTOGRAPHY_SETTINGS_EDIT);
		}
		
		if (!PssOptionalFeature.hasBas()) {
			disabled.add(PssPermission.DOCK_CONTROLLER_BAS_SETTINGS_EDIT);
		}
		
		if(!PssOptionalFeature.hasCCEvidenceRecordings()){
			disabled.add(PssPermission.MANAGE_CCE_EXPORT_VIEW);
		}
		if(!PssOptionalFeature.hasRoutineRecording()){
			disabled.add(PssPermission.VIDEO_LIST_ROUTINE);
			disabled.add(PssPermission.VIDEO_PLAY_ROUTINE);
			disabled.add(PssPermission.VIDEO_CONTROL_ROUTINE);
			disabled.add(PssPermission.VIDEO_VIEW_AUDIT_LOG_ROUTINE);
			disabled.add(PssPermission.VIDEO_DOWNLOAD_ROUTINE);
			disabled.add(PssPermission.VIDEO_ADD_TO_INCIDENT_ROUTINE);
		}
		
		// The new set replaces the old one in a single assignment, so permissions re-enabled by a
		// licence or setting change drop out. The live field is never cleared and refilled in
		// place.
		DISABLED_PERMISSIONS = disabled;
	}
}
