package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.config.AssignDevicePairingInfoCdto;
import com.albenex.pss.manager.config.DeviceProfileCdto;
import com.albenex.pss.manager.config.StaticIpAddressConfigCdto;
import com.albenex.pss.manager.config.TimeZoneCdto;
import com.albenex.pss.manager.config.WifiNetworkWithStaticIpCdto;
import com.albenex.pss.manager.config.WifiProfileCdto;
import com.albenex.pss.manager.logic.device.CompanionAppDeviceInfo;
import com.albenex.pss.manager.logic.device.DevagentConfigurationHolder;
import com.albenex.pss.manager.logic.device.GlobalDeviceProfile;
import com.albenex.pss.manager.logic.device.UnassignedDeviceProfileHash;
import com.albenex.pss.manager.metadata.ConfigGsonBuilder;
import com.albenex.pss.manager.model.deviceprofile.DeviceProfileConfiguration;
import com.albenex.pss.manager.model.deviceprofile.PssxDeviceProfileConfiguration;
import com.albenex.pss.mediaserver.BurninTextFormat;
import com.albenex.pss.uifsm.UiModel;
import com.albenex.pss.util.StringUtil;

import java.time.Instant;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Snapshot of the configuration last sent to a device, kept as short hashes and flags so that a
 * later build can be compared field by field to spot changes.
 */
public class DeviceConfigurationMetadata {

	/**
	 * Highest valid index into TimeZoneSource.values(), used to bound a stored tzu before
	 * indexing; adding enum constants widens the range automatically.
	 */
	private static final int MAX_TIME_ZONE_SOURCE_ORDINAL = TimeZoneCdto.TimeZoneSource.values().length - 1;

	public DeviceProfileSelectionMetadata devProfile;
	public DeviceProfileSelectionMetadata wifiProfile;
	public String ush; // Set of SSIDs + Private note + Manual proxy + Proxy FQ dom name
	public String siph; // User static IP address assignmment config
	public String ach; // Agent config preferences (Device Agent, Upload Cache)
	public Integer achf; // Agent config preferences flag (Device Agent On/Off)
	public WifiDownloadPolicyMetadata download;
	public Boolean breq; // Burnin required flag

	/** Device UI Compatibility Hash */
	public Integer duch;
	public String alloc;
	public Integer bf; // Burnin Format signature
	public String cpm; // Companion App permissions

	/** Companion App configuration file hash (excluding PIN changes) */
	public String cfh;

	/** Companion App configuration file update time (in secs) */
	public Long cacut;

	/** Estate Key Entity Id */
	public Long ekid;

	public Boolean dopm;
	public Integer gdph; // Global device profile hash
	public Integer uph; // Unassigned device profile hash

	/**
	 * The UTC instant of zero milliseconds for this affinity start period, i.e.
	 * the midnight following the assignment start time, or null if the device
	 * has no credential assigned to it.
	 */
	public Instant asts;
	public Boolean hap; // Has holster aware pool (i.e. have YA VB400)
	public Boolean bim; // Bookmarks are photos

	public String tz;
	public Integer tzu;

	public String dspd; // DSPD - data streaming performance requirements
	public String apns; // APN configuration

	public DeviceConfigurationMetadata() {
		super();
	}

