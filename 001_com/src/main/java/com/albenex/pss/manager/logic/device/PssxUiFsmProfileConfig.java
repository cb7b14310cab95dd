/*
 * Adapts a device profile, its UI capabilities, a gesture list and a device layout into the
 * UiProfileConfig interface. The constructor only stores its six inputs, and each getter works out
 * its answer when it is called. properties() resolves the mode and recording-alarm settings once
 * per call and returns a tree of anonymous objects, lambdas and method references. These read
 * those resolved settings plus the profile's fields. For the VB400 layout, the LED patterns chosen
 * in the profile become nested maps (group name to LED name to LedPattern) through three static
 * helpers. gestures() may first add VB300 gestures, then turns each profile gesture into a Gesture
 * with renamed inputs and a chosen source.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.DeviceLedPatternSettings;
import com.albenex.pss.manager.model.DeviceModeSettings;
import com.albenex.pss.manager.model.DeviceModeSettings.DeviceModeType;
import com.albenex.pss.manager.model.DeviceProfileButtonTiming;
import com.albenex.pss.manager.model.RecordingAlarmSettings;
import com.albenex.pss.manager.model.RecordingAlarmSettings.RecordMode;
import com.albenex.pss.manager.model.deviceprofile.PssxDeviceProfileConfiguration;
import com.albenex.pss.manager.webserver.api.dto.DeviceLedPattern;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GesturesAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssUiCapabilities;
import com.albenex.pss.uifsm.AnimationLibrary.AnimationName;
import com.albenex.pss.uifsm.Gesture;
import com.albenex.pss.uifsm.LedPattern;
import com.albenex.pss.uifsm.UiProfileConfig;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.uifsm.definitions.GestureSource;
import com.albenex.pss.uifsm.definitions.UiStorageSizeClass;
import com.albenex.pss.uifsm.definitions.Vb400Led;
import com.albenex.pss.uifsm.definitions.Vb400LedGroup;
import com.albenex.pss.uifsm.definitions.Vb400LedGroupPattern;
import com.albenex.pss.util.CollectionUtil;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Holds no mutable state of its own, so each accessor gives the same result for the same inputs;
 * properties() and gestures() build new result objects on every call.
 */
public class PssxUiFsmProfileConfig implements UiProfileConfig {

	/**
	 * May be null or carry a null or empty storageCaps string; storageClass() falls back to
	 * CLASS_8K in all of those cases.
	 */
	private final PssUiCapabilities uiCapabilities;
	/**
	 * Dereferenced without a null check throughout properties(), so it must be non-null before
	 * properties() or any of its returned objects are used.
	 */
	private final PssxDeviceProfileConfiguration profile;
	/**
	 * Not exposed directly; wifi() returns its negation.
	 */
	private final boolean wifiEnabled;
	/**
	 * Picks the layout-specific behaviour: VB400 gets customised LED patterns and VB300 gets extra
	 * gestures added before remapping.
	 */
	private final DeviceUiLayout deviceUiLayout;
	/**
	 * Asserted non-null in gestures(); for VB300 layouts it is passed to
	 * PssxSettingsWriter.addVB300UIGestures before its gestures list is walked.
	 */
	private final GesturesAdto gestures;
	/**
	 * Passed back unchanged by overrides(); nothing in this class reads it.
	 */
	private final JsonElement jsonOverrides;

	public PssxUiFsmProfileConfig(
		PssUiCapabilities uiCapabilities,
		PssxDeviceProfileConfiguration profile,
		boolean wifiEnabled,
		DeviceUiLayout deviceUiLayout,
		GesturesAdto gestures,
		JsonElement jsonOverrides
	) {
		this.uiCapabilities = uiCapabilities;
		this.profile = profile;
		this.wifiEnabled = wifiEnabled;
		this.deviceUiLayout = deviceUiLayout;
		this.gestures = gestures;
		this.jsonOverrides = jsonOverrides;
	}

