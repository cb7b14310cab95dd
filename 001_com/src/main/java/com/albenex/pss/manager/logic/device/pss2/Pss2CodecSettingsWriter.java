/*
 * Turns a device profile, device capabilities and optional text overrides into a PSS2 codec
 * settings document made of one "key=value" line per setting. encode fills a
 * Pss2CodecSettingsStore in three fixed stages: profile-derived settings, then the auto-reassign
 * flag, then manual override lines. It then writes out the store's entries in the order the store
 * yields them. Override parsing can also write into two output parameters supplied by the caller:
 * a capability configuration array, changed in place, and a JSON override buffer. encodeAscii
 * passes null for both, so those override lines have no effect. getColourKValues derives the four
 * colour matrix coefficients that the profile stage sends to the device.
 */
package com.albenex.pss.manager.logic.device.pss2;

import com.albenex.pss.manager.json.DeviceCapability;
import com.albenex.pss.manager.json.Pss2DeviceCapabilityConfiguration;
import com.albenex.pss.manager.logic.device.ConfigApi;
import com.albenex.pss.manager.model.AudioInputMode;
import com.albenex.pss.manager.model.AudioStd;
import com.albenex.pss.manager.model.DeviceProfileVideoResolution;
import com.albenex.pss.manager.model.HighPassFilterCutOff;
import com.albenex.pss.manager.model.LegacyGestures;
import com.albenex.pss.manager.model.RateControlAlgorithm;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.VideoStd;
import com.albenex.pss.manager.model.deviceprofile.DeviceProfileConfiguration;
import com.albenex.pss.manager.model.deviceprofile.VBDeviceProfileConfiguration;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.util.StringUtil;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.output.StringBuilderWriter;

// Builds video codec settings for PSS2 device.
// Calculates stream bitrates etc from simple Device Profile settings.
public class Pss2CodecSettingsWriter {

	/**
	 * Override lines are parsed last, after the profile and reassign stages, so they can name keys
	 * that were already added. capsConfiguration and jsonOverrides may be null; when they are
	 * given, they are changed in place as a side effect.
	 */
	public static String encode(ConfigApi.ConfigurationProvider configurationProvider, Pss2DeviceCapabilities caps, DeviceInput input, VBDeviceProfileConfiguration profile, String profileSettingOverrides, boolean autoReassign, boolean deviceSupportsAutoReassign, Pss2DeviceCapabilityConfiguration[] capsConfiguration, StringBuilder jsonOverrides, final String timecodeTrackConfig) {
		Pss2CodecSettingsStore s = new Pss2CodecSettingsStore();
		addSettingsFromProfile(configurationProvider, s, caps, profile, input, timecodeTrackConfig);
		addSettingsFromAutoReassign(s, autoReassign, deviceSupportsAutoReassign);
		addManuallyOverrideSettings(s, profileSettingOverrides, caps.getDeviceType(), input, capsConfiguration, jsonOverrides);

		// Each store entry becomes "key=value\n", and the builder's text is returned once the
		// writer is closed.
		try (StringBuilderWriter writer = new StringBuilderWriter()) {
			for (Map.Entry<String, String> entry : s.getEntries()) {
				writer.write(entry.getKey() + "=" + entry.getValue() + "\n");
			}
			return writer.getBuilder().toString();
		}
	}

	/**
	 * "cap:" and "json" override lines are read but dropped here, because both output parameters
	 * are null. Characters that US-ASCII cannot encode become '?' in the returned bytes.
	 */
	public static byte[] encodeAscii(ConfigApi.ConfigurationProvider configurationProvider, Pss2DeviceCapabilities caps, DeviceInput input, VBDeviceProfileConfiguration profile, String profileSettingOverrides, boolean autoReassign, boolean deviceSupportsAutoReassign, final String timecodeTrackConfig) {
		return encode(configurationProvider, caps, input, profile, profileSettingOverrides, autoReassign, deviceSupportsAutoReassign, null, null, timecodeTrackConfig).getBytes(StandardCharsets.US_ASCII);
	}

