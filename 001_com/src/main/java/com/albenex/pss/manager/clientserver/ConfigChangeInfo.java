/*
 * Records, in public mutable fields, which parts of the server configuration a save changed,
 * together with the changed user, profile and API key objects. Code that applies an update sets
 * the flags and fills the maps. hasChanges then decides whether anything needs acting on, and
 * hasChangesForWorker tests a smaller subset. Flags default to false and object fields to null, so
 * a fresh instance reports no change.
 */
package com.albenex.pss.manager.clientserver;

import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.VehicleNetworkProfile;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.List;
import java.util.Map;

public class ConfigChangeInfo {
	/**
	 * There are no accessors, so callers write these fields directly.
	 */
	public boolean shareableKeysUpdated;
	public boolean replicationSettingsUpdated;
	public boolean rolesUpdated;

	public boolean usersUpdated;
	/**
	 * Per-user change details keyed by a Long id, read alongside usersUpdated. hasChanges looks
	 * only at the flag, never at this map.
	 */
	public Map <Long, UserChangeInfo> updatedUserOrGroupMap;

	/**
	 * hasChanges does not consult this list; the flag it checks for deletions is apiKeyDeleted.
	 */
	public List<ApiKey> deletedApiKeys;
	public boolean deviceProfilesUpdated;
	/**
	 * Changed device profiles keyed by id. As with the Wi-Fi and vehicle network maps below, only
	 * the companion flag counts in hasChanges.
	 */
	public Map<Long, DeviceProfile> updatedDeviceProfiles;

	public boolean wifiProfilesUpdated;
	public Map<Long, WifiProfile> updatedWifiProfiles;

	public boolean vehicleNetworkProfilesUpdated;
	public Map<Long, VehicleNetworkProfile> updatedVehicleNetworkProfiles;

	/**
	 * Has no separate flag: in hasChanges, being non-null alone counts as a change.
	 */
	public Long newMaxUserDbVersion;
	public boolean passwordComplexityUpdated;

	public boolean customFieldsUpdated;
	public boolean rtspSettingsUpdated;
	public boolean rtspOutputsUpdated;
	public boolean footageDeletionPolicyUpdated;
	public boolean reportsDeletionPolicyUpdated;
	public boolean exportsDeletionPolicyUpdated;

	public boolean incidentsDeletionPolicyUpdated;

	public boolean themeResourcesChanged;
	public boolean timeZoneUpdated;
	public boolean silosUpdated;
	public boolean tfaTypeUpdated;

	public boolean externalAppConfigEnabledChanged;

	public boolean centralManagerUpdated;

	public boolean vdsSiteSettingsUpdated;
	public boolean vdsServerSettingsUpdated;

	public boolean clearanceAuthUpdated;
	public boolean vdsSynchroniseSiteClocksUpdated;

	public boolean deviceImageSettingsUpdated;
	public boolean deviceImagesUpdated;

	public boolean globalTouchAssignSettingsChanged;
	public boolean fileSpaceWarningConfigurationUpdated;

	public boolean mapSettingsUpdated;
	public boolean downloadConfigUpdated;

	public boolean thumbnailExpressionsUpdated;
	public boolean ccVaultV2ConfigUpdated;

	public boolean companionAppCaKeysUpdated;
	public boolean timecodeTrackConfigChanged;

	public boolean streamingServerConfigChanged;
	public boolean mobileAppSettingsChanged;

	public boolean playbackReasonPolicyUpdated;
	public boolean emailPropertiesConfigChanged;

	public boolean deviceMaintenancePropertiesChanged;
	public boolean selfServiceConfigChanged;

	public boolean authRealmConfigChanged;
	public boolean globalDeviceProfileSettingsChanged;

	public boolean autoIncidentCreationSettingsUpdated;
	public boolean opswatPolicySettingsChanged;

	public boolean importExportConfigUpdated;

	public boolean userPairingProfileChanged;
	/**
	 * Like newMaxUserDbVersion, any non-null value counts as a change in hasChanges.
	 */
	public Long newMaxUserPairingDbVersion;

	public boolean importProfilesUpdated;
	public boolean exportProfilesUpdated;

	public boolean userImportSettingsChanged;
	public boolean privilegeElevationTimeoutChanged;

	public boolean apiKeyDeleted;
	public boolean bluetoothMacRangeChanged;

	public boolean gridCoreSettingsUpdated;
	public boolean auditLogsDeletionPolicyUpdated;

	public boolean loginByEmailSettingsChanged;
	public boolean footageSigningTrustAnchorsChanged;
	public boolean activeFootageSigningCaChanged;
	public boolean footageSigningEnabledChanged;

	// Device maintenance
	public boolean deviceMaintenanceDockedEnabledChanged;
	public boolean deviceScheduledMaintenanceEnabledChanged;
	public boolean deviceScheduledMaintenanceHourChanged;