	/**
	 * Maps the capability code to a size class: "s" gives CLASS_8K and "m" gives CLASS_12K. Any
	 * other code, such as "l", falls through the switch with no default and keeps the CLASS_8K it
	 * started with.
	 */
	@Override
	public UiStorageSizeClass storageClass() {
		var sizeClass = UiStorageSizeClass.CLASS_8K;

		// Needed before the switch, because switching on a null String throws
		// NullPointerException; an empty code just returns the default early.
		if (uiCapabilities == null || uiCapabilities.storageCaps == null || uiCapabilities.storageCaps.isEmpty()) {
			return sizeClass;
		}

		switch (uiCapabilities.storageCaps) {
			case "s":
				sizeClass = UiStorageSizeClass.CLASS_8K;
				break;

			case "m":
				sizeClass = UiStorageSizeClass.CLASS_12K;
				break;
		}
		return sizeClass;
	}

	/**
	 * The mode and alarm settings are looked up once here and captured by the anonymous classes
	 * below. Plain profile fields, by contrast, are read again each time an accessor on the
	 * returned object is called.
	 */
	@Override
	public UiProfileConfig.ProfileProperties properties() {
		var dms = DeviceModeSettings.sanitize(profile.deviceModeSettings);
		final var normalMode = dms.getModeSettings(DeviceModeType.NORMAL);
		// The HUSH entry feeds hushMode() below, in the same way the NORMAL entry feeds
		// normalMode().
		final var covertMode = dms.getModeSettings(DeviceModeType.HUSH);

		var ras = RecordingAlarmSettings.sanitize(profile.recordingAlarmSettings);
		final var recordAlarm = ras.getModeSettings(RecordMode.RECORD);
		final var preRecordAlarm = ras.getModeSettings(RecordMode.PRERECORD);
		// The three recording-alarm entries back recordAlarmSettings(), prerecordAlarmSettings()
		// and muteAlarmSettings() respectively.
		final var mutedAlarm = ras.getModeSettings(RecordMode.MUTED);

		return new UiProfileConfig.ProfileProperties() {
			// Shared by the LED brightness of both modes and by every VB400 LedPattern built in
			// customizedLedPatterns(); there is no per-mode or per-pattern value.
			private final int brightness = 64;

			@Override
			public UiProfileConfig.ModeOutputProperties normalMode() {
				return new UiProfileConfig.ModeOutputProperties() {
					@Override
					public boolean enabled() {
						// The normal mode is always reported as enabled; only its individual
						// outputs (LEDs, beeps, haptics, X-series camera) follow the profile.
						return true;
					}

					@Override
					public UiProfileConfig.LedProperties leds() {
						return new UiProfileConfig.LedProperties() {
							@Override
							public boolean enabled() {
								return normalMode.isLedsEnabled();
							}

							@Override
							public Integer brightness() {
								return brightness;
							}
						};
					}

					@Override
					public UiProfileConfig.AudioProperties audio() {
						// Each audio and haptic property interface here is satisfied by a method
						// reference, so the flag is read from the captured settings at the moment
						// the UI asks.
						return normalMode::isBeepsEnabled;
					}

					@Override
					public UiProfileConfig.HapticFeedbackProperties hapticFeedback() {
						return normalMode::isHapticFeedbackEnabled;
					}

					@Override
					public UiProfileConfig.XSeriesCameraProperties xCamera() {
						return new UiProfileConfig.XSeriesCameraProperties() {
							@Override
							public boolean ledsEnabled() {
								return normalMode.isXSeriesLedsEnabled();
							}

							@Override
							public boolean hapticFeedbackEnabled() {
								return normalMode.isXSeriesHapticFeedbackEnabled();
							}
						};
					}
				};
			}

			// Has the same shape as normalMode(), also always enabled, but every output reads the
			// HUSH settings instead of NORMAL.
			@Override
			public UiProfileConfig.ModeOutputProperties hushMode() {
				return new UiProfileConfig.ModeOutputProperties() {
					@Override
					public boolean enabled() {
						return true;
					}

					@Override
					public UiProfileConfig.LedProperties leds() {
						return new UiProfileConfig.LedProperties() {
							@Override
							public boolean enabled() {
								return covertMode.isLedsEnabled();
							}

							@Override
							public Integer brightness() {
								return brightness;
							}
						};
					}

					@Override
					public UiProfileConfig.AudioProperties audio() {
						return covertMode::isBeepsEnabled;
					}

					@Override
					public UiProfileConfig.HapticFeedbackProperties hapticFeedback() {
						return covertMode::isHapticFeedbackEnabled;
					}

					@Override
					public UiProfileConfig.XSeriesCameraProperties xCamera() {
						return new UiProfileConfig.XSeriesCameraProperties() {
							@Override
							public boolean ledsEnabled() {
								return covertMode.isXSeriesLedsEnabled();
							}

							@Override
							public boolean hapticFeedbackEnabled() {
								return covertMode.isXSeriesHapticFeedbackEnabled();
							}
						};
					}
				};
			}

			@Override
			public boolean standbyBlinkEnabled() {
				return profile.suspendLedEnabled;
			}

			@Override
			public boolean disableHushModeOnRecordingStart() {
				// Inverts the profile flag: allowRecordingInHushMode = true gives false (hush mode
				// stays on when recording starts), and false gives true.
				return !profile.allowRecordingInHushMode;
			}

			@Override
			public boolean audioInitiallyMuted() {
				return profile.audioInitiallyMuted;
			}

			@Override
			public UiProfileConfig.ProximitySecuritySettings proximitySecurity() {
				// Enabled exactly when the profile has a CONNECT_PERIPHERAL gesture intent; its
				// alarm is fixed off with a 30-second interval regardless of the profile.
				return new UiProfileConfig.ProximitySecuritySettings() {
					@Override
					public boolean enabled() {
						return profile.hasGestureIntent(GestureIntent.CONNECT_PERIPHERAL);
					}

					@Override
					public UiProfileConfig.AlarmSettings alarm() {
						return new UiProfileConfig.AlarmSettings() {
							@Override
							public boolean enabled() {
								return false;
							}

							@Override
							public UiProfileConfig.AudioProperties audio() {
								return () -> false;
							}

							@Override
							public UiProfileConfig.HapticFeedbackProperties hapticFeedback() {
								return () -> false;
							}

							@Override
							public int alarmIntervalSeconds() {
								return 30;
							}
						};
					}
				};
			}

			@Override
			public UiProfileConfig.WifiProperties wifi() {
				// The single property is the negation of wifiEnabled, read when the lambda runs: a
				// wifi-enabled device yields false and a wifi-disabled one yields true.
				return () -> !wifiEnabled;
			}

			@Override
			public UiProfileConfig.BleProperties ble() {
				return new UiProfileConfig.BleProperties() {
					@Override
					public boolean holsterAwareEnabled() {
						// Any positive count turns holster awareness on; zero or a negative count
						// leaves it off.
						return profile.yaHolsterAwareCount > 0;
					}

					@Override
					public boolean parEnabled() {
						return profile.parEnabled;
					}
				};
			}

			@Override
			public UiProfileConfig.BookmarkingProperties bookmarks() {
				// Post-recording bookmarking is fixed on, with a timeout of 10 * 60 = 600 seconds.
				return new UiProfileConfig.BookmarkingProperties() {
					@Override
					public boolean postRecordingEnabled() {
						return true;
					}

					@Override
					public Integer postRecordingTimeoutSeconds() {
						return 10 * 60;
					}
				};
			}

			@Override
			public Map<String, Map<String, Map<String, LedPattern>>> customizedLedPatterns() {
				// Layouts other than VB400 get an empty mutable map, so callers can still add
				// entries to it.
				if (deviceUiLayout == DeviceUiLayout.VB400) {
					// ledPatternSettings is dereferenced without a check, so a VB400 profile must
					// carry it.
					final DeviceLedPatternSettings patternSettings = profile.ledPatternSettings;

					// With customisation off, the three states use fixed defaults: SOLID_RED for
					// recording, BLINKING_RED_TOP_ONLY for pre-recording and GREEN_PING_TOP_ONLY
					// for standby notification. With it on, the profile's chosen patterns are used
					// as they are.
					final DeviceLedPattern recordingPattern = patternSettings.customiseLedPatternEnabled ? patternSettings.recordLedPattern : DeviceLedPattern.SOLID_RED;
					final DeviceLedPattern prerecordingPattern = patternSettings.customiseLedPatternEnabled ? patternSettings.prerecordLedPattern : DeviceLedPattern.BLINKING_RED_TOP_ONLY;
					// Example: a recording pattern of SOLID_GREEN_TOP_ONLY has no muted case, so
					// RECORDING_MUTED falls back to SOLID on GREEN1 in the top group.
					// BLINKING_RED_TOP_ONLY for pre-recording has a case, so it gets
					// AUDIO_MUTED_BLINK on RED1. Both arguments to requireNonNullElse are
					// evaluated every time.
					final DeviceLedPattern standbyNotificationPattern = patternSettings.customiseLedPatternEnabled ? patternSettings.standbyNotificationLedPattern : DeviceLedPattern.GREEN_PING_TOP_ONLY;


					// Map.entry rejects a null value, so every pattern reaching this point must
					// have a case in getVb400LedPattern. The muted helpers cover only the red and
					// green patterns they list and return null for any other, in which case the
					// unmuted pattern is used.
					return new HashMap<>(Map.ofEntries(
						Map.entry(Vb400LedGroupPattern.RECORDING.name(), getVb400LedPattern(recordingPattern, brightness)),
						Map.entry(Vb400LedGroupPattern.PRE_RECORDING.name(), getVb400LedPattern(prerecordingPattern, brightness)),
						Map.entry(Vb400LedGroupPattern.RECORDING_MUTED.name(), Objects.requireNonNullElse(getVb400AudioMutedRecordingLedPattern(recordingPattern, brightness), getVb400LedPattern(recordingPattern, brightness))),
						Map.entry(Vb400LedGroupPattern.PRE_RECORDING_MUTED.name(), Objects.requireNonNullElse(getVb400AudioMutedPreRecordingLedPattern(prerecordingPattern, brightness), getVb400LedPattern(prerecordingPattern, brightness))),
						Map.entry(Vb400LedGroupPattern.STANDBY_NOTIFICATION.name(), getVb400LedPattern(standbyNotificationPattern, brightness))
					));
				} else {
					return new HashMap<>();
				}
			}

			// Enabled state, audio and haptics all follow alarmOnStorageFull together; the
			// interval is fixed at 0 seconds.
			@Override
			public UiProfileConfig.AlarmSettings mediaLowAlarmSettings() {
				return new UiProfileConfig.AlarmSettings() {
					@Override
					public boolean enabled() {
						return profile.alarmOnStorageFull;
					}

					@Override
					public UiProfileConfig.AudioProperties audio() {
						return () -> profile.alarmOnStorageFull;
					}

					@Override
					public UiProfileConfig.HapticFeedbackProperties hapticFeedback() {
						return () -> profile.alarmOnStorageFull;
					}

					@Override
					public int alarmIntervalSeconds() {
						return 0;
					}
				};
			}

			@Override
			public UiProfileConfig.AlarmSettings batteryLowAlarmSettings() {
				// The battery-low alarm is fixed off in every respect, whatever the profile says.
				return new UiProfileConfig.AlarmSettings() {
					@Override
					public boolean enabled() {
						return false;
					}

					@Override
					public UiProfileConfig.AudioProperties audio() {
						return () -> false;
					}

					@Override
					public UiProfileConfig.HapticFeedbackProperties hapticFeedback() {
						return () -> false;
					}

					@Override
					public int alarmIntervalSeconds() {
						return 0;
					}
				};
			}

			@Override
			public UiProfileConfig.AlarmSettings batteryCriticalAlarmSettings() {
				// Enabled state and audio follow alarmOnLowBattery, while haptics stay off and the
				// interval is fixed at 30 seconds.
				return new UiProfileConfig.AlarmSettings() {
					@Override
					public boolean enabled() {
						return profile.alarmOnLowBattery;
					}

					@Override
					public UiProfileConfig.AudioProperties audio() {
						return () -> profile.alarmOnLowBattery;
					}

					@Override
					public UiProfileConfig.HapticFeedbackProperties hapticFeedback() {
						return () -> false;
					}

					@Override
					public int alarmIntervalSeconds() {
						return 30;
					}
				};
			}

			@Override
			public UiProfileConfig.AlarmSettings recordAlarmSettings() {
				return new UiProfileConfig.AlarmSettings() {
					@Override
					public boolean enabled() {
						// On if either output is on: beeps off with haptics on still enables the
						// alarm, and only both off disables it. The prerecord and mute alarms
						// below follow the same rule.
						return recordAlarm.isBeepsEnabled() || recordAlarm.isHapticFeedbackEnabled();
					}

					@Override
					public UiProfileConfig.AudioProperties audio() {
						return recordAlarm::isBeepsEnabled;
					}

					@Override
					public UiProfileConfig.HapticFeedbackProperties hapticFeedback() {
						return recordAlarm::isHapticFeedbackEnabled;
					}

					@Override
					public int alarmIntervalSeconds() {
						return recordAlarm.getAlarmIntervalSeconds();
					}
				};
			}

			@Override
			public UiProfileConfig.AlarmSettings prerecordAlarmSettings() {
				return new UiProfileConfig.AlarmSettings() {
					@Override
					public boolean enabled() {
						return preRecordAlarm.isBeepsEnabled() || preRecordAlarm.isHapticFeedbackEnabled();
					}

					@Override
					public UiProfileConfig.AudioProperties audio() {
						return preRecordAlarm::isBeepsEnabled;
					}

					@Override
					public UiProfileConfig.HapticFeedbackProperties hapticFeedback() {
						return preRecordAlarm::isHapticFeedbackEnabled;
					}

					@Override
					public int alarmIntervalSeconds() {
						return preRecordAlarm.getAlarmIntervalSeconds();
					}
				};
			}

			@Override
			public UiProfileConfig.AlarmSettings muteAlarmSettings() {
				return new UiProfileConfig.AlarmSettings() {
					@Override
					public boolean enabled() {
						return mutedAlarm.isBeepsEnabled() || mutedAlarm.isHapticFeedbackEnabled();
					}

					@Override
					public UiProfileConfig.AudioProperties audio() {
						return mutedAlarm::isBeepsEnabled;
					}

					@Override
					public UiProfileConfig.HapticFeedbackProperties hapticFeedback() {
						return mutedAlarm::isHapticFeedbackEnabled;
					}

					@Override
					public int alarmIntervalSeconds() {
						return mutedAlarm.getAlarmIntervalSeconds();
					}
				};
			}

			@Override
			public UiProfileConfig.UsbPeripheralProperties usbPeripherals() {
				// USB peripherals are always reported as enabled.
				return () -> true;
			}

			@Override
			public UiProfileConfig.GestureProperties gestureProperties() {
				return new UiProfileConfig.GestureProperties() {

					@Override
					public Integer holdDurationMs() {
						// A profile with no hold timing uses the NORMAL timing's hold value;
						// double-click timing below falls back the same way.
						return profile.holdTiming == null ? DeviceProfileButtonTiming.NORMAL.getHoldTiming() : profile.holdTiming.getHoldTiming();
					}

					@Override
					public Integer doubleClickDurationMs() {
						return profile.doubleClickTiming == null ? DeviceProfileButtonTiming.NORMAL.getDoubleClickTiming() : profile.doubleClickTiming.getDoubleClickTiming();
					}
				};
			}
		};

	}

