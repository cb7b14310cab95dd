/*
 * Turns a device's stored profile, capabilities and pending operator assignment into one
 * DeviceConfigurationAdto for an external-agent device. buildConfigurationChanges picks its
 * branches from the runtime type of the capabilities object (PSS2, PSS3, PSS4, or none of these).
 * It first settles assignment or unassignment, then runs the family-specific settings writers,
 * then handles time zone, service status and allocation. Last, it writes an opaque metadata block
 * recording what was built. An eSIM provisioning assignment skips all of this. The only state kept
 * between calls is the last known service-required lamp state, which the instance carries from one
 * build to the next.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.config.AssignDevicePairingInfoCdto;
import com.albenex.pss.manager.config.DevAgentNetworkConfigCdto;
import com.albenex.pss.manager.config.DeviceAssignmentStateCdto;
import com.albenex.pss.manager.config.DeviceProfileCdto;
import com.albenex.pss.manager.config.PendingOperatorAssignmentCdto;
import com.albenex.pss.manager.config.PerNetworkAgentCdto;
import com.albenex.pss.manager.config.PssFirmwareCdto;
import com.albenex.pss.manager.config.PssHardwareCdto;
import com.albenex.pss.manager.config.TimeZoneCdto;
import com.albenex.pss.manager.config.WifiProfileCdto;
import com.albenex.pss.manager.config.WirelessDockingLastActiveConnectionCdto;
import com.albenex.pss.manager.json.AppConfig;
import com.albenex.pss.manager.json.DeviceCapability;
import com.albenex.pss.manager.json.ExternalAppConfiguration;
import com.albenex.pss.manager.json.Pss2DeviceCapabilityConfiguration;
import com.albenex.pss.manager.json.TouchAssignEnable;
import com.albenex.pss.manager.logic.device.pss2.DeviceInput;
import com.albenex.pss.manager.logic.device.pss2.DeviceType;
import com.albenex.pss.manager.logic.device.pss2.Pss2CodecSettingsWriter;
import com.albenex.pss.manager.logic.device.pss2.Pss2DeviceCapabilities;
import com.albenex.pss.manager.metadata.ConfigGsonBuilder;
import com.albenex.pss.manager.model.DeviceAssignmentAction;
import com.albenex.pss.manager.model.deviceprofile.DeviceProfileConfiguration;
import com.albenex.pss.manager.model.deviceprofile.GsmPowerBehaviour;
import com.albenex.pss.manager.model.deviceprofile.PssxDeviceProfileConfiguration;
import com.albenex.pss.manager.model.deviceprofile.VBDeviceProfileConfiguration;
import com.albenex.pss.manager.model.deviceprofile.VTDeviceProfileConfiguration;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceAssignmentConfigurationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceConfigurationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceConfigurationMetadata;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceOperatorAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceParAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceTimeZoneAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceUiSettingsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GesturesAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssSettingsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssUiCapabilities;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssxAvSettingsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ServiceStatusAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.SimpleTimeZoneDatabaseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.WifiDownloadPolicyMetadata;
import com.albenex.pss.uifsm.UiModel;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.util.ArrayUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the configuration changes sent to an external agent controlled device.
 *
 */
public class ExternalAgentDeviceConfigurationBuilder {
	
	/** Indicates whether we've requested service required LED yet. */
	
	private Boolean serviceRequiredLampLit = false;
	
	/**
	 * Create a new configuration. The configuration will encompass the current generic settings (SystemManager) and the device profile (VideoManager)
	 * 
	 * @param devAgentNetworkConfig     Current network configuration of the devAgent, and the networks to encode for the device.
	 * @param existingAssignment        The current assignment of the device. Used to determine if the device is still assigned
	 * @param unallocate                True if the device has been unallocated in this batch
	 * 
	 * @return A complete configuration.
	 */
	