	private static void addSettingsFromProfile(ConfigApi.ConfigurationProvider configurationProvider, Pss2CodecSettingsStore s, Pss2DeviceCapabilities caps, VBDeviceProfileConfiguration profile, DeviceInput input, final String timecodeTrackConfig) {
		s.add("addCrc32", true);
		s.add("reviewEnabled", false);
		// Streaming-only profiles always overwrite the oldest footage, whatever the overwrite flag
		// says.
		s.add("overwriteOldestFootage", profile.overwriteFootageWhenFull || profile.streamingOnly);
		s.add("frontLedsEnabled", profile.frontLedsEnabled);
		s.add("usbLedsEnabled", profile.usbLedsEnabled);
		s.add("suspendLedEnabled", profile.suspendLedEnabled);
		s.add("preRecordLedDisabled", !profile.prerecordLedEnabled);
		boolean canSoftBurn = caps.hasCapability(DeviceCapability.burn_track);
		boolean mustHardBurn = configurationProvider.useHardBurnin();
  	    // Hard burn-in needs the profile to ask for date/time, and either no burn_track capability
  	    // or a configuration that forces hard burn. For example, with burn_track present and
  	    // useHardBurnin false, the three burn flags are false and vBurnTrack is sent instead.
  	    boolean hardBurnin = profile.burnInDateTime && (!canSoftBurn || mustHardBurn);
		s.add("burnDateTime", hardBurnin);
		s.add("burnFrameCounter", hardBurnin);
		s.add("burnSerial", hardBurnin);
		// This is exactly the negation of the hard-burn condition, so vBurnTrack is sent whenever
		// soft burn is possible, even if the profile did not ask for burn-in.
		if (canSoftBurn && !mustHardBurn) {
			s.add("vBurnTrack", timecodeTrackConfig);
		}
		s.add("v2burnDateTime", false);
		s.add("v2burnFrameCounter", false);
		s.add("v2burnSerial", false);
		s.add("storageLevelAlarmEnabled", profile.alarmOnStorageFull);
		s.add("batteryCriticalAlarmEnabled", profile.alarmOnLowBattery);
		s.add("startStopSoundEnabled", profile.alarmOnStartStopRecording);
		s.add("recordingSoundSecs", profile.alarmWhileRecordingPeriod);
		s.add("enableHushModeSounds", profile.hushModeAlarmsEnabled);
		s.add("turnOffLeds", profile.hideAllLeds);

		s.add("idleOffSinceChargerSecs", profile.idleOffSinceChargerSecs);
		s.add("idleOffMinIdleSecs", 60);

		// Legacy gestures.  Used for older firmware that doesn't handle 'gestures_vb300'.
		if (!caps.hasCapability(DeviceCapability.gestures_vb300)) {
			// The legacy flags are derived from the profile's gesture list, and they are sent only
			// to devices that lack the gestures_vb300 capability.
			LegacyGestures lg = DeviceProfileConfiguration.getLegacyGestures(profile.gestures);
			s.add("manualStopHarder", lg.getHoldToStopRecording());
			s.add("turnOffLedsManuallyEnabled", lg.getHideLedsOnHold());
			s.add("bookmarkingEnabled", lg.getBookmarkOnClick());
			s.add("singleButtonStartStop", lg.getSingleButtonRecordControl());
		}
		// When any gesture maps to BOOKMARK, bookmarking stays possible for 600 seconds after
		// recording; otherwise the window is 0.
		int postRecordBookmarkSecs = profile.hasGestureIntent(GestureIntent.BOOKMARK) ? 60 * 10 : 0;
		s.add("postRecordingBookmarkSecs", postRecordBookmarkSecs);
		s.add("alwaysShowStatus", true);
		s.add("randomStartSecsMin", 0);
		s.add("randomStartSecsMax", 0);
		s.add("randomStopSecsMin", 0);
		s.add("randomStopSecsMax", 0);
		s.add("audioConsentRequired", profile.audioConsentRequired);
		s.add("usbBuzzOnPower", profile.usbBuzzerEnabled);
		s.add("usbBuzzOnButton", profile.usbBuzzerEnabled);
		s.add("usbBuzzOnStartStopStreaming", profile.usbBuzzerEnabled);

		// Pre Record.
		if (caps.hasCapability(DeviceCapability.prerecord)) {
			boolean hasManualPrerecordAction = profile.hasGestureIntent(GestureIntent.START_PRE_RECORD, GestureIntent.STOP_PRE_RECORD, GestureIntent.TOGGLE_PRE_RECORD);
			// When the profile has a manual pre-record gesture but the device lacks
			// prerecord_manual, no pre-record keys are written at all.
			if (!hasManualPrerecordAction || caps.hasCapability(DeviceCapability.prerecord_manual)) {
				int prerecordSeconds = profile.prerecordSeconds;
				// Rounds the seconds up to whole minutes: 0 gives 0, 30 and 60 give 1, and 61
				// gives 2.
				s.add("preStartMins", (prerecordSeconds + 59) / 60);
				s.add("preStartSecs", prerecordSeconds);
				s.add("preRecordOnCharger", false);
				if (caps.hasCapability(DeviceCapability.prerecord_manual)) {
					s.add("preRecordManually", hasManualPrerecordAction);
				}
			}
		}

		// Select settings based on device type.
		DeviceType deviceType = caps.getDeviceType();
		// PSS_1 always gets PAL 352x288 at 1.2 Mbps, whatever the input or frame rate. Composite
		// input gets 2 Mbps, with NTSC 352x240 at 28 fps or more and PAL 352x288 otherwise.
		int vbitrate;
		VideoStd videoStd;
		Dimension resolution;
		if (deviceType == DeviceType.PSS_1) {
			videoStd = VideoStd.PAL;
			resolution = new Dimension(352, 288);
			vbitrate = 1200000;
		} else if (input.isComposite()) {
			vbitrate = 2000000;
			if (profile.frameRate >= 28) {
				videoStd = VideoStd.NTSC;
				resolution = new Dimension(352, 240);
			} else {
				videoStd = VideoStd.PAL;
				resolution = new Dimension(352, 288);
			}
		} else {
			vbitrate = 2000000;
			// A frame rate of 28 or more prefers the fps_30 standard, then vstd_1056x720, and
			// falls back to the 25-frame 720p standard.
			if (profile.frameRate >= 28) {
				// High frame rate requested.
				if (caps.hasCapability(DeviceCapability.fps_30)) {
					videoStd = VideoStd.DV_720P_30;
				} else if (caps.hasCapability(DeviceCapability.vstd_1056x720)) {
					videoStd = VideoStd.DV_1056x720_30;
				} else {
					videoStd = VideoStd.DV_720P_25;
				}
			} else {
				videoStd = VideoStd.DV_720P_25;
			}
			// A null resolution counts as STANDARD. HIGH and FULL_HD raise the bitrate to 4 Mbps.
			// For example, a profile at 30 fps on a device with vstd_1056x720 but no fps_30, set
			// to HIGH, gets DV_1056x720_30 at 1056x720 and 4000000.
			switch (profile.videoResolution != null ? profile.videoResolution : DeviceProfileVideoResolution.STANDARD) {
				case STANDARD:
				default:
					resolution = new Dimension(640, 368);
					break;
				case HIGH:
				case FULL_HD:
					if (videoStd == VideoStd.DV_1056x720_30) {
						resolution = new Dimension(1056, 720);
					} else {
						resolution = new Dimension(1280, 720);
					}
					vbitrate = 4000000;
					break;
			}
		}
		// H264 with no rate control is used only for PSS_1; every other type uses MPEG4 with CVBR.
		Codec vcodec = deviceType == DeviceType.PSS_1 ? Codec.H264 : Codec.MPEG4;
		RateControlAlgorithm vRateControlAlgorithm = deviceType == DeviceType.PSS_1 ? RateControlAlgorithm.NONE : RateControlAlgorithm.CVBR;

		// Primary copy config.
		s.add("vstd", videoStd);
		s.add("vcodec", vcodec);
		s.add("vbitrate", vbitrate);
		s.add("vgopsize", 13);
		s.add("vwidth", resolution.width);
		s.add("vheight", resolution.height);
		s.add("vframeratedivisor", 1);
		s.add("vRateControlAlgorithm", vRateControlAlgorithm);

		// For full size video settings, we support a secondary preview copy.
		if (deviceType == DeviceType.PSS_1 || videoStd.mpegTicksPerFrame < 3600) {
			// No preview stream for PSS-1 or when the frame rate is too high.
			s.add("v2codec", "none");
		} else {
			// The preview copy is sent only for non-PSS_1 standards whose mpegTicksPerFrame is at
			// least 3600. It runs at half the primary frame rate (divisor 2) and 700 kbps.
			s.add("v2codec", vcodec);
			s.add("v2bitrate", 700000);
			s.add("v2gopsize", 6);
			// The preview size is capped per dimension: 1280x720 becomes 640x368, while 352x288
			// stays as it is.
			s.add("v2width", Math.min(resolution.width, 640));
			s.add("v2height", Math.min(resolution.height, 368));
			s.add("v2frameratedivisor", 2);
			s.add("v2RateControlAlgorithm", RateControlAlgorithm.CVBR);
		}

		// Primary audio settings.
		if (!profile.recordAudio) {
			// Audio choices go in priority order: audio off, then PSS_1, then the mp2 capability,
			// then G711. The NONE case writes no sample-rate or bitrate keys.
			s.add("astd", AudioStd.NONE);
		} else if (deviceType == DeviceType.PSS_1) {
			s.add("astd", AudioStd.AAC);
			s.add("asamplerate", 32000);
			s.add("abitrate", 32000);
		} else if (caps.hasCapability(DeviceCapability.mp2)) {
			s.add("astd", AudioStd.MP2);
			s.add("asamplerate", 48000);
			s.add("abitrate", 64000);
		} else {
			s.add("astd", AudioStd.G711);
			s.add("asamplerate", 16000);
			s.add("abitrate", 128000);
		}
		if (!profile.prerecordAudio) {
			// This key is written only when pre-record audio is off; otherwise it is left out
			// rather than set to false.
			s.add("audioSupressOnPreRecord", true);
		}
		s.add("anumchannels", 1);
		s.add("aInputMode", AudioInputMode.AUTO); // InputMode
		s.add("volMax", 100); // Max Volume
		s.add("aAgc", 0);
		s.add("aAgcTarget", 0);
		s.add("aHpfCutOff", HighPassFilterCutOff.HPF_0_025_FS);

		// Composite input disables gamma correction.
		boolean enableGammaCorrection = !input.isComposite();
		s.add("gammaCorrection", enableGammaCorrection);
		// With hue 0 and saturation 0, sat is 1.0, cos is 1 and sin is 0, which gives ka = kd =
		// 256 and kb = kc = 0.
		int[] k = getColourKValues(0.0, 0.0);
		s.add("colourKa", k[0]);
		s.add("colourKb", k[1]);
		s.add("colourKc", k[2]);
		s.add("colourKd", k[3]);

		// Devices with gamma_table get a custom gamma curve, a wider AEC zone and lower AEC
		// targets; others get the alternative AEC values.
		if (caps.hasCapability(DeviceCapability.gamma_table)) {
			// Using options that only exist on devices with the gamma_table capability.
			s.add("gammaTableRGB", "0.0:0.0, 0.02:0.1, 0.05:0.28, 0.1:0.41, 0.2:0.62, 0.3:0.75, 0.5:0.9, 0.6:0.925, 0.7:0.95, 0.8:0.98, 0.9:0.99, 1.0:1.0");
			s.add("aecZoneMin", 10);
			s.add("aecZoneMax", 80);
			s.add("aecTargetMin", 12);
			s.add("aecTargetMax", 20);
		} else {
			s.add("aecZoneMin", 16);
			s.add("aecZoneMax", 80);
			s.add("aecTargetMin", 22);
			s.add("aecTargetMax", 43);
		}
		s.add("vaecEnabled", profile.enhancedNightVision);
		s.add("vaecCeiling", 1);
		s.add("lensCorrection", false);
	}