	/**
	 * Builds the unmuted VB400 pattern. Every listed case returns both TOP_LEDS_RGB and
	 * MIDDLE_LEDS_RGB keys, and a "top only" or "front only" variant gives the unused group an
	 * empty HashMap rather than leaving its key out. There is no default, so an unlisted pattern
	 * returns null, and a null pattern throws in the switch.
	 */
	private static Map<String, Map<String, LedPattern>> getVb400LedPattern(final DeviceLedPattern ledPattern, final Integer brightness) {
		Map<String, Map<String, LedPattern>> groupPattern = null;
		switch (ledPattern) {
			case SOLID_RED:
				groupPattern = new HashMap<>(Map.ofEntries(
					Map.entry(Vb400LedGroup.TOP_LEDS_RGB.name(),
						Map.ofEntries(Map.entry(Vb400Led.RED1.name(), new LedPattern(AnimationName.SOLID, brightness)))
					),
					Map.entry(Vb400LedGroup.MIDDLE_LEDS_RGB.name(),
						Map.ofEntries(Map.entry(Vb400Led.RED2.name(), new LedPattern(AnimationName.SOLID, brightness)))
					)
				));
				break;

			case SOLID_GREEN:
				groupPattern = new HashMap<>(Map.ofEntries(
					Map.entry(Vb400LedGroup.TOP_LEDS_RGB.name(),
						Map.ofEntries(Map.entry(Vb400Led.GREEN1.name(), new LedPattern(AnimationName.SOLID, brightness)))
					),
					Map.entry(Vb400LedGroup.MIDDLE_LEDS_RGB.name(),
						Map.ofEntries(Map.entry(Vb400Led.GREEN2.name(), new LedPattern(AnimationName.SOLID, brightness)))
					)
				));
				break;

			// Lights only GREEN2 in the middle group, leaving the top group present but empty.
			case SOLID_GREEN_FRONT_ONLY:
				groupPattern = new HashMap<>(Map.ofEntries(
					Map.entry(Vb400LedGroup.TOP_LEDS_RGB.name(), new HashMap<>()),
					Map.entry(Vb400LedGroup.MIDDLE_LEDS_RGB.name(),
						Map.ofEntries(Map.entry(Vb400Led.GREEN2.name(), new LedPattern(AnimationName.SOLID, brightness)))
					)
				));
				break;

			case SOLID_GREEN_TOP_ONLY:
				groupPattern = new HashMap<>(Map.ofEntries(
					Map.entry(Vb400LedGroup.TOP_LEDS_RGB.name(),
						Map.ofEntries(Map.entry(Vb400Led.GREEN1.name(), new LedPattern(AnimationName.SOLID, brightness)))
					),
					Map.entry(Vb400LedGroup.MIDDLE_LEDS_RGB.name(), new HashMap<>())
				));
				break;

			case BLINKING_RED:
				groupPattern = new HashMap<>(Map.ofEntries(
					Map.entry(Vb400LedGroup.TOP_LEDS_RGB.name(),
						Map.ofEntries(Map.entry(Vb400Led.RED1.name(), new LedPattern(AnimationName.BLINK, brightness)))
					),
					Map.entry(Vb400LedGroup.MIDDLE_LEDS_RGB.name(),
						Map.ofEntries(Map.entry(Vb400Led.RED2.name(), new LedPattern(AnimationName.BLINK, brightness)))
					)
				));
				break;

			case BLINKING_RED_TOP_ONLY:
				groupPattern = new HashMap<>(Map.ofEntries(
					Map.entry(Vb400LedGroup.TOP_LEDS_RGB.name(),
						Map.ofEntries(Map.entry(Vb400Led.RED1.name(), new LedPattern(AnimationName.BLINK, brightness)))
					),
					Map.entry(Vb400LedGroup.MIDDLE_LEDS_RGB.name(), new HashMap<>())
				));
				break;

			// Differs from SOLID_GREEN_TOP_ONLY only in using the SOLID_DIMMED animation on
			// GREEN1.
			case DIMMED_GREEN_TOP_ONLY:
				groupPattern = new HashMap<>(Map.ofEntries(
					Map.entry(Vb400LedGroup.TOP_LEDS_RGB.name(),
						Map.ofEntries(Map.entry(Vb400Led.GREEN1.name(), new LedPattern(AnimationName.SOLID_DIMMED, brightness)))
					),
					Map.entry(Vb400LedGroup.MIDDLE_LEDS_RGB.name(), new HashMap<>())
				));
				break;

			// The ping animation on GREEN1 is the default standby notification pattern.
			case GREEN_PING_TOP_ONLY:
				groupPattern = new HashMap<>(Map.ofEntries(
					Map.entry(Vb400LedGroup.TOP_LEDS_RGB.name(),
						Map.ofEntries(Map.entry(Vb400Led.GREEN1.name(), new LedPattern(AnimationName.PING, brightness)))
					),
					Map.entry(Vb400LedGroup.MIDDLE_LEDS_RGB.name(), new HashMap<>())
				));
				break;
		}

		return groupPattern;
	}

