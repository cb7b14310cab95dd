/*
 * Builds a flat, one-field-per-setting snapshot of a device profile for consumers that declare a
 * compatibility version. The constructor first applies hard-coded defaults and a family-specific
 * video resolution and audio codec. If the profile has a parsed configuration, it then flattens
 * that configuration's overrides into one text block and copies values from the first family
 * section present. Finally it drops gestures the compatibility version cannot handle and reduces
 * the remaining gestures to four legacy boolean flags. The static isSupportedFamily applies the
 * same kind of version gate to whole profile families.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.DeviceBluetoothRadioType;
import com.albenex.pss.manager.model.DeviceLedPatternSettings;
import com.albenex.pss.manager.model.DeviceModeSettings;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceProfileAudioCodec;
import com.albenex.pss.manager.model.DeviceProfileAudioProfile;
import com.albenex.pss.manager.model.DeviceProfileButtonTiming;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.DeviceProfileIdleBehaviour;
import com.albenex.pss.manager.model.DeviceProfileVideoEncoder;
import com.albenex.pss.manager.model.DeviceProfileVideoOptimisation;
import com.albenex.pss.manager.model.DeviceProfileVideoResolution;
import com.albenex.pss.manager.model.LegacyGestures;
import com.albenex.pss.manager.model.RecordingAlarmSettings;
import com.albenex.pss.manager.model.deviceprofile.CompanionAppConnectionMethod;
import com.albenex.pss.manager.model.deviceprofile.DeviceProfileConfiguration;
import com.albenex.pss.manager.model.deviceprofile.MobileAppType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GesturesAdto;
import com.albenex.pss.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.UUID;
import java.util.stream.Collectors;

public class LegacyDeviceProfileMetadata {
	public String name;
	public DeviceProfileFamily family;
	public UUID uuid;
	public int globalVersion;
	public int priority;
	public boolean alarmOnStorageFull;
	public boolean alarmOnLowBattery;
	public boolean alarmOnStartStopRecording;
	public int alarmWhileRecordingPeriod;
	public boolean hideAllLeds;
	public boolean frontLedsEnabled;
	public boolean usbLedsEnabled;
	public boolean suspendLedEnabled;
	public boolean usbBuzzerEnabled;
	public boolean prerecordLedEnabled;
	public boolean hushModeAlarmsEnabled; 
	public DeviceLedPatternSettings ledPatternSettings;
	public RecordingAlarmSettings recordingAlarmSettings;
	public boolean burnInDateTime;
	public boolean overwriteFootageWhenFull;
	public int prerecordSeconds;
	public boolean recordAudio;
	public boolean gpsEnabled;
	public boolean audioConsentRequired;
	public boolean prerecordAudio;
	public boolean streamingOnly;
	public boolean prerecordVideo;
	public int maxRecordingFileDurationSeconds;
	
	public int postrecordSeconds;
	public int suppressRecordingMs;
	public boolean allowRecordingInHushMode;
	public boolean audioInitiallyMuted;
	public int yaHolsterAwareCount;
	public boolean yaHolsterAwarePool;
	
	public boolean parEnabled;
	public int parDelaySeconds;
	public int parBeaconTimeoutMs;
	public int parSensitivityRangeRssi; 
	
	public boolean companionAppEnabled;
	public boolean companionAppBluetooth;
	public boolean companionAppEnableAgentLocation;
	public boolean companionAppEnableAgentLiveStream;	
	
	public DeviceBluetoothRadioType bluetoothRadioType;
	public boolean radioEmergencyActivatesRecordings;
	
	public int idleOffSinceChargerSecs;
	public DeviceProfileIdleBehaviour idleBehaviour;
	
	public DeviceProfileVideoResolution videoResolution;
	public DeviceProfileVideoOptimisation videoOptimisation;
	public DeviceProfileVideoEncoder videoEncoder;
	public int frameRate;
	public boolean enhancedNightVision;
	public DeviceProfileAudioCodec audioCodec;
	public DeviceProfileAudioProfile audioProfile;
	public String externalAppServer;
	
	public DeviceModeSettings deviceModeSettings;
	public GesturesAdto gestures;
	public DeviceProfileButtonTiming holdTiming;
	public DeviceProfileButtonTiming doubleClickTiming;
	/**
	 * Built by setSplitSettingOverrides. It stays null when the profile has no parsed
	 * configuration, because the constructor returns before that call.
	 */
	public String settingOverrides;
	
	public boolean singleButtonRecordControl;
	public boolean holdToStopRecording;
	public boolean bookmarkOnClick;
	public boolean hideLedsOnHold;
	/**
	 * Boxed so it can be null. It is set only from a vb400 section whose radio type is TETRA, and
	 * is null in every other case, including when no vb400 section exists.
	 */
	public Boolean tetraRadioEmergencyActivatesRecordings;
	
	/**
	 * Leaves every field at its Java default (null, false, 0), unlike the public constructor,
	 * which always fills in defaults.
	 */
	protected LegacyDeviceProfileMetadata() { }
	
	/**
	 * The profile's family must be non-null, since switching on a null enum throws
	 * NullPointerException. compatVersion only affects which gestures survive filtering, not any
	 * other setting.
	 */
	@SuppressWarnings("deprecation")
	public LegacyDeviceProfileMetadata(DeviceProfile profile, int compatVersion) {
		// Setup defaults
		this.name = profile.getName();
		this.family = profile.getFamily();
		this.uuid = profile.getUuid();
		this.globalVersion = profile.getGlobalVersion();
		this.priority = profile.getPriority();
		
		this.alarmOnStorageFull = true;
		this.alarmOnLowBattery = true;
		this.alarmOnStartStopRecording = true;
		this.burnInDateTime = true;
		this.recordAudio = true;
		this.prerecordAudio = true;
		this.prerecordVideo = true;
		// These defaults hold for families whose section never sets them, for example the par
		// values when only a vt or bw section is present.
		this.parDelaySeconds = 120;
		this.suppressRecordingMs = 750;
		this.parSensitivityRangeRssi = -120;
		this.idleBehaviour = DeviceProfileIdleBehaviour.STANDBY;
		this.maxRecordingFileDurationSeconds = 1800;
		this.holdTiming = DeviceProfileButtonTiming.NORMAL;
		this.doubleClickTiming = DeviceProfileButtonTiming.NORMAL;
		// 5 * 60 * 1000 = 300000 ms, that is five minutes.
		this.parBeaconTimeoutMs = 5 * 60 * 1000;
		this.audioProfile = DeviceProfileAudioProfile.OUTDOOR;

		// Overridden for when family has a different default
		switch(family) {
		// VB gets FULL_HD but keeps a null audio codec. VB_400 and V500 get FULL_HD plus AAC.
		// Every other family gets HIGH with a null codec.
		case VB:
			this.videoResolution = DeviceProfileVideoResolution.FULL_HD;
			break;
		case VB_400:
		case V500:
			this.videoResolution = DeviceProfileVideoResolution.FULL_HD;
			this.audioCodec = DeviceProfileAudioCodec.AAC;
			break;
		default:
			this.videoResolution = DeviceProfileVideoResolution.HIGH;
		}

		// The remaining defaults are the same for all families, except gestures, whose defaults
		// are chosen per family.
		this.frameRate = 25;
		this.enhancedNightVision = false;
		this.frontLedsEnabled = true;
		this.usbLedsEnabled = true;
		this.gpsEnabled = false;
		this.suspendLedEnabled = true;
		this.gestures = GesturesAdto.getDefaultGestures(family);
		this.audioConsentRequired = false;
		this.usbBuzzerEnabled = true;
		this.prerecordLedEnabled = true;
		this.hushModeAlarmsEnabled = false;
		this.deviceModeSettings = DeviceModeSettings.getDefaultDeviceModeSettings();
		this.ledPatternSettings = DeviceLedPatternSettings.getDefault();
		this.recordingAlarmSettings = RecordingAlarmSettings.getDefaultRecordingAlarmSettings();
		this.allowRecordingInHushMode = true;
		this.videoOptimisation = DeviceProfileVideoOptimisation.BALANCED;
		this.videoEncoder = DeviceProfileVideoEncoder.H264;
		this.externalAppServer = "";
		this.bluetoothRadioType = DeviceBluetoothRadioType.NONE;
		
		DeviceProfileConfiguration pc = profile.getParsedConfiguration();
		// Without a parsed configuration the constructor returns here. The defaults stand, gesture
		// filtering is skipped, and the four legacy gesture flags stay false.
		if (pc == null) return;
		
		// Overrides are taken from the configuration whichever family section is present,
		// including when none is.
		setSplitSettingOverrides(pc.jsonOverrides, pc.settingsOverrides);
		
		// Read settings from profile
		if (pc.vb400 != null) {
			// Only the first non-null section is read, checked in the order vb400, vb, vt, bw;
			// later sections are ignored. Each copied value replaces its default outright, so a
			// null object in a section, such as ledPatternSettings, overwrites the default object.
			this.alarmOnStorageFull = pc.vb400.alarmOnStorageFull;
			this.alarmOnLowBattery = pc.vb400.alarmOnLowBattery;
			this.alarmOnStartStopRecording = pc.vb400.alarmOnStartStopRecording;
			this.alarmWhileRecordingPeriod = pc.vb400.alarmWhileRecordingPeriod;
			this.hushModeAlarmsEnabled = pc.vb400.hushModeAlarmsEnabled;
	
			this.hideAllLeds = pc.vb400.hideAllLeds;
			this.frontLedsEnabled = pc.vb400.frontLedsEnabled;
			this.usbLedsEnabled = pc.vb400.usbLedsEnabled;
			this.suspendLedEnabled = pc.vb400.suspendLedEnabled;
			this.usbBuzzerEnabled = pc.vb400.usbBuzzerEnabled;
			this.prerecordLedEnabled = pc.vb400.prerecordLedEnabled;
			this.ledPatternSettings = pc.vb400.ledPatternSettings;
			this.recordingAlarmSettings = pc.vb400.recordingAlarmSettings;
			this.burnInDateTime = pc.vb400.burnInDateTime;
			this.overwriteFootageWhenFull = pc.vb400.overwriteFootageWhenFull;
			this.prerecordSeconds = pc.vb400.prerecordSeconds;
			this.recordAudio = pc.vb400.recordAudio;
			this.gpsEnabled = pc.vb400.gpsEnabled;
			this.prerecordAudio = pc.vb400.prerecordAudio;
			this.streamingOnly = pc.vb400.streamingOnly;
			this.prerecordVideo = pc.vb400.prerecordVideo;
			this.maxRecordingFileDurationSeconds = pc.vb400.maxRecordingFileDurationSeconds;
			this.postrecordSeconds = pc.vb400.postrecordSeconds;
			this.allowRecordingInHushMode = pc.vb400.allowRecordingInHushMode;
			this.audioInitiallyMuted = pc.vb400.audioInitiallyMuted;
			this.idleOffSinceChargerSecs = pc.vb400.idleOffSinceChargerSecs;
			this.idleBehaviour = pc.vb400.idleBehaviour;
			this.yaHolsterAwareCount = pc.vb400.yaHolsterAwareCount;
			this.yaHolsterAwarePool = pc.vb400.yaHolsterAwarePool;
			this.parEnabled = pc.vb400.parEnabled;
			this.parDelaySeconds = pc.vb400.parDelaySeconds;
			this.parBeaconTimeoutMs = pc.vb400.parBeaconTimeoutMs;
			this.parSensitivityRangeRssi = pc.vb400.parSensitivityRangeRssi;
			// The mobile app setting collapses to a boolean that is true only for COMPANION_APP.
			// The connection method likewise becomes true only for BLUETOOTH.
			this.companionAppEnabled = pc.vb400.mobileAppEnabled == MobileAppType.COMPANION_APP;
			this.companionAppBluetooth = pc.vb400.companionAppConnectionMethod == CompanionAppConnectionMethod.BLUETOOTH;
			this.companionAppEnableAgentLocation = pc.vb400.companionAppEnableAgentLocation;
			this.companionAppEnableAgentLiveStream = pc.vb400.companionAppEnableAgentLiveStream;
			this.suppressRecordingMs = pc.vb400.suppressRecordingMs;
			this.videoResolution = pc.vb400.videoResolution;
			this.videoOptimisation = pc.vb400.videoOptimisation;
			this.videoEncoder = pc.vb400.videoEncoder;
			this.frameRate = pc.vb400.frameRate;
			this.audioCodec = pc.vb400.audioCodec;
			this.audioProfile = pc.vb400.audioProfile;
			this.deviceModeSettings = pc.vb400.deviceModeSettings;
			this.holdTiming = pc.vb400.holdTiming;
			this.doubleClickTiming = pc.vb400.doubleClickTiming;
			this.gestures = pc.vb400.gestures;
			this.bluetoothRadioType = pc.vb400.bluetoothRadioType;
			this.radioEmergencyActivatesRecordings = pc.vb400.radioEmergencyActivatesRecordings;
			// Example: radio type TETRA with emergency recording on gives true; radio type NONE
			// gives null whatever the emergency flag says.
			this.tetraRadioEmergencyActivatesRecordings = pc.vb400.bluetoothRadioType == DeviceBluetoothRadioType.TETRA 
					? pc.vb400.radioEmergencyActivatesRecordings : null;
		} else if (pc.vb != null) {
			// The vb section copies a subset of settings. Encoder, audio codec, par and button
			// timings keep their defaults here. audioConsentRequired and enhancedNightVision are
			// copied only from this section.
			this.alarmOnStorageFull = pc.vb.alarmOnStorageFull;
			this.alarmOnLowBattery = pc.vb.alarmOnLowBattery;
			this.alarmOnStartStopRecording = pc.vb.alarmOnStartStopRecording;
			this.alarmWhileRecordingPeriod = pc.vb.alarmWhileRecordingPeriod;
			this.hushModeAlarmsEnabled = pc.vb.hushModeAlarmsEnabled;

			this.hideAllLeds = pc.vb.hideAllLeds;
			this.frontLedsEnabled = pc.vb.frontLedsEnabled;
			this.usbLedsEnabled = pc.vb.usbLedsEnabled;
			this.suspendLedEnabled = pc.vb.suspendLedEnabled;
			this.usbBuzzerEnabled = pc.vb.usbBuzzerEnabled;
			this.prerecordLedEnabled = pc.vb.prerecordLedEnabled;
			this.ledPatternSettings = pc.vb.ledPatternSettings;
			this.recordingAlarmSettings = pc.vb.recordingAlarmSettings;
			this.burnInDateTime = pc.vb.burnInDateTime;
			this.overwriteFootageWhenFull = pc.vb.overwriteFootageWhenFull;
			this.prerecordSeconds = pc.vb.prerecordSeconds;
			this.recordAudio = pc.vb.recordAudio;
			this.gpsEnabled = pc.vb.gpsEnabled;
			this.audioConsentRequired = pc.vb.audioConsentRequired;
			this.prerecordAudio = pc.vb.prerecordAudio;
			this.streamingOnly = pc.vb.streamingOnly;
			this.idleOffSinceChargerSecs = pc.vb.idleOffSinceChargerSecs;
			this.videoResolution = pc.vb.videoResolution;
			this.frameRate = pc.vb.frameRate;
			this.enhancedNightVision = pc.vb.enhancedNightVision;
			this.deviceModeSettings = pc.vb.deviceModeSettings;
			this.gestures = pc.vb.gestures;
		} else if (pc.vt != null) { 
			this.recordAudio = pc.vt.recordAudio;
			this.streamingOnly = pc.vt.streamingOnly;
			this.burnInDateTime = pc.vt.burnInDateTime;
		} else if (pc.bw != null) {
			// bw copies only the external app server; all other settings keep their defaults.
			this.externalAppServer = pc.bw.externalAppServer;
		} 
		
		// A section may supply null gestures, so the constructor falls back to the family
		// defaults; the inner gestures list must then be non-null for the stream below. The
		// filtered list is written into the same object that the configuration section holds, so
		// that section sees the filtered list too.
		if (this.gestures == null) {
			this.gestures = GesturesAdto.getDefaultGestures(family);
		}
		// remove gestures that are not supported at the given compat version
		this.gestures.gestures = this.gestures.gestures.stream().filter(g -> isSupportedGesture(g, compatVersion)).collect(Collectors.toList());  
			
		// Store any legacy gesture representations
		LegacyGestures lg = DeviceProfileConfiguration.getLegacyGestures(gestures); 
		
		// The flags are derived after filtering, so a gesture removed for this compat version
		// cannot set any of them.
		singleButtonRecordControl = lg.getSingleButtonRecordControl();
		holdToStopRecording = lg.getHoldToStopRecording();
		bookmarkOnClick = lg.getBookmarkOnClick();
		hideLedsOnHold = lg.getHideLedsOnHold();
	}

	/**
	 * Malformed gestures are rejected before their action is examined. NO_OP is always dropped.
	 * Safety-mode actions need version 6 or later, and pairing or bypass actions need version 4 or
	 * later. Any action not listed here needs version 7 or later. Example: at compatVersion 5,
	 * PAIR_PERIPHERAL is kept but TOGGLE_SAFETY_MODE is dropped.
	 */
	private boolean isSupportedGesture(GestureAdto gesture, int compatVersion) {
		if (!GesturesAdto.isWellFormedGesture(gesture)) 
			return false;
		
		switch (gesture.action) {
			case WAKE_WIRELESS:
			case START_WIRELESS:
			case STOP_WIRELESS:
			case TOGGLE_WIRELESS:
				return true;
			case START_PRE_RECORD:
			case STOP_PRE_RECORD:
			case TOGGLE_PRE_RECORD:
				return true;
			case START_RECORDING:
			case STOP_RECORDING:
			case TOGGLE_RECORDING:
			case SHUTDOWN:
			case STATUS:
			case BOOKMARK:
			case ENTER_COVERT_MODE:
			case EXIT_COVERT_MODE:
			case TOGGLE_COVERT_MODE:
				return true;
			case ENTER_SAFETY_MODE:
			case EXIT_SAFETY_MODE:
			case TOGGLE_SAFETY_MODE:
				return compatVersion >= 6;
			case AUTHORIZE_AUDIO:
			case BATTERY_STATUS:
				return true;
			case PAIR_PERIPHERAL:
			case BYPASS_PERIPHERAL_WARNING:
				return compatVersion >= 4;
			case NO_OP:
				return false;
			default:
				return compatVersion >= 7;
		}
	}
	
	/**
	 * Properties are appended verbatim with one newline, then each JSON line is appended with the
	 * prefix json= and its own newline. Example: properties "a=1" and json "{\n}" give
	 * "a=1\njson={\njson=}\n". Inputs that StringUtil.isEmpty rejects contribute nothing, so two
	 * empty inputs give "".
	 */
	public void setSplitSettingOverrides(String json, String properties) {
		StringBuilder settingOverrides = new StringBuilder();
		
		if (!StringUtil.isEmpty(properties))
			settingOverrides.append(properties).append("\n");
		
		// An IOException from the reader is rethrown as an unchecked Error rather than being
		// declared.
		if (!StringUtil.isEmpty(json)) {
			try (BufferedReader reader = new BufferedReader(new StringReader(json))) {
				String line;
				while ((line = reader.readLine()) != null) {
					settingOverrides.append("json=" + line).append("\n");
				}
			} catch (IOException err) {
				throw new Error(err);
			}
		}
		
		this.settingOverrides = settingOverrides.toString();
	}
	
	/**
	 * VB passes at every version. Other families need the version shown, for example V700 is false
	 * at 9 and true at 10. A family missing from the switch throws Error, and a null family throws
	 * NullPointerException.
	 */
	public static boolean isSupportedFamily(DeviceProfileFamily family, int compatVersion) {
		switch (family) {
		case VB: return true;
		case VB_400:
		case VT:
		case BW:
		case GENERIC:
			return compatVersion >= 3;
		case M500:
			return compatVersion >= 9;
		case V700:
			return compatVersion >= 10;
		case V500:
			return compatVersion >= 11;
		case V200:
			return compatVersion >= 12;
		case M500E:
			return compatVersion >= 13;
		case SVX:
			return compatVersion >= 14;
		default:
			throw new Error("Unknown device profile type");
		}
	}
}