	public boolean apiKeySettingsChanged;
	public boolean apiKeyUpdated;
	public boolean fipsConfigChanged;
	public boolean fipsOutboundConfigChanged;
	public boolean deviceSecurityChanged;
	public boolean agencyIdChanged;
	public boolean ccAwareConfigChanged;
	public boolean officerPreferencesUpdated;
	public boolean apnsUpdated;
	public boolean usbTransferUpdated;
	public boolean vmaSecurityUpdated;
	public boolean rfidSettingsUpdated;
	public boolean vmaCaChange;
	public boolean vmaTrustAnchorsChange;
	public boolean parGroupKeyChange;
	public boolean msiPortalSettingsChanged;
	public boolean pendoAnalyticsSettingsChanged;

	/**
	 * hasChanges does not check this object; the flag it checks is apiKeyUpdated.
	 */
	public ApiKey updatedApiKey;
	/**
	 * Holds a controller object rather than a boolean. Any non-null value counts as a change in
	 * hasChanges, while hasChangesForWorker ignores it.
	 */
	public DockControllerController dockControllerTimeZoneChanged;

	/**
	 * True if any listed flag is set, or if newMaxUserDbVersion, newMaxUserPairingDbVersion or
	 * dockControllerTimeZoneChanged is non-null. A field missing from this expression never makes
	 * the result true on its own, so a new field must be added here by hand to register as a
	 * change.
	 */
	public boolean hasChanges() {
		return shareableKeysUpdated || replicationSettingsUpdated || rolesUpdated || usersUpdated ||
				deviceProfilesUpdated || wifiProfilesUpdated || vehicleNetworkProfilesUpdated || newMaxUserDbVersion != null ||
				passwordComplexityUpdated || customFieldsUpdated ||
				rtspSettingsUpdated || rtspOutputsUpdated || footageDeletionPolicyUpdated || reportsDeletionPolicyUpdated || exportsDeletionPolicyUpdated ||
				incidentsDeletionPolicyUpdated ||
				themeResourcesChanged || timeZoneUpdated || silosUpdated || tfaTypeUpdated ||
				centralManagerUpdated ||
				vdsSiteSettingsUpdated || vdsServerSettingsUpdated || clearanceAuthUpdated ||
				vdsSynchroniseSiteClocksUpdated || externalAppConfigEnabledChanged ||
				deviceImageSettingsUpdated || deviceImagesUpdated || globalTouchAssignSettingsChanged ||
				fileSpaceWarningConfigurationUpdated || mapSettingsUpdated || downloadConfigUpdated ||
				thumbnailExpressionsUpdated || ccVaultV2ConfigUpdated || companionAppCaKeysUpdated ||
				timecodeTrackConfigChanged || streamingServerConfigChanged || mobileAppSettingsChanged ||
				playbackReasonPolicyUpdated || selfServiceConfigChanged || emailPropertiesConfigChanged || deviceMaintenancePropertiesChanged ||
				authRealmConfigChanged || globalDeviceProfileSettingsChanged || autoIncidentCreationSettingsUpdated ||
				opswatPolicySettingsChanged || importExportConfigUpdated || userPairingProfileChanged || newMaxUserPairingDbVersion != null ||
				importProfilesUpdated || exportProfilesUpdated || userImportSettingsChanged ||
				apiKeyDeleted || privilegeElevationTimeoutChanged || bluetoothMacRangeChanged ||
				gridCoreSettingsUpdated || auditLogsDeletionPolicyUpdated ||
				loginByEmailSettingsChanged ||
				footageSigningTrustAnchorsChanged || activeFootageSigningCaChanged || footageSigningEnabledChanged ||
				apiKeySettingsChanged || apiKeyUpdated || fipsConfigChanged || fipsOutboundConfigChanged ||
				deviceSecurityChanged || agencyIdChanged || ccAwareConfigChanged || dockControllerTimeZoneChanged != null || officerPreferencesUpdated ||
				apnsUpdated || usbTransferUpdated || vmaSecurityUpdated || rfidSettingsUpdated ||
				vmaCaChange || vmaTrustAnchorsChange || parGroupKeyChange ||
				msiPortalSettingsChanged || pendoAnalyticsSettingsChanged
				;
	}

	/**
	 * Per-user entry stored in updatedUserOrGroupMap: the user or group, whether it is newly
	 * created, and whether its groups, Wi-Fi networks or roles changed.
	 */
	public static class UserChangeInfo {
		public PssUserOrGroup ug;
		public boolean isNew;
		public boolean groupsChanged;
		public boolean wifiNetworksChanged;
		public boolean rolesChanged;
	}
	
	/**
	 * Tests only eight flags, and each of them also appears in hasChanges. A true result here
	 * therefore implies hasChanges is true, but not the reverse.
	 */
	public boolean hasChangesForWorker() {
		return fipsConfigChanged || timecodeTrackConfigChanged || vdsServerSettingsUpdated ||
				themeResourcesChanged || customFieldsUpdated || deviceSecurityChanged ||
				ccVaultV2ConfigUpdated || emailPropertiesConfigChanged;
	}
}