	/**
	 * Muted recording variant: SOLID_RED and BLINKING_RED both become AUDIO_MUTED_SOLID on RED1
	 * and RED2, and BLINKING_RED_TOP_ONLY becomes AUDIO_MUTED_SOLID on RED1 only.
	 * DIMMED_GREEN_TOP_ONLY uses the dimmed muted animation. SOLID_GREEN_FRONT_ONLY,
	 * SOLID_GREEN_TOP_ONLY and GREEN_PING_TOP_ONLY return null.
	 */
	private static Map<String, Map<String, LedPattern>> getVb400AudioMutedRecordingLedPattern(final DeviceLedPattern ledPattern, final Integer brightness) {
		Map<String, Map<String, LedPattern>> groupPattern = null;
		switch (ledPattern) {
			case SOLID_RED:
			case BLINKING_RED:
				groupPattern = new HashMap<>(Map.ofEntries(
					Map.entry(Vb400LedGroup.TOP_LEDS_RGB.name(),
						Map.ofEntries(Map.entry(Vb400Led.RED1.name(), new LedPattern(AnimationName.AUDIO_MUTED_SOLID, brightness)))
					),
					Map.entry(Vb400LedGroup.MIDDLE_LEDS_RGB.name(),
						Map.ofEntries(Map.entry(Vb400Led.RED2.name(), new LedPattern(AnimationName.AUDIO_MUTED_SOLID, brightness)))
					)
				));
				break;

			case SOLID_GREEN:
				groupPattern = new HashMap<>(Map.ofEntries(
					Map.entry(Vb400LedGroup.TOP_LEDS_RGB.name(),
						Map.ofEntries(Map.entry(Vb400Led.GREEN1.name(), new LedPattern(AnimationName.AUDIO_MUTED_SOLID, brightness)))
					),
					Map.entry(Vb400LedGroup.MIDDLE_LEDS_RGB.name(),
						Map.ofEntries(Map.entry(Vb400Led.GREEN2.name(), new LedPattern(AnimationName.AUDIO_MUTED_SOLID, brightness)))
					)
				));
				break;

			case BLINKING_RED_TOP_ONLY:
				groupPattern = new HashMap<>(Map.ofEntries(
					Map.entry(Vb400LedGroup.TOP_LEDS_RGB.name(),
						Map.ofEntries(Map.entry(Vb400Led.RED1.name(), new LedPattern(AnimationName.AUDIO_MUTED_SOLID, brightness)))
					),
					Map.entry(Vb400LedGroup.MIDDLE_LEDS_RGB.name(), new HashMap<>())
				));
				break;

			case DIMMED_GREEN_TOP_ONLY:
				groupPattern = new HashMap<>(Map.ofEntries(
					Map.entry(Vb400LedGroup.TOP_LEDS_RGB.name(),
						Map.ofEntries(Map.entry(Vb400Led.GREEN1.name(), new LedPattern(AnimationName.AUDIO_MUTED_SOLID_DIMMED, brightness)))
					),
					Map.entry(Vb400LedGroup.MIDDLE_LEDS_RGB.name(), new HashMap<>())
				));
				break;

			// Returning null here is what makes the caller use the unmuted pattern instead.
			default:
				break;
		}

		return groupPattern;
	}