	public DeviceConfigurationAdto buildConfigurationChanges(ConfigApi.ConfigurationProvider configurationProvider, DevAgentNetworkConfigCdto devAgentNetworkConfig, 
				AssignDevicePairingInfoCdto pairing, PendingOperatorAssignmentCdto operatorAssignment, boolean unassign, DeviceOperatorAdto existingAssignment, boolean unallocate,
				DeviceParAdto deviceParAdto, boolean pss4WirelessDockingEnabled, WirelessDockingLastActiveConnectionCdto lastActiveWirelessDockingConnection)
					throws BuildConfigurationException {
		
		// The profile may be null here; it is replaced by the family's unassigned profile below so
		// that parsing and the metadata hash always have one to work with.
		DeviceProfileCdto deviceProfile = configurationProvider.deviceProfile();
		DeviceCapabilities caps = configurationProvider.deviceCaps();
		
		boolean usePssSettings       	       = caps instanceof Pss2DeviceCapabilities;
		boolean usePss3Settings      	       = caps instanceof Pss3DeviceCapabilities;
		boolean usePssxSettings		 	       = caps instanceof Pss4DeviceCapabilities;
		// Generic overrides apply to every family except PSS2, so PSS3 and PSS4 devices get their
		// own settings plus the caret-prefixed overrides. Fully generic settings apply only when
		// none of the three capability types matched.
		boolean useGenericSettingOverrides     = !usePssSettings;
		boolean useGenericSettings   	       = !usePssSettings && ! usePss3Settings && !usePssxSettings;

		// Devices without wifi get a null profile, and that null flows into every writer and into
		// the metadata below.
		WifiProfileCdto wifiProfile = caps.hasWifi() ? configurationProvider.wifiProfile() : null;
		GlobalDeviceProfile globalProfile = configurationProvider.globalDeviceProfile();
		
		// Note - device profile may be null.
		// When this is the case, build a representation of the "unassigned" device profile, for use with the hash.
		
		if (deviceProfile == null)
			deviceProfile = DeviceProfileCdto.createForUnassign(caps.getFamily());
		
		DeviceConfigurationAdto configurationChanges = new DeviceConfigurationAdto();
		
		// An eSIM provisioning state returns a configuration with only the eSIM settings. It
		// carries no assignment, service status, allocation or opaque metadata.
		if(operatorAssignment!=null && operatorAssignment.assignmentState == DeviceAssignmentStateCdto.ESIM_PROVISIONING) {
			EsimProvisionSettingsBuilder.writeEsimProvisioningConfig(configurationChanges, wifiProfile);
			return configurationChanges;
		}
		
		WifiDownloadPolicyMetadata downloadPolicy = null;
		// This array is passed to every Pss2CodecSettingsWriter.encode call, and it is attached to
		// the result only for PSS2 devices near the end.
		Pss2DeviceCapabilityConfiguration[] capsConfiguration = ArrayUtil.copy(Pss2DeviceCapabilityConfiguration.FIXED_DEFAULTS);
		
		DeviceProfileConfiguration parsedConfiguration = DeviceProfileConfiguration.fromString(deviceProfile.configuration);
		// The metadata stored with the previous build, parsed back from JSON, or null when none
		// exists. It feeds the time zone auto-update decision and is handed to the new metadata
		// block.
		DeviceConfigurationMetadata existing = configurationProvider.getConfigMetadata() == null ? 
				null :  ConfigGsonBuilder.createSimpleGson().fromJson(configurationProvider.getConfigMetadata(), DeviceConfigurationMetadata.class);
		
		// Perform dumb assign / unassign if requested. 
			
		DeviceOperatorAdto currentAssignment = existingAssignment;
		
		// This ends true in two cases. One is a pending assignment whose action is not ALLOCATE.
		// The other is an existing assignment kept when neither unassign nor unallocate is
		// requested.
		boolean isAssigned = false;
		
		// A bare ALLOCATE only reserves the device, so it takes the else branch and is encoded
		// later as an allocation. ALLOCATE_AND_ASSIGN, ASSIGN_ALLOCATED and the other actions send
		// an assigned command here.
		if (operatorAssignment != null && operatorAssignment.assignmentAction != DeviceAssignmentAction.ALLOCATE) {

			DeviceOperatorAdto deviceOperator = new DeviceOperatorAdto(operatorAssignment.operator.username, operatorAssignment.operator.displayName);
			// The assignment is permanent only for the PERMANENT state. Touch-assign states also
			// carry a TouchAssignEnable with both flags set.
			configurationChanges.assignment = DeviceAssignmentConfigurationAdto.Assigned(deviceOperator,
					operatorAssignment.assignmentState == DeviceAssignmentStateCdto.PERMANENT,
					operatorAssignment.assignmentState.isTouchAssign() ? new TouchAssignEnable(true, true) : null);
			// Replacing the current assignment makes the operator name, the PSSX writers and the
			// UI settings below see the new operator, not the previous one.
			currentAssignment = deviceOperator;
			
			String externalAppUsername = operatorAssignment.operator.externalAppUsername;
			String externalAppPassword = operatorAssignment.operator.externalAppPassword;
			
			// External app credentials are sent only when a username exists. A missing password
			// becomes an empty string, and the server comes from the parsed profile.
			if (!StringUtil.isEmpty (externalAppUsername))
			{
				// last argument is the external app server
				ExternalAppConfiguration externalAppConfig = new ExternalAppConfiguration(
					"TVI", externalAppUsername, StringUtil.defaultIfEmpty(externalAppPassword, ""), parsedConfiguration.getExternalAppServer()
				);
				configurationChanges.appConfiguration = new AppConfig();
				configurationChanges.appConfiguration.externalApps = new ExternalAppConfiguration[]{externalAppConfig};
			}
			isAssigned = true;
		} else {
			
			// Either flag sends an explicit Unassigned command and clears the current operator, so
			// isAssigned stays false and the time zone later falls back to the unassigned zone.
			if (unassign || unallocate) {
			
				// Adding a dummy command to force the assignment to be unassigned.
				
				configurationChanges.assignment = DeviceAssignmentConfigurationAdto.Unassigned();
				currentAssignment			    = null;
			
			} else {
				// With nothing to change, the device counts as assigned exactly when an existing
				// assignment was passed in.
				isAssigned = existingAssignment != null;
			}
		}
		
		String operatorName = (currentAssignment == null) ? null : currentAssignment.name;

		// Patch timecode track config
		
		TimecodeTrackConfigWriter timecodeWriter = null;
		// Stays null for unassigned devices and is stored as-is in the metadata.
		Instant assignmentTime = null;
		
		if (isAssigned) {
		
			// Use the affinity time for the user if possible
			Instant affinityTime = configurationProvider.getUserAffinityStartTime();
			// Because && binds tighter than ||, the affinity time is used in two cases. One is
			// when it exists, a pending assignment exists, and that operator has affinity. The
			// other is whenever an existing assignment was passed in. Otherwise the current time
			// in milliseconds is used.
			if(affinityTime != null && operatorAssignment != null && configurationProvider.hasAffinityWithUser(operatorAssignment.operator)
				|| existingAssignment != null)
				assignmentTime = affinityTime;
			else
				assignmentTime = DateUtil.getInstantMs();

			// The timecode writer exists only for assigned PSS2 and PSS4 devices. Its track feeds
			// the PSS2 codec and AV settings, and its burn format goes into the metadata.
			if (usePssSettings || usePssxSettings) {
				timecodeWriter = new TimecodeTrackConfigWriter(configurationProvider.getTimecodeTrackConfig(), configurationProvider.getDevice(), operatorName, caps, usePssxSettings);
			}
		}
		
		DevagentConfigurationHolder devAgentConfig = null;
		
		///////////////////////////////////////////////////////////////////
		// PSS2 specific device settings
		
		if (usePssSettings) {

			// Falls back to the default VB profile when the parsed configuration has no VB
			// section.
			VBDeviceProfileConfiguration profile = parsedConfiguration.vb != null ? parsedConfiguration.vb : VBDeviceProfileConfiguration.getDefault();
			Pss2DeviceCapabilities pss2caps = (Pss2DeviceCapabilities) caps;
			DeviceType deviceType = pss2caps.getDeviceType();
			
			downloadPolicy = WifiDownloadPolicyMetadata.getDownloadPolicy(wifiProfile, true, profile.streamingOnly, profile.hasGestureIntent(GestureIntent.BOOKMARK), false, false);
			
			String timecodeTrack = (timecodeWriter != null) ? timecodeWriter.getTrack() : null;
			
			PssSettingsAdto settings = new PssSettingsAdto();
			settings.perInputSettings = new HashMap<>();
			
			// One builder is shared by all inputs, so each encode call appends its overrides into
			// it. The combined text is stored once after the loop.
			StringBuilder jsonOverrides = new StringBuilder();
			
			for (DeviceInput input : deviceType.getInputs(pss2caps)) {
				settings.perInputSettings.put(input.getInputId(), 
						Pss2CodecSettingsWriter.encode(configurationProvider, pss2caps, input, profile, parsedConfiguration.settingsOverrides, true, true, capsConfiguration, jsonOverrides, timecodeTrack));
			}
			
			settings.overrides = jsonOverrides.toString();
			
			if (pss2caps.hasCapability(DeviceCapability.gestures_vb300)) {
				
				// The profile's own gestures object is changed in place: core VB300 gestures are
				// added, then unsupported ones are removed from its list.
				GesturesAdto gestures = profile.gestures;
				
				// Ensure that vb300 core functions are present, such as switch input.
				PssxSettingsWriter.addVB300UIGestures(gestures);
				
				// Manual wireless gestures are dropped when the device cannot run a manual
				// wireless power policy.
				if (!pss2caps.hasCapability(DeviceCapability.wireless_power_policy_manual))
					gestures.gestures.removeIf(g -> GestureIntent.isManualWirelessAction(g.action));
				
				// Remove audio auth action if recording audio is disabled
				
				if (!profile.recordAudio)
					gestures.gestures.removeIf(g -> g.action == GestureIntent.AUTHORIZE_AUDIO);
				
				settings.gestures = gestures;
			}
			
			settings.av			 = getPss2AvSettings(profile, timecodeTrack);
			settings.gps		 = PssxSettingsWriter.getGpsSettings(profile.gpsEnabled);
			settings.charger	 = PssxSettingsWriter.getChargerSettings(globalProfile);
			
			configurationChanges.pssSettings = settings;
			
			if (wifiProfile != null) {
				
				// Manual wireless control is inferred from the gestures that survived the
				// filtering above. It is false when the device lacks the gestures_vb300
				// capability, because settings.gestures is then null.
				boolean manualWirelessControl = (settings.gestures != null) && (settings.gestures.gestures != null) && settings.gestures.gestures.stream().anyMatch(g -> GestureIntent.isManualWirelessAction(g.action));
				boolean canWsStream = pss2caps.hasCapability(DeviceCapability.wss);
				
				// For PSS2, the devagent configuration and wireless settings are built only when a
				// wifi profile exists. Otherwise devAgentConfig stays null in the metadata.
				devAgentConfig = WirelessSettingsWriter.createDevAgentConfiguration	(configurationProvider, wifiProfile, 
						configurationProvider.userNetworks(), devAgentNetworkConfig, false, canWsStream, 
						false, false, null, null);
				
				configurationChanges.wireless    = WirelessSettingsWriter.populateSettings	(configurationProvider, wifiProfile, 
						configurationProvider.userNetworks(), configurationProvider.staticIpConfig(), 
						downloadPolicy, devAgentConfig, manualWirelessControl, GsmPowerBehaviour.ALWAYS_ON, canWsStream, profile.streamingOnly, null,
						false, false, false, false, null);
			}
		}

		///////////////////////////////////////////////////////////////////
		// PSS3 specific device settings

		TimeZoneCdto timeZone = null;
		boolean sendTimeZone = false;

		if (usePss3Settings) {

			VTDeviceProfileConfiguration profile = parsedConfiguration.getVtConfigurationOrDefault();

			// Unlike PSS2, PSS3 builds the devagent configuration even when the wifi profile is
			// null.
			devAgentConfig	  = WirelessSettingsWriter.createDevAgentConfiguration	(configurationProvider, wifiProfile, 
					configurationProvider.userNetworks(), devAgentNetworkConfig,
					true, true, false, false, null, null);

			Pss3SettingsWriter.writePss3Settings (configurationProvider, configurationProvider.userNetworks(),
					configurationProvider.staticIpConfig(), profile, 
					wifiProfile, devAgentConfig, configurationChanges);

			downloadPolicy = WifiDownloadPolicyMetadata.getDownloadPolicy	(wifiProfile, false, profile.streamingOnly, 
					false, false, false);

			// PSS3 always sends a time zone. It uses the profile's zone when one is set, and
			// otherwise the assignment-dependent rules below decide.
			sendTimeZone = true;

			// If a time zone has been set, use it explicitly. Otherwise we will be doing an "auto-set" operation.

			if (!StringUtil.isEmpty(profile.timeZone))
				timeZone = new TimeZoneCdto(TimeZoneCdto.TimeZoneSource.DEVICE_PROFILE, profile.timeZone);
		}
		
		// Set only from the "pssxUiOverrides" key, and read only by the PSSX writer.
		JsonElement pssxUiOverrides = null;
		
		// For non-PSS2 devices 
		// Extract generic overrides from the device profile.
		if (useGenericSettingOverrides) {
			
			String jsonOverrides = parsedConfiguration.jsonOverrides;
			
			if (!StringUtil.isEmpty(jsonOverrides)) {
			
				// Decompose the overrides to discriminate between forced overrides and any enumerated PSSX UI overrides.
				JsonElement overridesTree = ConfigGsonBuilder.createSimpleGson().fromJson(jsonOverrides, JsonElement.class);
		
				JsonObject overridesObj = overridesTree.getAsJsonObject();
				
				if (overridesObj != null) {
					
					JsonObject newObj = new JsonObject();
					
					for (Map.Entry<String,JsonElement> entry : overridesObj.entrySet()) {
						
						String propName = entry.getKey();
						
						// For example, {"^a":1,"pssxUiOverrides":{},"b":2} yields forced overrides
						// {"a":1}, keeps the pssxUiOverrides value, and ignores "b".
						if (propName.startsWith("^"))
							newObj.add(propName.substring(1), entry.getValue());
						else if (propName.equals("pssxUiOverrides"))
							pssxUiOverrides = entry.getValue();
					}
					
					// When no caret-prefixed keys exist, configurationChanges.overrides stays
					// unset instead of holding an empty object.
					if (!newObj.entrySet().isEmpty()) {
					
						configurationChanges.overrides = ConfigGsonBuilder.createSimpleGson().toJson(newObj);
					}
				}
			}
		}
		
		UiModel.DeviceUiSchemaInfo newUiSchemaInfo = null;
		CompanionAppDeviceInfo newCompanionAppInfo = null;
		UnassignedDeviceProfileHash unassignedProfileHash = null;
		
		///////////////////////////////////////////////////////////////////
		// PSSX specific device settings
		
		if (usePssxSettings) {

			// Picks the PSSX section matching the device family, or that family's default.
			PssxDeviceProfileConfiguration profile = parsedConfiguration.getPssxConfigurationOrDefault(caps.getFamily());

			// Buildability requires that the current hardware and firmware details are available.

			PssHardwareCdto hardware = configurationProvider.getHardware();
			PssFirmwareCdto firmware = configurationProvider.getFirmware();
			
			// The schema is null when no firmware is known or no schema version is supported by
			// both sides.
			newUiSchemaInfo = UiModel.getOptimalSchemaVersion(firmware == null ? null : firmware.uiFsmSchemaSupport);

			DeviceUiLayout newUiLayout = DeviceUiLayout.fromString(hardware.uiLayout == null ? null : hardware.uiLayout);

			PssUiCapabilities uiCaps = firmware == null ? null : firmware.uiCaps;

			// A null layout always fails. A non-V500 layout also fails without a shared schema,
			// while V500 may proceed with a null schema.
			if ((newUiLayout != DeviceUiLayout.V500 && newUiSchemaInfo == null) || newUiLayout == null)
				throw new BuildConfigurationException(BuildConfigurationException.ConfigurationError.IncompatibleVersion, "Device and VideoManager have no mutually compatible FSM version");

			// Build companion app info used in MobileAppSettings.
			newCompanionAppInfo = MobileAppSettingsWriter.get(configurationProvider, wifiProfile, 
					configurationProvider.userNetworks(), operatorName, profile, pairing, caps);

			// In access point mode, the wifi profile is swapped for a wifi-disabled clone. Every
			// later use, including devagent config, download policy and metadata, sees that clone.
			if (CompanionAppDeviceInfo.isAccessPointModeEnabled (newCompanionAppInfo)) {

				// Suppress any normal wifi operation - AP mode disables these.
				
				wifiProfile = WifiProfileCdto.cloneWithWifiDisabled(wifiProfile);
			}

			// Both firmware capabilities count only when the firmware and its config capabilities
			// are present. Per-network WSS additionally requires wireless docking to be enabled.
			boolean deviceSupportsPerNetworkAgent = (firmware != null && firmware.cfgCaps != null) && firmware.cfgCaps.supportsPerNetworkAgent();
			boolean deviceSupportsPerNetworkWss   = (firmware != null && firmware.cfgCaps != null) && firmware.cfgCaps.supportsPerNetworkWss()
					&& pss4WirelessDockingEnabled;

			// Per-network agent data is built only when the firmware supports it and wireless
			// docking is enabled; otherwise null is passed on.
			PerNetworkAgentCdto perNetworkAgentData = deviceSupportsPerNetworkAgent && pss4WirelessDockingEnabled ? 
					new PerNetworkAgentCdto(newCompanionAppInfo, profile.streamingOnly) : null;
			
			devAgentConfig = WirelessSettingsWriter.createDevAgentConfiguration	(configurationProvider, wifiProfile, 
					configurationProvider.userNetworks(), devAgentNetworkConfig, 
					false, true, pss4WirelessDockingEnabled, deviceSupportsPerNetworkAgent, perNetworkAgentData, lastActiveWirelessDockingConnection);
			
			PssxSettingsWriter.writePssxSettings (configurationProvider, profile, parsedConfiguration.getGestures(), wifiProfile, globalProfile,
					devAgentConfig, pairing, uiCaps, newUiSchemaInfo, newUiLayout, pssxUiOverrides, configurationChanges, timecodeWriter, 
					newCompanionAppInfo, caps.hasLte(), currentAssignment, deviceParAdto, deviceSupportsPerNetworkWss, lastActiveWirelessDockingConnection);

			// Computed after the access point swap, so a wifi-disabled clone is what the policy
			// sees.
			downloadPolicy = WifiDownloadPolicyMetadata.getDownloadPolicy	(wifiProfile, true, profile.streamingOnly, 
					profile.hasGestureIntent(GestureIntent.BOOKMARK), caps.hasLte(), true);

			
			// Determine whether to send the time zone as part of the built configuration, based on if the device supports being sent timezone.
			
			sendTimeZone = firmware != null && firmware.cfgCaps != null && firmware.cfgCaps.supportsTimezoneCfg();

			// If a time zone has been set, use it explicitly. Otherwise we will be doing an "auto-set" operation.
			// If not in the device profile & auto set not enabled then there is no setting on the device to set

			if (sendTimeZone && !StringUtil.isEmpty(profile.timeZone))
				timeZone = new TimeZoneCdto(TimeZoneCdto.TimeZoneSource.DEVICE_PROFILE, profile.timeZone);

			// These UI settings are built only to take their FSM for the unassigned-profile hash.
			// They use null and false for the arguments that differ from a real build, and they
			// are not written into the configuration.
			DeviceUiSettingsAdto uiSettings = PssxSettingsWriter.getPssxUiSettings(configurationProvider.getApplicationVersionLabel(), uiCaps, parsedConfiguration.getPssxConfiguration(), parsedConfiguration.getGestures(), newUiSchemaInfo, newUiLayout, 
					null, false, currentAssignment, configurationProvider.showOperatorNameOnLcd(), configurationProvider.enableTwoWayAudioAutoGainControl());
			// The hash combines schema, UI capabilities, family, layout and FSM. It is stored in
			// the metadata.
			unassignedProfileHash = new UnassignedDeviceProfileHash(newUiSchemaInfo, uiCaps, deviceProfile.family, newUiLayout, uiSettings.fsm);
		}

		///////////////////////////////////////////////////////////////////
		// General Agent settings
		
		if (useGenericSettings) {
			// Only devices matching none of the three capability types get generic settings,
			// written with the pairing info.
			GenericSettingsWriter.writeGenericSettings(configurationChanges, pairing);
		}

		///////////////////////////////////////////////////////////////////
		// Data associated with time zone
		
		if (sendTimeZone) {

			// Unassigned devices get the unassigned time zone. Auto-set is only done if the device is assigned and
			// has a profile configuration or was previously configured through auto-set.

			if (!isAssigned)
				timeZone = TimeZoneCdto.makeUnassigned();
			else if (timeZone == null && (parsedConfiguration != null || (existing != null && existing.getTimeZoneSource().shouldAutoUpdateTimezone())))
				timeZone = configurationProvider.getDefaultTimezone();
			
			// Only PSSX devices receive the zone and its database. If the database lookup returns
			// null, no timeZone field is sent, though the chosen zone is still recorded in the
			// metadata.
			if (usePssxSettings && (timeZone != null) && (timeZone.name != null)) {

				SimpleTimeZoneDatabaseAdto tzdb = configurationProvider.getTimeZoneDatabase(timeZone.name);

				if (tzdb != null) {
					DeviceTimeZoneAdto timeZoneAdto = new DeviceTimeZoneAdto();
					timeZoneAdto.timeZone = timeZone.name;
					timeZoneAdto.tzdb     = tzdb;
					
					configurationChanges.timeZone = timeZoneAdto;
				}
			}
		} else {
			// timeZone is assigned only inside branches that also set sendTimeZone, so it must
			// still be null here.
			assert timeZone == null;
		}
		
		///////////////////////////////////////////////////////////////////
		// Data associated with all device types
		
		if (usePssSettings)
			configurationChanges.capsConfiguration = capsConfiguration;

		// Compared against the remembered lamp state to decide whether a service status is sent.
		boolean serviceRequired = configurationProvider.isServiceRequired();
		
		// Send service status if changed.
		// null denotes an unknown lamp state, which always sends.
		
		if (serviceRequiredLampLit == null || serviceRequiredLampLit.booleanValue() != serviceRequired) {

			// A status is attached when the lamp state is unknown (null) or differs from the
			// current service-required flag. The field is then reset to null.
			configurationChanges.serviceStatus = new ServiceStatusAdto();
			configurationChanges.serviceStatus.serviceRequired = configurationProvider.isServiceRequired();
			serviceRequiredLampLit = null;
		}
		
		// Encode allocation information.

		String newAllocation = null;

		// For example, ALLOCATE_AND_ASSIGN for operator "op1" encodes "op1". With unallocate and
		// no allocating action, an empty string is encoded, and with neither, the value stays
		// null.
		if (operatorAssignment != null && (operatorAssignment.assignmentAction == DeviceAssignmentAction.ALLOCATE || operatorAssignment.assignmentAction == DeviceAssignmentAction.ALLOCATE_AND_ASSIGN))
			newAllocation = operatorAssignment.operator.username;
		else
			if (unallocate)
				newAllocation = ""; // Adding this command to unallocate
		
		// The previous allocation is kept when there is no pending assignment, or the action is
		// ASSIGN_ALLOCATED, and the device is not being unallocated.
		boolean preserveAllocation = (operatorAssignment == null || operatorAssignment.assignmentAction == DeviceAssignmentAction.ASSIGN_ALLOCATED) && !unallocate; 

		// Write opaque information.
		// The opaque section contains information that is not directly part of the configuration.
                
		configurationChanges.opaque = new DeviceConfigurationMetadata	(existing, preserveAllocation, isAssigned,
				deviceProfile, configurationProvider.deviceProfileDefault(), 
				globalProfile, 
				wifiProfile, configurationProvider.wifiProfileDefault(),
				configurationProvider.userNetworks(), devAgentConfig, timecodeWriter != null ? timecodeWriter.getBurnFormat() : null, 
				configurationProvider.staticIpConfig(), downloadPolicy, newUiSchemaInfo, newAllocation, newCompanionAppInfo, pairing, timeZone,
				unassignedProfileHash, assignmentTime, parsedConfiguration, caps.hasLte() ? configurationProvider.getApns() : null);
		
		// Only fields set by the branches above are filled; the rest keep their defaults.
		return configurationChanges;
	}

	
	/**
	 * Currently used for PSS2 / VB
	 */

	private PssxAvSettingsAdto getPss2AvSettings (VBDeviceProfileConfiguration profile, String timecodeTrack)
	{
		// Maps a VB profile onto the shared AV settings type used for PSS2 devices.
		PssxAvSettingsAdto av = new PssxAvSettingsAdto();

		av.framesPerSecond             = profile.frameRate;
		// The profile's video resolution must be non-null; only its maximum height is sent.
		av.storedMaxHeight   		   = profile.videoResolution.maxHeight;
		av.enhancedNightVision         = profile.enhancedNightVision;
		av.storedTimecodeTrack 		   = timecodeTrack;	
		// Stored and streamed disable fields both get "a" when audio recording is off, and an
		// empty string otherwise.
		av.storedDisable               = profile.recordAudio ? "" : "a";
		av.streamedDisable             = profile.recordAudio ? "" : "a";

		return av;
	}
}