	/**
	 * Fields whose argument is null are left unset rather than cleared, except where old is
	 * copied: alloc when the device is locked, profile default flags, and tz and tzu.
	 */
	public DeviceConfigurationMetadata(DeviceConfigurationMetadata old, boolean isDeviceLocked, boolean isAssigned, DeviceProfileCdto deviceProfile, Boolean deviceProfileDefaultFlag, GlobalDeviceProfile globalDeviceProfile,
			WifiProfileCdto wifiProfile, Boolean wifiProfileDefaultFlag, List<WifiNetworkWithStaticIpCdto> ssids, DevagentConfigurationHolder agentConfigPrefs, BurninTextFormat burninFormat,
			StaticIpAddressConfigCdto staticIpAddressConfig, WifiDownloadPolicyMetadata policy, UiModel.DeviceUiSchemaInfo schemaInfo, String allocationString, CompanionAppDeviceInfo cpai,
			AssignDevicePairingInfoCdto pairing, TimeZoneCdto timeZoneCfg, UnassignedDeviceProfileHash unassignedDeviceProfileHash, Instant assignmentAffinityStartTime, DeviceProfileConfiguration tmpCfg,
			List<ApnAdto> apns) {

		// Carry over allocation benefitcode if locked
		if (old != null && isDeviceLocked)
			this.alloc = old.alloc;

		// Step 1: device/wifi profiles
		if (deviceProfile != null) {
			// A transient profile leaves devProfile null, which getTimeZoneSource then treats as
			// UNASSIGNED.
			if (deviceProfile.isTransient)
				this.devProfile = null; // We don't store "transient" profile assignments
			else {
				this.devProfile = new DeviceProfileSelectionMetadata();
				this.devProfile.uuid = deviceProfile.uuid;
				this.devProfile.ver = deviceProfile.globalVersion;
				// An explicit default flag wins; otherwise the previous flag is kept, falling back
				// to false.
				this.devProfile.def = deviceProfileDefaultFlag != null ? deviceProfileDefaultFlag : (old != null && old.devProfile != null ? old.devProfile.def : false);
			}

			// If a device is newly assigned to a locker, update the burnin flag with its current value
			if (isAssigned)
				this.breq = tmpCfg.isBurninDateTime();

			// Remember the device profile compatibility data
			this.duch = schemaInfo == null ? null : schemaInfo.compatibilityHash;

			// device has a YA VB400 that uses holster aware battery pooling?
			if (tmpCfg.vb400 != null && tmpCfg.vb400.yaHolsterAwarePool)
				this.hap = true;

			// check whether device has bookmarks as photos feature enabled
			PssxDeviceProfileConfiguration pssxCfg = tmpCfg.getPssxConfiguration();
			// hap and bim are only ever set to true or left null, so a disabled feature is absent
			// rather than false.
			if (pssxCfg != null && pssxCfg.bookmarksArePhotos)
				this.bim = true;
		}

		// This block runs before steps 3 to 5, so a ssids, staticIpAddressConfig or
		// agentConfigPrefs argument still replaces the nulls set here.
		if (wifiProfile != null) {
			if (wifiProfile.isTransient)
				this.wifiProfile = null; // We don't store "transient" WiFi profile assignments
			else {
				this.wifiProfile = new DeviceProfileSelectionMetadata();
				this.wifiProfile.uuid = wifiProfile.uuid;
				this.wifiProfile.ver = wifiProfile.globalVersion;
				this.wifiProfile.def = wifiProfileDefaultFlag != null ? wifiProfileDefaultFlag : (old != null && old.wifiProfile != null ? old.wifiProfile.def : false);
			}

			// deliberately set all settings that are overridden by WiFi profiles to null (so that we can
			// report if the original value matches)
			this.ush = null;
			this.siph = null;
			this.ach = null;
			this.achf = null;
		}

		// Step 2: global profile
		if (globalDeviceProfile != null)
			this.gdph = globalDeviceProfile.hash;

		// Step 2a: unassigned profile
		if (unassignedDeviceProfileHash != null)
			this.uph = unassignedDeviceProfileHash.hash;

		// Step 3: WiFi profile metadata
		if (ssids != null)
			this.ush = makeHash(ssids);

		// Step 4: device static IP address
		if (staticIpAddressConfig != null)
			this.siph = makeHash(staticIpAddressConfig);

		// Step 5: device agent flags
		if (agentConfigPrefs != null) {
			// Only this step, with a non-null agentConfigPrefs, gives achf and ach a value.
			this.achf = agentConfigPrefs.getDeviceAgentFlag();
			this.ach = agentConfigPrefs.getAgentHash();
		}

		// Step 6: burnin format signature
		if (burninFormat != null)
			this.bf = burninFormat.getSignature();

		// Step 7: download policy
		if (policy != null)
			this.download = policy.isEmpty() ? null : policy;

		// Step 8: what allocation the device belongs to, if any
		if (allocationString != null)
			this.alloc = StringUtil.defaultIfEmpty(allocationString, null);

		// Step 9: remember the Device's Companion App access configuration, if any
		if (cpai != null) {
			// Permissions are recorded even when the Companion App is disabled; the config hash,
			// update time and estate key only when it is enabled.
			this.cpm = cpai.permissions;

			// Step 10: set CPAI configuration metadata if CPAI is enabled
			if (cpai.enabled) {
				this.cfh = cpai.configHash;
				// Stored as whole epoch seconds, so sub-second changes to the update time do not
				// alter cacut.
				this.cacut = (cpai.configUpdateTime == null) ? null : cpai.configUpdateTime.getEpochSecond();
				this.ekid = cpai.estateKeyEntityId;
			}
		}

		// Step 11: remember whether this is an operator-based policy
		if (pairing != null)
			this.dopm = pairing != null && pairing.hasOperatorPairingMutex ? true : null;

		// step 12: remember the assignment start affinity time of the device's credential
		if (isAssigned)
			this.asts = assignmentAffinityStartTime;

		// step 13: remember time zone configuration
		if (timeZoneCfg != null) {
			if (timeZoneCfg.shouldStoreTimezoneInDevice())
				this.tz = timeZoneCfg.name;
			// Stored as the enum ordinal, so reordering TimeZoneSource constants changes the
			// meaning of values already persisted.
			this.tzu = timeZoneCfg.source.ordinal();
		} else if (old != null) {
			// No persistance is provided, so copy existing persistance since it doesn't have any time zone information
			this.tz = old.tz;
			this.tzu = old.tzu;
		}

		if (apns != null) {
			// An empty list still yields a hash, which differs from the null left when apns is
			// null.
			this.apns = makeHash(apns);
		}
	}

	/**
	 * Hashes the Gson JSON form of data and keeps the first 10 hex characters of its MD5; null
	 * input gives null. Changing the Gson settings changes every stored hash.
	 */
	public static String makeHash(Object data) {
		if (data == null)
			return null;
		return DigestUtils.md5Hex(ConfigGsonBuilder.createSimpleGson().toJson(data)).substring(0, 10);
	}

	/**
	 * Reads back the time zone source stored as tzu by the constructor.
	 */
	public TimeZoneCdto.TimeZoneSource getTimeZoneSource() {

		// if there is no device profile persistence available it's either a new device that has not been persisted yet
		// or an old device without any persistence. Either way we need to return UNASSIGNED to get an overwrite through
		// adapting the agent repository
		if (devProfile == null)
			return TimeZoneCdto.TimeZoneSource.UNASSIGNED;

		// Out-of-range or missing ordinals, for example from a removed enum constant, fall back to
		// SYSTEM instead of throwing.
		if (tzu != null && tzu >= 0 && tzu <= MAX_TIME_ZONE_SOURCE_ORDINAL)
			return TimeZoneCdto.TimeZoneSource.values()[tzu];

		return TimeZoneCdto.TimeZoneSource.SYSTEM;
	}
}