	/**
	 * Covers the same patterns as the muted recording helper, but uses AUDIO_MUTED_BLINK, or
	 * AUDIO_MUTED_BLINK_DIMMED for the dimmed green, in place of the solid animations.
	 */
	private static Map<String, Map<String, LedPattern>> getVb400AudioMutedPreRecordingLedPattern(final DeviceLedPattern ledPattern, final Integer brightness) {
		Map<String, Map<String, LedPattern>> groupPattern = null;
		switch (ledPattern) {

			case SOLID_RED:
			case BLINKING_RED:
				groupPattern = new HashMap<>(Map.ofEntries(
					Map.entry(Vb400LedGroup.TOP_LEDS_RGB.name(),
						Map.ofEntries(Map.entry(Vb400Led.RED1.name(), new LedPattern(AnimationName.AUDIO_MUTED_BLINK, brightness)))
					),
					Map.entry(Vb400LedGroup.MIDDLE_LEDS_RGB.name(),
						Map.ofEntries(Map.entry(Vb400Led.RED2.name(), new LedPattern(AnimationName.AUDIO_MUTED_BLINK, brightness)))
					)
				));
				break;

			case SOLID_GREEN:
				groupPattern = new HashMap<>(Map.ofEntries(
					Map.entry(Vb400LedGroup.TOP_LEDS_RGB.name(),
						Map.ofEntries(Map.entry(Vb400Led.GREEN1.name(), new LedPattern(AnimationName.AUDIO_MUTED_BLINK, brightness)))
					),
					Map.entry(Vb400LedGroup.MIDDLE_LEDS_RGB.name(),
						Map.ofEntries(Map.entry(Vb400Led.GREEN2.name(), new LedPattern(AnimationName.AUDIO_MUTED_BLINK, brightness)))
					)
				));
				break;

			case BLINKING_RED_TOP_ONLY:
				groupPattern = new HashMap<>(Map.ofEntries(
					Map.entry(Vb400LedGroup.TOP_LEDS_RGB.name(),
						Map.ofEntries(Map.entry(Vb400Led.RED1.name(), new LedPattern(AnimationName.AUDIO_MUTED_BLINK, brightness)))
					),
					Map.entry(Vb400LedGroup.MIDDLE_LEDS_RGB.name(), new HashMap<>())
				));
				break;

			case DIMMED_GREEN_TOP_ONLY:
				groupPattern = new HashMap<>(Map.ofEntries(
					Map.entry(Vb400LedGroup.TOP_LEDS_RGB.name(),
						Map.ofEntries(Map.entry(Vb400Led.GREEN1.name(), new LedPattern(AnimationName.AUDIO_MUTED_BLINK_DIMMED, brightness)))
					),
					Map.entry(Vb400LedGroup.MIDDLE_LEDS_RGB.name(), new HashMap<>())
				));
				break;

			default:
				break;
		}

		return groupPattern;
	}