	private static void addSettingsFromAutoReassign(Pss2CodecSettingsStore s, boolean autoReassign, boolean deviceSupportsAutoReassign) {
		// The reassign key is left out entirely for devices that do not support auto-reassign.
		if (deviceSupportsAutoReassign) {
			s.add("reassign", autoReassign);
		}
	}

	private static void addManuallyOverrideSettings(Pss2CodecSettingsStore s, String settingOverrides, DeviceType deviceType, DeviceInput input, Pss2DeviceCapabilityConfiguration[] capsConfiguration, StringBuilder jsonOverrides) {
		// This returns before jsonOverrides is cleared, so when StringUtil.isEmpty reports the
		// overrides empty, the buffer keeps whatever it held before.
		if (StringUtil.isEmpty(settingOverrides)) {
			return;
		}

		// Clears JSON if reading configuration.
		if(jsonOverrides != null) {
			// The buffer is cleared once per parse, so every json line of this text is collected
			// into it fresh.
			jsonOverrides.setLength(0);
		}
	
		String inputDescription = input.getCodecOverrideMatchingString();
		try (BufferedReader reader = new BufferedReader(new StringReader(settingOverrides))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines without '=' are skipped. The split is at the first '=', so a value may
				// itself contain '='. Keys are not trimmed.
				int equalsIndex = line.indexOf('=');
				if (equalsIndex != -1) {
					String key = line.substring(0, equalsIndex);
					String value = line.substring(equalsIndex + 1);

					// Special case key of 'json' that collects JSON overrides.
					if ("json".equals(key)) {
						if (jsonOverrides != null) {
							// Several json lines are joined directly, with no separator between
							// them.
							jsonOverrides.append(value);
						}
						continue;
					}
					// Special case key to configure capabilities.
					if (key.startsWith("cap:")) {
						if (capsConfiguration != null) {
							try {
								// An unknown capability name throws IllegalArgumentException,
								// which is swallowed. Boolean.parseBoolean treats only "true", in
								// any case, as enabled. Every matching array slot is replaced, and
								// if no slot matches, nothing is added.
								DeviceCapability cap = DeviceCapability.valueOf(key.substring(4));
								boolean enabled = Boolean.parseBoolean(value);

								for (int i = 0; i < capsConfiguration.length; i++) {
									if (capsConfiguration[i].getCap() == cap) {
										capsConfiguration[i] = new Pss2DeviceCapabilityConfiguration(cap, enabled);
									}
								}
							} catch (IllegalArgumentException e) {
								// Ignore unknown capabilities.
							}
						}
						continue;
					}

					// Check if this setting applies to this PSS2 model and input.
					String[] bits = key.split("[.]");
					boolean settingAppliesToThisDeviceAndInput = true;
					for (int i = 0; i < bits.length - 1; i++) {
						String prefix = bits[i];
						// Each qualifier may match either the device type or the input, but every
						// qualifier must match; a single miss rejects the line.
						if (!StringUtil.areEqualIgnoringCase(prefix, deviceType.name()) && !StringUtil.areEqualIgnoringCase(prefix, inputDescription)) {
							settingAppliesToThisDeviceAndInput = false;
						}
					}
					key = bits[bits.length - 1];
					if (settingAppliesToThisDeviceAndInput) {
						// The value is stored as raw text, with the qualifier prefixes removed
						// from the key.
						s.add(key, value);
					}
				}
			}
		} catch (IOException e) {
			// Reading from a StringReader does not fail in practice, so any IOException is
			// rethrown as an Error.
			throw new Error("Impossible IO error reading from string", e);
		}

	}


	/**
	 * Saturation is a percentage offset: -100 gives sat 0 (greyscale), 0 gives 256, and 100 gives
	 * 512, which is capped at 511 (2^9 - 1). Only the upper bound is capped. kc = -kb and kd = ka,
	 * so the result is a scaled rotation by the hue angle.
	 */
	public static int[] getColourKValues(double hue, double saturation) {
		// KX = 0 -> Greyscale/no color, 256 -> Very vivid
		double sat = (saturation + 100.0) / 100.0;
		final double thetaRad = Math.toRadians(hue); // hue rotation in degrees
		final int precision = 9; // signed fixed-point precision bits

		// Calculate values to control colour saturation through matrix quantisation
		int max = (int) Math.pow(2.0, precision) - 1;
		int ka = Math.min(max, (int) (sat * 256.0 * Math.cos(thetaRad)));
		int kb = Math.min(max, (int) (-1.0 * (sat * 256.0) * Math.sin(thetaRad)));
		int kc = (int) (-1.0 * kb);
		int kd = ka;

		return new int[] {ka, kb, kc, kd};
	}

}