	@Override
	public List<Gesture> gestures() {
		// The assert only runs when assertions are enabled; without them a null gestures object
		// fails later, on the .gestures access in remapGestures.
		assert gestures != null;

		// The VB300 additions are applied to the gestures object before remapping, so they pass
		// through the same button renaming as the profile's own gestures.
		if (this.deviceUiLayout == DeviceUiLayout.VB300) {
			PssxSettingsWriter.addVB300UIGestures(gestures);
		}

		return remapGestures(gestures);
	}

	/**
	 * Keeps gesture order and button order. F becomes "FRONT", USB becomes "USB_BUTTON", and any
	 * other button keeps its enum name. Example: buttons [F, USB] give inputs ["FRONT",
	 * "USB_BUTTON"] with source USB_PERIPHERAL_BUTTONS.
	 */
	private static List<Gesture> remapGestures(GesturesAdto originalGestures) {
		var gestures = new ArrayList<Gesture>();

		for (var profileGesture : originalGestures.gestures) {
			var inputs = new ArrayList<String>();
			// Reset for each gesture: one USB button anywhere in it switches the whole gesture to
			// the USB peripheral source, and a gesture without one stays on internal buttons.
			var source = GestureSource.INTERNAL_BUTTONS;

			for (var button : profileGesture.buttons) {
				switch (button) {
					case F:
						inputs.add("FRONT");
						break;

					case USB:
						inputs.add("USB_BUTTON");
						source = GestureSource.USB_PERIPHERAL_BUTTONS;
						break;

					default:
						inputs.add(button.name());
						break;
				}
			}

			// Type and action are carried over unchanged; only the inputs and the source are
			// derived here.
			gestures.add(new Gesture(
				profileGesture.type,
				CollectionUtil.toArray(String.class, inputs),
				profileGesture.action,
				source
			));
		}
		return gestures;
	}

	@Override
	public DeviceUiLayout layout() {
		return deviceUiLayout;
	}

	/**
	 * Whatever element was given to the constructor, including null, is passed on; nothing is
	 * merged or checked here.
	 */
	@Override
	public JsonElement overrides() {
		return jsonOverrides;
	}
}
