/*
 * Builds a device UI profile by merging a base profile config with per-field overrides, then
 * lowering values to what the given schema version supports. The main constructor checks the
 * schema and layout, stores a few plain values, then runs a fixed series of setters; most setters
 * take a non-null override value and otherwise fall back to the config value. Some setters read
 * state set earlier: the alarm setters call hapticFeedbackAvailable, which reads normalMode and
 * hushMode, and several setters read schemaVersion and storageClass. The copy constructor builds a
 * deep copy. The inner Vb400Utils turns customizedLedPatterns into LED animate and clear action
 * lists, and the query methods at the end derive feature flags from layout, schema version,
 * storage class and gestures.
 */
package com.albenex.pss.uifsm;

import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureAction;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.uifsm.actions.AnimateLedAction;
import com.albenex.pss.uifsm.actions.ClearLedAnimationAction;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.uifsm.definitions.GestureSource;
import com.albenex.pss.uifsm.definitions.UiStorageSizeClass;
import com.albenex.pss.uifsm.definitions.Vb400Led;
import com.albenex.pss.uifsm.definitions.Vb400LedGroup;
import com.albenex.pss.uifsm.definitions.Vb400LedGroupPattern;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the merged settings of one device UI. Nested value classes group the settings, and each
 * has a copy constructor used by the deep-copying Profile(Profile) constructor. The public fields
 * stay mutable after construction, so the query methods read whatever values they hold at call
 * time.
 */
public class Profile {
    /**
     * Static, so this value and the two below are shared by every Profile and are not per-profile
     * settings; the per-profile durations live in gestureProperties. The transient modifier has no
     * effect on a static field, because Java serialization already skips statics.
     */
    public transient static int CLICK_DURATION_MS = 400;
    public transient static int HOLD_DURATION_MS = 2000;
    public transient static int DOUBLE_CLICK_DURATION_MS = 400;

    /**
     * Compared against CLASS_8K by safetyModeSupported and audioMuteSupported using ordinals, and
     * by other flags using inequality.
     */
    public UiStorageSizeClass storageClass;
    /**
     * Read by most setters and query methods, so it must be assigned before any setter runs in the
     * main constructor.
     */
    public DeviceUiSchemaVersion schemaVersion;
    public DeviceUiLayout layout;
    public String hostName;
    public GestureProperties gestureProperties;
    public ModeOutputProperties normalMode;
    public ModeOutputProperties hushMode;
    public BleProperties ble;
    public BookmarkingProperties bookmarking;
    public ProximitySecurityProperties proximitySecurity;
    public WifiProperities wifi;
    /**
     * Boxed Booleans hold the merged result; once the main constructor has run, each one holds an
     * override or config value, or false when the schema forces it.
     */
    public Boolean standbyBlinkEnabled;
    public Boolean disableHushModeOnRecordingStart;
    public Boolean audioInitiallyMuted;
    public AlarmSettings mediaLowAlarmSettings;
    public AlarmSettings batteryLowAlarmSettings;
    public AlarmSettings batteryCriticalAlarmSettings;
    public AlarmSettings recordAlarmSettings;
    public AlarmSettings prerecordAlarmSettings;
    public AlarmSettings muteAlarmSettings;
    public UsbPeripheralProperties usbPeripherals;
    /**
     * Nested by name: pattern name, then LED group name, then LED name, then that LED's pattern.
     * Vb400Utils looks keys up with Vb400LedGroupPattern, Vb400LedGroup and Vb400Led names and
     * turns LED keys back into enum values with Vb400Led.valueOf, so LED keys must be exact
     * Vb400Led constant names.
     */
    public Map<String, Map<String, Map<String, LedPattern>>> customizedLedPatterns;
    /**
     * Filled by setFilteredGestures and read by getGestureSources, manualPreRecordEnabled and
     * safetyModeEnabled, which iterate it without a null check.
     */
    public List<Gesture> gestures;

    /**
     * The main constructor stores the override object's own map reference here; only the copy
     * constructor builds a separate map with copied models.
     */
    public Map<String, OperationalModel> externalOpModels;
    public List<ToneSequence> externalToneSequences;

    /**
     * Output settings for one UI mode; the profile keeps one instance for normal mode and one for
     * hush mode.
     */
    public static class ModeOutputProperties {
        public Boolean enabled;
        public LedProperties leds;
        public AudioProperties audio;
        public HapticFeedbackProperties hapticFeedback;
        public XSeriesCameraSettings xCamera;

        public ModeOutputProperties() {}

        /**
         * Builds a new nested object for each member through its copy constructor, so the copy
         * shares no mutable member with the source. Each of the four nested members of other must
         * be non-null, because each nested copy constructor reads fields of its argument.
         */
        public ModeOutputProperties(ModeOutputProperties other) {
            this.enabled = other.enabled;
            this.leds = new LedProperties(other.leds);
            this.audio = new AudioProperties(other.audio);
            this.hapticFeedback = new HapticFeedbackProperties(other.hapticFeedback);
            this.xCamera = new XSeriesCameraSettings(other.xCamera);
        }
    }

    public static class XSeriesCameraSettings {
        public Boolean ledsEnabled;
        public Boolean hapticFeedbackEnabled;

        public XSeriesCameraSettings() {}

        public XSeriesCameraSettings(XSeriesCameraSettings other) {
            this.ledsEnabled = other.ledsEnabled;
            this.hapticFeedbackEnabled = other.hapticFeedbackEnabled;
        }
    }

    /**
     * One alarm's settings; used for the six alarm fields of Profile and for the proximity
     * security alarm.
     */
    public static class AlarmSettings {
        public Boolean enabled;
        public AudioProperties audio;
        public HapticFeedbackProperties hapticFeedback;
        /**
         * For schemas that are pre time-base support, the alarm setters cap this at 60 seconds, so
         * a configured 120 becomes 60 while 45 stays 45.
         */
        public Integer alarmIntervalSeconds;

        public AlarmSettings() {}

        /**
         * Like the other copy constructors, this needs non-null audio and hapticFeedback members
         * in other.
         */
        public AlarmSettings(AlarmSettings other) {
            this.enabled = other.enabled;
            this.audio = new AudioProperties(other.audio);
            this.hapticFeedback = new HapticFeedbackProperties(other.hapticFeedback);
            this.alarmIntervalSeconds = other.alarmIntervalSeconds;
        }
    }

    public static class LedProperties {
        public Boolean enabled;
        /**
         * For schemas that are pre UI modes support, the mode setters double this after merging,
         * so a stored value of 40 becomes 80.
         */
        public Integer brightness;

        public LedProperties() {}

        public LedProperties(LedProperties other) {
            this.enabled = other.enabled;
            this.brightness = other.brightness;
        }
    }

    public static class AudioProperties {
        public Boolean enabled;

        public AudioProperties() {}

        public AudioProperties(AudioProperties other) {
            this.enabled = other.enabled;
        }
    }

    public static class HapticFeedbackProperties {
        public Boolean enabled;

        public HapticFeedbackProperties() {}

        public HapticFeedbackProperties(HapticFeedbackProperties other) {
            this.enabled = other.enabled;
        }
    }

    public static class BleProperties {
        public Boolean holsterAwareEnabled;
        public Boolean parEnabled;

        public BleProperties() {}

        public BleProperties(BleProperties other) {
            this.holsterAwareEnabled = other.holsterAwareEnabled;
            this.parEnabled = other.parEnabled;
        }
    }

    public static class BookmarkingProperties {
        public Boolean postRecordingBookmarksEnabled;
        /**
         * Capped at 60 for schemas that are pre time-base support, the same rule as the alarm
         * intervals.
         */
        public Integer postRecordingBookmarksTimeoutSeconds;

        public BookmarkingProperties() {}

        public BookmarkingProperties(BookmarkingProperties other) {
            this.postRecordingBookmarksEnabled = other.postRecordingBookmarksEnabled;
            this.postRecordingBookmarksTimeoutSeconds = other.postRecordingBookmarksTimeoutSeconds;
        }
    }

    public static class WifiProperities {
        public Boolean enabled;

        public WifiProperities() {}

        public WifiProperities(WifiProperities other) {
            this.enabled = other.enabled;
        }
    }

    /**
     * Only the enabled flag is merged for USB peripherals; the override wins when it is non-null.
     */
    public static class UsbPeripheralProperties {
        public Boolean enabled;

        public UsbPeripheralProperties() {}

        public UsbPeripheralProperties(UsbPeripheralProperties other) {
            this.enabled = other.enabled;
        }
    }

    public static class ProximitySecurityProperties {
        public Boolean enabled;
        public AlarmSettings alarm;

        public ProximitySecurityProperties() {}

        /**
         * Needs a non-null alarm in other, since the AlarmSettings copy constructor reads its
         * fields.
         */
        public ProximitySecurityProperties(ProximitySecurityProperties other) {
            this.enabled = other.enabled;
            this.alarm = new AlarmSettings(other.alarm);
        }
    }

    public static class GestureProperties {
        public GestureTypeProperties click;
        public GestureTypeProperties hold;
        public GestureTypeProperties doubleClick;

        public GestureProperties() {}

        /**
         * All three gesture types must be present in other; setGestureProperties always creates
         * them, so profiles built by the main constructor meet this.
         */
        public GestureProperties(GestureProperties other) {
            this.click = new GestureTypeProperties(other.click);
            this.hold = new GestureTypeProperties(other.hold);
            this.doubleClick = new GestureTypeProperties(other.doubleClick);
        }
    }

    public static class GestureTypeProperties {
        /**
         * For hold and doubleClick the default comes from the config; click starts at 0 and
         * changes only through an override.
         */
        public Integer durationMs;
        public GestureFeedback feedback;

        public GestureTypeProperties() {}

        public GestureTypeProperties(GestureTypeProperties other) {
            this.durationMs = other.durationMs;
            this.feedback = new GestureFeedback(other.feedback);
        }
    }

    public static class GestureFeedback {
        public Animation hapticAnimation;

        public GestureFeedback() {}

        /**
         * Unlike the other copy constructors, this one accepts a null hapticAnimation and leaves
         * the copy's field null in that case; setGestureProperties leaves it null unless an
         * override supplies one.
         */
        public GestureFeedback(GestureFeedback other) {
            if (other.hapticAnimation != null) {
                this.hapticAnimation = new Animation(other.hapticAnimation);
            }
        }
    }


    /**
     * Leaves every field null, including vb400Utils; none of the merging or schema rules run.
     */
    protected Profile() {}

    /**
     * Set by the main constructor only for the VB400 layout and stays null otherwise; the copy
     * constructor sets it for every copy. Marked transient, so Java serialization skips it.
     */
    public transient Vb400Utils vb400Utils;
    /**
     * Inner helper bound to one Profile. Every method reads profile.customizedLedPatterns at call
     * time, so later changes to the map show up in the next call. The methods come in pairs: one
     * builds animate actions for a state's LEDs and the other builds clear actions for the same
     * LEDs.
     */
    public class Vb400Utils {
        /**
         * Set once by the constructor; the copy constructor passes the new copy, so a copy's
         * helpers read the copy's patterns, not the source's.
         */
        Profile profile;

        Vb400Utils(Profile profile) {
            this.profile = profile;
        }

        /**
         * Answers whether the RECORDING pattern lights GREEN1 in the top LED group. Non-VB400
         * layouts return false before the map is read. For VB400 the map must hold a RECORDING
         * entry, since containsKey is called on the looked-up value.
         */
        public boolean isTopGroupGreenLedUsedInRecording() {
            if (profile.layout != DeviceUiLayout.VB400) {
                return false;
            }

            // to confirm the top green LED indicator group is used in
            // the recording mode pattern we check if it is present in recording mode pattern
            Map<String, Map<String, LedPattern>> recordingPattern =
                    profile.customizedLedPatterns.get(Vb400LedGroupPattern.RECORDING.name());
            // The || short-circuits, so the inner get runs only when the TOP_LEDS_RGB group
            // exists. Either a missing group or a group without GREEN1 gives false.
            if (!recordingPattern.containsKey(Vb400LedGroup.TOP_LEDS_RGB.name()) ||
                    !recordingPattern.get(Vb400LedGroup.TOP_LEDS_RGB.name()).containsKey(Vb400Led.GREEN1.name())) {
                return false;
            }

            return true;
        }

        /**
         * Same test as the recording check, against the PRE_RECORDING pattern; a PRE_RECORDING
         * entry must exist for VB400 layouts.
         */
        public boolean isTopGreenGroupLedUsedInPreRecording() {
            if (profile.layout != DeviceUiLayout.VB400) {
                return false;
            }

            // to confirm the top green LED indicator group is used in
            // the pre-recording mode pattern we check if it is present in pre-recording mode pattern
            Map<String, Map<String, LedPattern>> prerecordingPattern =
                    profile.customizedLedPatterns.get(Vb400LedGroupPattern.PRE_RECORDING.name());
            if (!prerecordingPattern.containsKey(Vb400LedGroup.TOP_LEDS_RGB.name()) ||
                    !prerecordingPattern.get(Vb400LedGroup.TOP_LEDS_RGB.name()).containsKey(Vb400Led.GREEN1.name())) {
                return false;
            }

            return true;
        }

        /**
         * Both checks only read the map, so their order does not change the result; pre-recording
         * is tried first and recording runs only if it is false.
         */
        public boolean isTopGroupGreenLedUsed() {
            return isTopGreenGroupLedUsedInPreRecording() || isTopGroupGreenLedUsedInRecording();
        }

        /**
         * Clears the LEDs that getFastStartRecordingLedActions lights: RED1 and GREEN1, which are
         * fixed no matter what the pattern holds, then every LED in the RECORDING pattern's middle
         * group. Only the middle group of the pattern is read, so the RECORDING entry and its
         * MIDDLE_LEDS_RGB group must both exist.
         */
        public List<Action> getClearFastStartRecordingLedActions() {
            List<Action> actions = new ArrayList<>();

            Map<String, Map<String, LedPattern>> recordingPattern = profile.customizedLedPatterns.get(Vb400LedGroupPattern.RECORDING.name());
            Map<String, LedPattern> middleGroup = recordingPattern.get(Vb400LedGroup.MIDDLE_LEDS_RGB.name());

            actions.add(ClearLedAnimationAction.getAction(Vb400Led.RED1, profile));
            // The schema decides which GREEN1 clear is built. Pre clear-animation-priority schemas
            // get the two-argument form; newer ones pass the same trailing 1 that the fast-start
            // animate methods use for GREEN1.
            if (profile.schemaVersion.isPreClearAnimationPriority()) {
                actions.add(ClearLedAnimationAction.getAction(Vb400Led.GREEN1, profile));
            } else {
                actions.add(ClearLedAnimationAction.getAction(Vb400Led.GREEN1, 1, profile));
            }
            // Middle LEDs come out in the map's own iteration order. Vb400Led.valueOf throws
            // IllegalArgumentException for a key that is not a constant name, which stops the
            // whole list from being built.
            for (Map.Entry<String, LedPattern> ledEntry : middleGroup.entrySet()) {
                actions.add(ClearLedAnimationAction.getAction(Vb400Led.valueOf(ledEntry.getKey()), profile));
            }

            return actions;
        }

        /**
         * Muted counterpart of getClearFastStartRecordingLedActions: the same fixed RED1 and
         * GREEN1 clears, with the middle group taken from RECORDING_MUTED instead of RECORDING.
         */
        public List<Action> getClearFastStartMutedRecordingLedActions() {
            List<Action> actions = new ArrayList<>();

            Map<String, Map<String, LedPattern>> recordingPattern = profile.customizedLedPatterns.get(Vb400LedGroupPattern.RECORDING_MUTED.name());
            Map<String, LedPattern> middleGroup = recordingPattern.get(Vb400LedGroup.MIDDLE_LEDS_RGB.name());

            actions.add(ClearLedAnimationAction.getAction(Vb400Led.RED1, profile));
            if (profile.schemaVersion.isPreClearAnimationPriority()) {
                actions.add(ClearLedAnimationAction.getAction(Vb400Led.GREEN1, profile));
            } else {
                actions.add(ClearLedAnimationAction.getAction(Vb400Led.GREEN1, 1, profile));
            }
            for (Map.Entry<String, LedPattern> ledEntry : middleGroup.entrySet()) {
                actions.add(ClearLedAnimationAction.getAction(Vb400Led.valueOf(ledEntry.getKey()), profile));
            }

            return actions;
        }

        /**
         * Lights RED1 solid and GREEN1 solid-dimmed with fixed animations, both with a trailing 1,
         * then each middle-group LED of the RECORDING pattern with that LED's own configured
         * animation. Top-group entries in the pattern are ignored here; only
         * getRecordingLedActions uses them.
         */
        public List<Action> getFastStartRecordingLedActions() {
            List<Action> actions = new ArrayList<>();

            Map<String, Map<String, LedPattern>> recordingPattern = profile.customizedLedPatterns.get(Vb400LedGroupPattern.RECORDING.name());
            Map<String, LedPattern> middleGroup = recordingPattern.get(Vb400LedGroup.MIDDLE_LEDS_RGB.name());

            actions.add(new AnimateLedAction(Vb400Led.RED1, AnimationLibrary.AnimationName.SOLID, 1));
            actions.add(new AnimateLedAction(Vb400Led.GREEN1, AnimationLibrary.AnimationName.SOLID_DIMMED, 1));
            for (Map.Entry<String, LedPattern> ledEntry : middleGroup.entrySet()) {
                // Middle LEDs use the two-argument constructor, so they get no trailing 1, unlike
                // the fixed RED1 and GREEN1 actions above.
                actions.add(new AnimateLedAction(Vb400Led.valueOf(ledEntry.getKey()), ledEntry.getValue().animation));
            }

            return actions;
        }

        /**
         * Same as the unmuted fast-start recording list, but the middle-group animations come from
         * RECORDING_MUTED; the RED1 and GREEN1 actions are identical in both.
         */
        public List<Action> getFastStartMutedRecordingLedActions() {
            List<Action> actions = new ArrayList<>();

            Map<String, Map<String, LedPattern>> recordingPattern = profile.customizedLedPatterns.get(Vb400LedGroupPattern.RECORDING_MUTED.name());
            Map<String, LedPattern> middleGroup = recordingPattern.get(Vb400LedGroup.MIDDLE_LEDS_RGB.name());

            actions.add(new AnimateLedAction(Vb400Led.RED1, AnimationLibrary.AnimationName.SOLID, 1));
            actions.add(new AnimateLedAction(Vb400Led.GREEN1, AnimationLibrary.AnimationName.SOLID_DIMMED, 1));
            for (Map.Entry<String, LedPattern> ledEntry : middleGroup.entrySet()) {
                actions.add(new AnimateLedAction(Vb400Led.valueOf(ledEntry.getKey()), ledEntry.getValue().animation));
            }

            return actions;
        }

        /**
         * Pre-recording counterpart of the fast-start recording clear: fixed RED1 and GREEN1
         * clears plus the PRE_RECORDING pattern's middle group, which must exist.
         */
        public List<Action> getClearFastStartPreRecordingLedActions() {
            List<Action> actions = new ArrayList<>();

            Map<String, Map<String, LedPattern>> recordingPattern = profile.customizedLedPatterns.get(Vb400LedGroupPattern.PRE_RECORDING.name());
            Map<String, LedPattern> middleGroup = recordingPattern.get(Vb400LedGroup.MIDDLE_LEDS_RGB.name());

            actions.add(ClearLedAnimationAction.getAction(Vb400Led.RED1, profile));
            if (profile.schemaVersion.isPreClearAnimationPriority()) {
                actions.add(ClearLedAnimationAction.getAction(Vb400Led.GREEN1, profile));
            } else {
                actions.add(ClearLedAnimationAction.getAction(Vb400Led.GREEN1, 1, profile));
            }
            for (Map.Entry<String, LedPattern> ledEntry : middleGroup.entrySet()) {
                actions.add(ClearLedAnimationAction.getAction(Vb400Led.valueOf(ledEntry.getKey()), profile));
            }

            return actions;
        }

        /**
         * Clears for the muted pre-recording fast start; the middle-group LEDs come from
         * PRE_RECORDING_MUTED.
         */
        public List<Action> getClearFastStartMutedPreRecordingLedActions() {
            List<Action> actions = new ArrayList<>();

            Map<String, Map<String, LedPattern>> recordingPattern = profile.customizedLedPatterns.get(Vb400LedGroupPattern.PRE_RECORDING_MUTED.name());
            Map<String, LedPattern> middleGroup = recordingPattern.get(Vb400LedGroup.MIDDLE_LEDS_RGB.name());

            actions.add(ClearLedAnimationAction.getAction(Vb400Led.RED1, profile));
            if (profile.schemaVersion.isPreClearAnimationPriority()) {
                actions.add(ClearLedAnimationAction.getAction(Vb400Led.GREEN1, profile));
            } else {
                actions.add(ClearLedAnimationAction.getAction(Vb400Led.GREEN1, 1, profile));
            }
            for (Map.Entry<String, LedPattern> ledEntry : middleGroup.entrySet()) {
                actions.add(ClearLedAnimationAction.getAction(Vb400Led.valueOf(ledEntry.getKey()), profile));
            }

            return actions;
        }

        /**
         * Pre-recording uses BLINK on RED1 and BLINK_DIMMED on GREEN1, where recording uses SOLID
         * and SOLID_DIMMED; the middle group takes its animations from PRE_RECORDING.
         */
        public List<Action> getFastStartPreRecordingLedActions() {
            List<Action> actions = new ArrayList<>();

            Map<String, Map<String, LedPattern>> recordingPattern = profile.customizedLedPatterns.get(Vb400LedGroupPattern.PRE_RECORDING.name());
            Map<String, LedPattern> middleGroup = recordingPattern.get(Vb400LedGroup.MIDDLE_LEDS_RGB.name());

            actions.add(new AnimateLedAction(Vb400Led.RED1, AnimationLibrary.AnimationName.BLINK, 1));
            actions.add(new AnimateLedAction(Vb400Led.GREEN1, AnimationLibrary.AnimationName.BLINK_DIMMED, 1));
            for (Map.Entry<String, LedPattern> ledEntry : middleGroup.entrySet()) {
                actions.add(new AnimateLedAction(Vb400Led.valueOf(ledEntry.getKey()), ledEntry.getValue().animation));
            }

            return actions;
        }

        /**
         * Muted form of the pre-recording fast start; only the pattern key that supplies the
         * middle group differs.
         */
        public List<Action> getFastStartMutedPreRecordingLedActions() {
            List<Action> actions = new ArrayList<>();

            Map<String, Map<String, LedPattern>> recordingPattern = profile.customizedLedPatterns.get(Vb400LedGroupPattern.PRE_RECORDING_MUTED.name());
            Map<String, LedPattern> middleGroup = recordingPattern.get(Vb400LedGroup.MIDDLE_LEDS_RGB.name());

            actions.add(new AnimateLedAction(Vb400Led.RED1, AnimationLibrary.AnimationName.BLINK, 1));
            actions.add(new AnimateLedAction(Vb400Led.GREEN1, AnimationLibrary.AnimationName.BLINK_DIMMED, 1));
            for (Map.Entry<String, LedPattern> ledEntry : middleGroup.entrySet()) {
                actions.add(new AnimateLedAction(Vb400Led.valueOf(ledEntry.getKey()), ledEntry.getValue().animation));
            }

            return actions;
        }

        /**
         * Clears every LED of every group in the RECORDING pattern, walking groups and then LEDs.
         * A pattern with one LED in TOP_LEDS_RGB and two in MIDDLE_LEDS_RGB gives three clear
         * actions. An LED name listed in two groups produces two clears for that LED.
         */
        public List<Action> getClearRecordingLedActions() {
            List<Action> actions = new ArrayList<>();

            Map<String, Map<String, LedPattern>> recordingPattern = profile.customizedLedPatterns.get(Vb400LedGroupPattern.RECORDING.name());
            for (Map.Entry<String, Map<String, LedPattern>> groupEntry : recordingPattern.entrySet()) {
                for (Map.Entry<String, LedPattern> ledEntry : groupEntry.getValue().entrySet()) {
                    actions.add(ClearLedAnimationAction.getAction(Vb400Led.valueOf(ledEntry.getKey()), profile));
                }
            }

            return actions;
        }

        /**
         * Same two-level walk as getClearRecordingLedActions, over the RECORDING_MUTED pattern,
         * which must exist.
         */
        public List<Action> getClearRecordingMutedLedActions() {
            List<Action> actions = new ArrayList<>();

            Map<String, Map<String, LedPattern>> recordingPattern = profile.customizedLedPatterns.get(Vb400LedGroupPattern.RECORDING_MUTED.name());
            for (Map.Entry<String, Map<String, LedPattern>> groupEntry : recordingPattern.entrySet()) {
                for (Map.Entry<String, LedPattern> ledEntry : groupEntry.getValue().entrySet()) {
                    actions.add(ClearLedAnimationAction.getAction(Vb400Led.valueOf(ledEntry.getKey()), profile));
                }
            }

            return actions;
        }

        /**
         * Animates every LED of every group in the RECORDING pattern with its own configured
         * animation, with no trailing 1. It walks the same map as getClearRecordingLedActions, so
         * the pair covers the same LEDs.
         */
        public List<Action> getRecordingLedActions() {
            List<Action> actions = new ArrayList<>();

            Map<String, Map<String, LedPattern>> recordingPattern = profile.customizedLedPatterns.get(Vb400LedGroupPattern.RECORDING.name());
            for (Map.Entry<String, Map<String, LedPattern>> groupEntry : recordingPattern.entrySet()) {
                for (Map.Entry<String, LedPattern> ledEntry : groupEntry.getValue().entrySet()) {
                    actions.add(new AnimateLedAction(Vb400Led.valueOf(ledEntry.getKey()), ledEntry.getValue().animation));
                }
            }

            return actions;
        }

        /**
         * Animate counterpart for RECORDING_MUTED; pairs with getClearRecordingMutedLedActions.
         */
        public List<Action> getRecordingMutedLedActions() {
            List<Action> actions = new ArrayList<>();

            Map<String, Map<String, LedPattern>> recordingPattern = profile.customizedLedPatterns.get(Vb400LedGroupPattern.RECORDING_MUTED.name());
            for (Map.Entry<String, Map<String, LedPattern>> groupEntry : recordingPattern.entrySet()) {
                for (Map.Entry<String, LedPattern> ledEntry : groupEntry.getValue().entrySet()) {
                    actions.add(new AnimateLedAction(Vb400Led.valueOf(ledEntry.getKey()), ledEntry.getValue().animation));
                }
            }

            return actions;
        }

        /**
         * Clears every LED listed anywhere in the PRE_RECORDING pattern; pairs with
         * getPreRecordingLedActions.
         */
        public List<Action> getClearPreRecordingLedActions() {
            List<Action> actions = new ArrayList<>();

            Map<String, Map<String, LedPattern>> recordingPattern = profile.customizedLedPatterns.get(Vb400LedGroupPattern.PRE_RECORDING.name());
            for (Map.Entry<String, Map<String, LedPattern>> groupEntry : recordingPattern.entrySet()) {
                for (Map.Entry<String, LedPattern> ledEntry : groupEntry.getValue().entrySet()) {
                    actions.add(ClearLedAnimationAction.getAction(Vb400Led.valueOf(ledEntry.getKey()), profile));
                }
            }

            return actions;
        }

        /**
         * Clears every LED listed anywhere in the PRE_RECORDING_MUTED pattern; pairs with
         * getMutedPreRecordingLedActions.
         */
        public List<Action> getClearMutedPreRecordingLedActions() {
            List<Action> actions = new ArrayList<>();

            Map<String, Map<String, LedPattern>> recordingPattern = profile.customizedLedPatterns.get(Vb400LedGroupPattern.PRE_RECORDING_MUTED.name());
            for (Map.Entry<String, Map<String, LedPattern>> groupEntry : recordingPattern.entrySet()) {
                for (Map.Entry<String, LedPattern> ledEntry : groupEntry.getValue().entrySet()) {
                    actions.add(ClearLedAnimationAction.getAction(Vb400Led.valueOf(ledEntry.getKey()), profile));
                }
            }

            return actions;
        }

        /**
         * Animates every LED listed anywhere in the PRE_RECORDING pattern with its configured
         * animation.
         */
        public List<Action> getPreRecordingLedActions() {
            List<Action> actions = new ArrayList<>();

            Map<String, Map<String, LedPattern>> recordingPattern = profile.customizedLedPatterns.get(Vb400LedGroupPattern.PRE_RECORDING.name());
            for (Map.Entry<String, Map<String, LedPattern>> groupEntry : recordingPattern.entrySet()) {
                for (Map.Entry<String, LedPattern> ledEntry : groupEntry.getValue().entrySet()) {
                    actions.add(new AnimateLedAction(Vb400Led.valueOf(ledEntry.getKey()), ledEntry.getValue().animation));
                }
            }

            return actions;
        }

        /**
         * Animates every LED listed anywhere in the PRE_RECORDING_MUTED pattern with its
         * configured animation.
         */
        public List<Action> getMutedPreRecordingLedActions() {
            List<Action> actions = new ArrayList<>();

            Map<String, Map<String, LedPattern>> recordingPattern = profile.customizedLedPatterns.get(Vb400LedGroupPattern.PRE_RECORDING_MUTED.name());
            for (Map.Entry<String, Map<String, LedPattern>> groupEntry : recordingPattern.entrySet()) {
                for (Map.Entry<String, LedPattern> ledEntry : groupEntry.getValue().entrySet()) {
                    actions.add(new AnimateLedAction(Vb400Led.valueOf(ledEntry.getKey()), ledEntry.getValue().animation));
                }
            }

            return actions;
        }

        /**
         * Alone among these helpers, this one and its clear counterpart handle a missing pattern.
         * Without a STANDBY_NOTIFICATION entry the result is a single GREEN1 ping; otherwise each
         * listed LED gets its configured animation with a trailing 1.
         */
        public List<Action> getStandbyNotificationLedActions() {
            Map<String, Map<String, LedPattern>> standbyPattern = profile.customizedLedPatterns.get(
                    Vb400LedGroupPattern.STANDBY_NOTIFICATION.name());

            // fall back to a green ping when no customized standby pattern exists
            if (standbyPattern == null) {
                // List.of returns an unmodifiable list, so a caller that adds to the result gets
                // UnsupportedOperationException on this path but not on the pattern path, which
                // returns an ArrayList.
                return List.of(new AnimateLedAction(Vb400Led.GREEN1, AnimationLibrary.AnimationName.PING, 1));
            }

            List<Action> actions = new ArrayList<>();
            for (Map.Entry<String, Map<String, LedPattern>> groupEntry : standbyPattern.entrySet()) {
                for (Map.Entry<String, LedPattern> ledEntry : groupEntry.getValue().entrySet()) {
                    actions.add(new AnimateLedAction(Vb400Led.valueOf(ledEntry.getKey()),
                            ledEntry.getValue().animation, 1));
                }
            }

            return actions;
        }

        /**
         * Clears what getStandbyNotificationLedActions lit: just GREEN1 when no standby pattern
         * exists, or every LED in the pattern when one does.
         */
        public List<Action> getClearStandbyNotificationLedActions() {
            Map<String, Map<String, LedPattern>> standbyPattern = profile.customizedLedPatterns.get(
                    Vb400LedGroupPattern.STANDBY_NOTIFICATION.name());

            if (standbyPattern == null) {
                return List.of(ClearLedAnimationAction.getAction(Vb400Led.GREEN1, profile));
            }

            List<Action> actions = new ArrayList<>();
            for (Map.Entry<String, Map<String, LedPattern>> groupEntry : standbyPattern.entrySet()) {
                for (Map.Entry<String, LedPattern> ledEntry : groupEntry.getValue().entrySet()) {
                    actions.add(ClearLedAnimationAction.getAction(Vb400Led.valueOf(ledEntry.getKey()), profile));
                }
            }
            return actions;
        }
    }

    /**
     * Validates the inputs, stores the plain values, then merges each setting group. Bad input
     * throws java.lang.Error, not an Exception, so a catch of Exception does not stop it. Most
     * setters read nested override objects without null checks, so overrides must carry every
     * group; gestureProperties, the proximity alarm and customizedLedPatterns are the ones that
     * may be null.
     */
    public Profile(DeviceUiSchemaVersion schemaVersion, UiProfileConfig profileConfig, Overrides overrides,
                   String hostName) {
        // A null schema is tested first, so isSupported is never called on null.
        if (schemaVersion == null || !schemaVersion.isSupported()) {
            throw new Error("Invalid schemaVersion");
        }

        if (profileConfig.layout() == null) {
            throw new Error("Unknown Layout received");
        }

        // Creating the helper before the fields are set is harmless, since its methods read
        // profile fields only when they are called.
        if (profileConfig.layout() == DeviceUiLayout.VB400) {
            vb400Utils = new Vb400Utils(this);
        }

        // These four assignments must come before the setters, because the setters read
        // schemaVersion and setAudioInitiallyMuted reads storageClass through audioMuteSupported.
        this.storageClass = profileConfig.storageClass();
        this.schemaVersion = schemaVersion;
        this.layout = profileConfig.layout();
        this.hostName = hostName;

        // Stored by reference: changes made to the override's map or list later show up in this
        // profile.
        this.externalOpModels = overrides.operationalModels;
        this.externalToneSequences = overrides.toneSequences;

        // Order matters. setNormalModeProperties and setHushModeProperties must run before the
        // alarm setters, because those call hapticFeedbackAvailable, which unboxes normalMode and
        // hushMode flags; moving an alarm setter earlier would throw NullPointerException.
        setGestureProperties(profileConfig, overrides);
        setNormalModeProperties(profileConfig, overrides);
        setHushModeProperties(profileConfig, overrides);
        setBleProperties(profileConfig, overrides);
        setBookmarkingProperties(profileConfig, overrides);
        setProximitySecurityProperties(profileConfig, overrides);
        setWifiProperties(profileConfig, overrides);
        setStandbyBlinkEnabled(profileConfig, overrides);
        setDisableHushModeOnRecordingStart(profileConfig, overrides);
        setAudioInitiallyMuted(profileConfig, overrides);
        setCustomizedLedPatterns(profileConfig, overrides);
        setMediaLowAlarmSettings(profileConfig, overrides);
        seBatteryLowAlarmSettings(profileConfig, overrides);
        setBatteryCriticalAlarmSettings(profileConfig, overrides);
        setRecordAlarmSettings(profileConfig, overrides);
        setPrerecordAlarmSettings(profileConfig, overrides);
        setMuteAlarmSettings(profileConfig, overrides);
        setUsbPeripheralProperties(profileConfig, overrides);
        setFilteredGestures(profileConfig, overrides);
    }

    /**
     * Deep copy: every nested settings object, pattern map, gesture, operational model and tone
     * sequence is rebuilt, so changing the copy does not touch the source. Each nested settings
     * member of other must be non-null; the pattern map, gestures, op models and tone sequences
     * may be null and stay null in the copy.
     */
    public Profile(Profile other) {
        vb400Utils = new Vb400Utils(this);
        storageClass = other.storageClass;
        // Copied through its own copy constructor, unlike storageClass and layout, which are
        // assigned directly.
        schemaVersion = new DeviceUiSchemaVersion(other.schemaVersion);
        layout = other.layout;
        hostName = other.hostName;
        gestureProperties = new GestureProperties(other.gestureProperties);
        normalMode = new ModeOutputProperties(other.normalMode);
        hushMode = new ModeOutputProperties(other.hushMode);
        ble = new BleProperties(other.ble);
        bookmarking = new BookmarkingProperties(other.bookmarking);
        proximitySecurity = new ProximitySecurityProperties(other.proximitySecurity);
        wifi = new WifiProperities(other.wifi);
        standbyBlinkEnabled = other.standbyBlinkEnabled;
        disableHushModeOnRecordingStart = other.disableHushModeOnRecordingStart;
        audioInitiallyMuted = other.audioInitiallyMuted;
        mediaLowAlarmSettings = new AlarmSettings(other.mediaLowAlarmSettings);
        batteryLowAlarmSettings = new AlarmSettings(other.batteryLowAlarmSettings);
        batteryCriticalAlarmSettings = new AlarmSettings(other.batteryCriticalAlarmSettings);
        recordAlarmSettings = new AlarmSettings(other.recordAlarmSettings);
        prerecordAlarmSettings = new AlarmSettings(other.prerecordAlarmSettings);
        muteAlarmSettings = new AlarmSettings(other.muteAlarmSettings);
        usbPeripherals = new UsbPeripheralProperties(other.usbPeripherals);

        // Three-level copy: new maps for patterns and groups, and each LedPattern copied through
        // its copy constructor. A null source map leaves the field null.
        if (other.customizedLedPatterns != null) {
            customizedLedPatterns = new HashMap<>();
            for (Map.Entry<String, Map<String, Map<String, LedPattern>>> patternEntry : other.customizedLedPatterns.entrySet()) {
                Map<String, Map<String, LedPattern>> groups = new HashMap<>();
                // The empty group map is stored first and filled afterwards; this works because
                // the same map reference is filled in the loop below.
                this.customizedLedPatterns.put(patternEntry.getKey(), groups);

                for (Map.Entry<String, Map<String, LedPattern>> groupEntry : patternEntry.getValue().entrySet()) {
                    Map<String, LedPattern> leds = new HashMap<>();
                    groups.put(groupEntry.getKey(), leds);

                    for (Map.Entry<String, LedPattern> ledEntry : groupEntry.getValue().entrySet()) {
                        leds.put(ledEntry.getKey(), new LedPattern(ledEntry.getValue()));
                    }
                }
            }
        }

        // Each Gesture is copied through its copy constructor, so the internal VB400 hold gesture
        // is copied like the rest.
        if (other.gestures != null) {
            this.gestures = new ArrayList<>();
            for (Gesture g : other.gestures) {
                this.gestures.add(new Gesture(g));
            }
        }

        if (other.externalOpModels != null) {
            externalOpModels = new HashMap<>();
            for (Map.Entry<String, OperationalModel> entry : other.externalOpModels.entrySet()) {
                externalOpModels.put(entry.getKey(), new OperationalModel(entry.getValue()));
            }
        }

        if (other.externalToneSequences != null) {
            externalToneSequences = new ArrayList<>();
            for (ToneSequence ts : other.externalToneSequences) {
                externalToneSequences.add(new ToneSequence(ts));
            }
        }
    }

    /**
     * Rebuilds normalMode from fresh objects and takes each field from the override when non-null,
     * else from the config. overrides.normalMode and its leds, audio, hapticFeedback and xCamera
     * members must be non-null. The config is only read where the override value is null.
     */
    private void setNormalModeProperties(UiProfileConfig profileConfig, Overrides overrides) {
        ModeOutputProperties override = overrides.normalMode;

        normalMode = new ModeOutputProperties();
        normalMode.leds = new LedProperties();
        normalMode.audio = new AudioProperties();
        normalMode.hapticFeedback = new HapticFeedbackProperties();
        normalMode.xCamera = new XSeriesCameraSettings();

        normalMode.enabled = override.enabled != null ? override.enabled :
                profileConfig.properties().normalMode().enabled();

        normalMode.audio.enabled = override.audio.enabled != null ? override.audio.enabled :
                profileConfig.properties().normalMode().audio().enabled();

        normalMode.hapticFeedback.enabled = override.hapticFeedback.enabled != null ? override.hapticFeedback.enabled :
                profileConfig.properties().normalMode().hapticFeedback().enabled();

        normalMode.leds.brightness = override.leds.brightness != null ? override.leds.brightness :
                profileConfig.properties().normalMode().leds().brightness();

        normalMode.leds.enabled = override.leds.enabled != null ? override.leds.enabled :
                profileConfig.properties().normalMode().leds().enabled();

        normalMode.xCamera.ledsEnabled = override.xCamera.ledsEnabled != null ? override.xCamera.ledsEnabled :
                profileConfig.properties().normalMode().xCamera().ledsEnabled();

        normalMode.xCamera.hapticFeedbackEnabled = override.xCamera.hapticFeedbackEnabled != null ?
                override.xCamera.hapticFeedbackEnabled :
                profileConfig.properties().normalMode().xCamera().hapticFeedbackEnabled();

        // The doubling runs after the merge, so it also doubles an override value: a config or
        // override brightness of 40 becomes 80. Brightness must be non-null here, since the
        // compound assignment unboxes it.
        if (schemaVersion.isPreUiModesSupport()) {
            normalMode.leds.brightness *= 2; // backward compatibility
        }
    }

    /**
     * Same merge as setNormalModeProperties, applied to the hush mode parts of the override and
     * config.
     */
    private void setHushModeProperties(UiProfileConfig profileConfig, Overrides overrides) {
        ModeOutputProperties override = overrides.hushMode;

        hushMode = new Profile.ModeOutputProperties();
        hushMode.leds = new Profile.LedProperties();
        hushMode.audio = new Profile.AudioProperties();
        hushMode.hapticFeedback = new Profile.HapticFeedbackProperties();
        hushMode.xCamera = new Profile.XSeriesCameraSettings();

        hushMode.enabled = override.enabled != null ? override.enabled :
                profileConfig.properties().hushMode().enabled();

        hushMode.audio.enabled = override.audio.enabled != null ? override.audio.enabled :
                profileConfig.properties().hushMode().audio().enabled();

        hushMode.hapticFeedback.enabled = override.hapticFeedback.enabled != null ? override.hapticFeedback.enabled :
                profileConfig.properties().hushMode().hapticFeedback().enabled();

        hushMode.leds.brightness = override.leds.brightness != null ? override.leds.brightness :
                profileConfig.properties().hushMode().leds().brightness();

        hushMode.leds.enabled = override.leds.enabled != null ? override.leds.enabled :
                profileConfig.properties().hushMode().leds().enabled();

        hushMode.xCamera.ledsEnabled = override.xCamera.ledsEnabled != null ? override.xCamera.ledsEnabled :
                profileConfig.properties().hushMode().xCamera().ledsEnabled();

        hushMode.xCamera.hapticFeedbackEnabled = override.xCamera.hapticFeedbackEnabled != null ?
                override.xCamera.hapticFeedbackEnabled :
                profileConfig.properties().hushMode().xCamera().hapticFeedbackEnabled();

        // Same backward-compatibility doubling as normal mode; for example 25 becomes 50 on pre UI
        // modes schemas.
        if (schemaVersion.isPreUiModesSupport()) {
            hushMode.leds.brightness *= 2; // backward compatibility
        }
    }

    /**
     * Builds defaults first: click 0 ms, hold and double-click from the config, and feedback with
     * no haptic animation for all three. Overrides then replace only the fields they set. For
     * example, an override giving hold 3000 ms and no feedback yields hold 3000 ms with a null
     * hapticAnimation, while click and doubleClick keep their defaults.
     */
    private void setGestureProperties(UiProfileConfig profileConfig, Overrides overrides) {
        gestureProperties = new GestureProperties();
        gestureProperties.click = new GestureTypeProperties();
        gestureProperties.click.durationMs = 0; // click has no default duration field
        gestureProperties.click.feedback = new GestureFeedback();
        gestureProperties.hold = new GestureTypeProperties();
        gestureProperties.hold.durationMs = profileConfig.properties().gestureProperties().holdDurationMs();
        gestureProperties.hold.feedback = new GestureFeedback();
        gestureProperties.doubleClick = new GestureTypeProperties();
        gestureProperties.doubleClick.durationMs = profileConfig.properties().gestureProperties().doubleClickDurationMs();
        gestureProperties.doubleClick.feedback = new GestureFeedback();

        // A missing gestureProperties override is allowed, and the defaults above stay as they
        // are.
        if (overrides.gestureProperties == null) {
            return;
        }

        if (overrides.gestureProperties.click != null) {
            gestureProperties.click.durationMs = overrides.gestureProperties.click.durationMs != null ?
                    overrides.gestureProperties.click.durationMs : gestureProperties.click.durationMs;
            if (overrides.gestureProperties.click.feedback != null) {
                // The override's Animation object is stored by reference, not copied, so this
                // profile and the override share it.
                gestureProperties.click.feedback.hapticAnimation = overrides.gestureProperties.click.feedback.hapticAnimation != null ?
                        overrides.gestureProperties.click.feedback.hapticAnimation : gestureProperties.click.feedback.hapticAnimation;
            }
        }

        // Hold follows the same per-field rule as click: a null duration or animation in the
        // override keeps the current value.
        if (overrides.gestureProperties.hold != null) {
            gestureProperties.hold.durationMs = overrides.gestureProperties.hold.durationMs != null ?
                    overrides.gestureProperties.hold.durationMs : gestureProperties.hold.durationMs;
            if (overrides.gestureProperties.hold.feedback != null) {
                gestureProperties.hold.feedback.hapticAnimation = overrides.gestureProperties.hold.feedback.hapticAnimation != null ?
                        overrides.gestureProperties.hold.feedback.hapticAnimation : gestureProperties.hold.feedback.hapticAnimation;
            }
        }

        // Same per-field rule for double-click.
        if (overrides.gestureProperties.doubleClick != null) {
            gestureProperties.doubleClick.durationMs = overrides.gestureProperties.doubleClick.durationMs != null ?
                    overrides.gestureProperties.doubleClick.durationMs : gestureProperties.doubleClick.durationMs;
            if (overrides.gestureProperties.doubleClick.feedback != null) {
                gestureProperties.doubleClick.feedback.hapticAnimation = overrides.gestureProperties.doubleClick.feedback.hapticAnimation != null ?
                        overrides.gestureProperties.doubleClick.feedback.hapticAnimation : gestureProperties.doubleClick.feedback.hapticAnimation;
            }
        }
    }

    /**
     * The override object must be non-null; each flag falls back to the config separately.
     */
    private void setBleProperties(UiProfileConfig profileConfig, Overrides overrides) {
        BleProperties override = overrides.ble;

        ble = new BleProperties();

        ble.parEnabled = override.parEnabled != null ? override.parEnabled :
                profileConfig.properties().ble().parEnabled();

        ble.holsterAwareEnabled = override.holsterAwareEnabled != null ? override.holsterAwareEnabled :
                profileConfig.properties().ble().holsterAwareEnabled();
    }

    /**
     * The timeout is capped after the merge, so override values are capped as well.
     */
    private void setBookmarkingProperties(UiProfileConfig profileConfig, Overrides overrides) {
        BookmarkingProperties override = overrides.bookmarking;

        bookmarking = new BookmarkingProperties();

        bookmarking.postRecordingBookmarksEnabled = override.postRecordingBookmarksEnabled != null ?
                override.postRecordingBookmarksEnabled :
                profileConfig.properties().bookmarks().postRecordingEnabled();

        bookmarking.postRecordingBookmarksTimeoutSeconds = override.postRecordingBookmarksTimeoutSeconds != null ?
                override.postRecordingBookmarksTimeoutSeconds :
                profileConfig.properties().bookmarks().postRecordingTimeoutSeconds();

        // The cap applies only to pre time-base schemas: 90 becomes 60, and 45 stays 45. The
        // timeout must be non-null, because the comparison unboxes it.
        if (schemaVersion.isPreTimeBaseSupport() && bookmarking.postRecordingBookmarksTimeoutSeconds > 60) {
            bookmarking.postRecordingBookmarksTimeoutSeconds = 60; // backward compatibility
        }
    }

    /**
     * Fills the alarm from the config first, then lets each non-null override field replace its
     * value, checking override.alarm and its audio and hapticFeedback members for null.
     * overrides.proximitySecurity itself must be non-null.
     */
    private void setProximitySecurityProperties(UiProfileConfig profileConfig, Overrides overrides) {
        ProximitySecurityProperties override = overrides.proximitySecurity;
        UiProfileConfig.AlarmSettings configAlarm = profileConfig.properties().proximitySecurity().alarm();

        this.proximitySecurity = new ProximitySecurityProperties();
        AlarmSettings alarm = this.proximitySecurity.alarm = new AlarmSettings();
        alarm.audio = new AudioProperties();
        alarm.hapticFeedback = new HapticFeedbackProperties();

        this.proximitySecurity.enabled = override.enabled != null ? override.enabled :
                profileConfig.properties().proximitySecurity().enabled();

        // Runs after the override, so pre proximity-security schemas end up disabled even when the
        // override says true.
        if (schemaVersion.isPreProximitySecuritySupport()) {
            this.proximitySecurity.enabled = false; // backward compatibility
        }

        alarm.enabled = configAlarm.enabled();
        alarm.audio.enabled = configAlarm.audio().enabled();
        alarm.hapticFeedback.enabled = configAlarm.hapticFeedback().enabled();
        alarm.alarmIntervalSeconds = configAlarm.alarmIntervalSeconds();

        if (override.alarm != null) {
            if (override.alarm.enabled != null) {
                alarm.enabled = override.alarm.enabled;
            }

            if (override.alarm.alarmIntervalSeconds != null) {
                alarm.alarmIntervalSeconds = override.alarm.alarmIntervalSeconds;
            }

            if (override.alarm.audio != null) {
                if (override.alarm.audio.enabled != null) {
                    alarm.audio.enabled = override.alarm.audio.enabled;
                }
            }

            if (override.alarm.hapticFeedback != null) {
                if (override.alarm.hapticFeedback.enabled != null) {
                    alarm.hapticFeedback.enabled = override.alarm.hapticFeedback.enabled;
                }
            }
        }
    }

    /**
     * Taken only from the config and inverted: a config that says disabled true gives enabled
     * false.
     */
    private void setWifiProperties(UiProfileConfig profileConfig, Overrides overrides) {
        wifi = new WifiProperities();
        wifi.enabled = !profileConfig.properties().wifi().disabled();
    }

    /**
     * The schema check runs after the merge, so pre system-activity-notification schemas get false
     * whatever the override says.
     */
    private void setStandbyBlinkEnabled(UiProfileConfig profileConfig, Overrides overrides) {
        standbyBlinkEnabled = (overrides.standbyBlinkEnabled != null) ? overrides.standbyBlinkEnabled :
                profileConfig.properties().standbyBlinkEnabled();

        if (schemaVersion.isPreSystemActivityNotification()) {
            standbyBlinkEnabled = false; // backward compatibility
        }
    }

    /**
     * Forced false for pre hush-mode-enhancement schemas, even when an override asked for true.
     */
    private void setDisableHushModeOnRecordingStart(UiProfileConfig profileConfig, Overrides overrides) {
        disableHushModeOnRecordingStart = (overrides.disableHushModeOnRecordingStart != null) ?
                overrides.disableHushModeOnRecordingStart :
                profileConfig.properties().disableHushModeOnRecordingStart();

        if (schemaVersion.isPreHushModeEnhancements()) {
            disableHushModeOnRecordingStart = false; // backward compatibility
        }
    }

    /**
     * audioMuteSupported needs a schema that is not pre audio-input-mute and a storage class whose
     * ordinal is above CLASS_8K; otherwise the result is false even if the override set true.
     */
    private void setAudioInitiallyMuted(UiProfileConfig profileConfig, Overrides overrides) {
        audioInitiallyMuted = (overrides.audioInitiallyMuted != null) ? overrides.audioInitiallyMuted :
                profileConfig.properties().audioInitiallyMuted();

        if (!audioMuteSupported()) {
            audioInitiallyMuted = false;
        }
    }

    /**
     * Override entries replace whole patterns by top-level key; groups inside a pattern are not
     * merged. For example, if the config has RECORDING and PRE_RECORDING and the override has
     * RECORDING with only a middle group, the result keeps the config's PRE_RECORDING and a
     * RECORDING with only that middle group, so the recording top-green check returns false.
     */
    private void setCustomizedLedPatterns(UiProfileConfig profileConfig, Overrides overrides) {
        var override = overrides.customizedLedPatterns;

        // With no override this is the config's own map, not a copy.
        customizedLedPatterns = profileConfig.properties().customizedLedPatterns();
        if (override != null) {
            // With an override, a new HashMap is built before putting, so the config's map is not
            // changed; a null config map starts the result empty.
            customizedLedPatterns = customizedLedPatterns != null ? new HashMap<>(customizedLedPatterns) : new HashMap<>();
            for (Map.Entry<String, Map<String, Map<String, LedPattern>>> patternEntry: override.entrySet()) {
                customizedLedPatterns.put(patternEntry.getKey(), patternEntry.getValue());
            }
        }
    }

    /**
     * Merges each field, then derives enabled. Without an override it needs the config's enabled
     * flag and either the config's audio flag or both hapticFeedbackAvailable and the config's
     * haptic flag, because && binds tighter than ||. It reads the config's flags, not the merged
     * ones above. Example: config enabled, audio off, haptic on, on a VB300 layout gives false,
     * since hapticFeedbackAvailable is false there.
     */
    private void setMediaLowAlarmSettings(UiProfileConfig profileConfig, Overrides overrides) {
        var override = overrides.mediaLowAlarmSettings;

        mediaLowAlarmSettings = new AlarmSettings();
        mediaLowAlarmSettings.audio = new AudioProperties();
        mediaLowAlarmSettings.hapticFeedback = new HapticFeedbackProperties();

        mediaLowAlarmSettings.alarmIntervalSeconds = override.alarmIntervalSeconds != null ? override.alarmIntervalSeconds :
                profileConfig.properties().mediaLowAlarmSettings().alarmIntervalSeconds();

        mediaLowAlarmSettings.audio.enabled = override.audio.enabled != null ? override.audio.enabled :
                profileConfig.properties().mediaLowAlarmSettings().audio().enabled();

        mediaLowAlarmSettings.hapticFeedback.enabled = override.hapticFeedback.enabled != null ?
                override.hapticFeedback.enabled :
                profileConfig.properties().mediaLowAlarmSettings().hapticFeedback().enabled();

        mediaLowAlarmSettings.enabled = override.enabled != null ? override.enabled :
                profileConfig.properties().mediaLowAlarmSettings().enabled() &&
                        (profileConfig.properties().mediaLowAlarmSettings().audio().enabled() ||
                        hapticFeedbackAvailable() && profileConfig.properties().mediaLowAlarmSettings().hapticFeedback().enabled());

        // The interval is capped only for pre time-base schemas, so 300 becomes 60 and 30 stays
        // 30; the interval must be non-null to unbox.
        if (schemaVersion.isPreTimeBaseSupport() && mediaLowAlarmSettings.alarmIntervalSeconds > 60) {
            mediaLowAlarmSettings.alarmIntervalSeconds = 60; // backward compatibility
        }
    }

    /**
     * Same merge and enabled rule as the media low alarm, applied to the battery low config and
     * override.
     */
    private void seBatteryLowAlarmSettings(UiProfileConfig profileConfig, Overrides overrides) {
        var override = overrides.batteryLowAlarmSettings;

        batteryLowAlarmSettings = new AlarmSettings();
        batteryLowAlarmSettings.audio = new AudioProperties();
        batteryLowAlarmSettings.hapticFeedback = new HapticFeedbackProperties();

        batteryLowAlarmSettings.alarmIntervalSeconds = override.alarmIntervalSeconds != null ? override.alarmIntervalSeconds :
                profileConfig.properties().batteryLowAlarmSettings().alarmIntervalSeconds();

        batteryLowAlarmSettings.audio.enabled = override.audio.enabled != null ? override.audio.enabled :
                profileConfig.properties().batteryLowAlarmSettings().audio().enabled();

        batteryLowAlarmSettings.hapticFeedback.enabled = override.hapticFeedback.enabled != null ?
                override.hapticFeedback.enabled : profileConfig.properties().batteryLowAlarmSettings().hapticFeedback().enabled();

        batteryLowAlarmSettings.enabled = override.enabled != null ? override.enabled :
                profileConfig.properties().batteryLowAlarmSettings().enabled() &&
                        (profileConfig.properties().batteryLowAlarmSettings().audio().enabled() ||
                        hapticFeedbackAvailable() && profileConfig.properties().batteryLowAlarmSettings().hapticFeedback().enabled());

        if (schemaVersion.isPreTimeBaseSupport() && batteryLowAlarmSettings.alarmIntervalSeconds > 60) {
            batteryLowAlarmSettings.alarmIntervalSeconds = 60; // backward compatibility
        }
    }

    /**
     * Same merge and enabled rule as the media low alarm, applied to the battery critical config
     * and override.
     */
    private void setBatteryCriticalAlarmSettings(UiProfileConfig profileConfig, Overrides overrides) {
        var override = overrides.batteryCriticalAlarmSettings;

        batteryCriticalAlarmSettings = new AlarmSettings();
        batteryCriticalAlarmSettings.audio = new AudioProperties();
        batteryCriticalAlarmSettings.hapticFeedback = new HapticFeedbackProperties();

        batteryCriticalAlarmSettings.alarmIntervalSeconds = override.alarmIntervalSeconds != null ?
                override.alarmIntervalSeconds : profileConfig.properties().batteryCriticalAlarmSettings().alarmIntervalSeconds();

        batteryCriticalAlarmSettings.audio.enabled = override.audio.enabled != null ? override.audio.enabled :
                profileConfig.properties().batteryCriticalAlarmSettings().audio().enabled();

        batteryCriticalAlarmSettings.hapticFeedback.enabled = override.hapticFeedback.enabled != null ?
                override.hapticFeedback.enabled : profileConfig.properties().batteryCriticalAlarmSettings().hapticFeedback().enabled();

        batteryCriticalAlarmSettings.enabled = override.enabled != null ? override.enabled :
                profileConfig.properties().batteryCriticalAlarmSettings().enabled() &&
                        (profileConfig.properties().batteryCriticalAlarmSettings().audio().enabled() ||
                        hapticFeedbackAvailable() && profileConfig.properties().batteryCriticalAlarmSettings().hapticFeedback().enabled());

        if (schemaVersion.isPreTimeBaseSupport() && batteryCriticalAlarmSettings.alarmIntervalSeconds > 60) {
            batteryCriticalAlarmSettings.alarmIntervalSeconds = 60; // backward compatibility
        }
    }

    /**
     * Same merge and enabled rule as the media low alarm, applied to the record alarm config and
     * override.
     */
    private void setRecordAlarmSettings(UiProfileConfig profileConfig, Overrides overrides) {
        var override = overrides.recordAlarmSettings;

        recordAlarmSettings = new AlarmSettings();
        recordAlarmSettings.audio = new AudioProperties();
        recordAlarmSettings.hapticFeedback = new HapticFeedbackProperties();

        recordAlarmSettings.alarmIntervalSeconds = override.alarmIntervalSeconds != null ? override.alarmIntervalSeconds :
                profileConfig.properties().recordAlarmSettings().alarmIntervalSeconds();

        recordAlarmSettings.audio.enabled = override.audio.enabled != null ? override.audio.enabled :
                profileConfig.properties().recordAlarmSettings().audio().enabled();

        recordAlarmSettings.hapticFeedback.enabled = override.hapticFeedback.enabled != null ? override.hapticFeedback.enabled :
                profileConfig.properties().recordAlarmSettings().hapticFeedback().enabled();

        recordAlarmSettings.enabled = override.enabled != null ? override.enabled :
                profileConfig.properties().recordAlarmSettings().enabled() &&
                        (profileConfig.properties().recordAlarmSettings().audio().enabled() ||
                        hapticFeedbackAvailable() && profileConfig.properties().recordAlarmSettings().hapticFeedback().enabled());

        if (schemaVersion.isPreTimeBaseSupport() && recordAlarmSettings.alarmIntervalSeconds > 60) {
            recordAlarmSettings.alarmIntervalSeconds = 60; // backward compatibility
        }
    }

    /**
     * Same merge and enabled rule as the media low alarm, applied to the pre-record alarm config
     * and override.
     */
    private void setPrerecordAlarmSettings(UiProfileConfig profileConfig, Overrides overrides) {
        var override = overrides.prerecordAlarmSettings;

        prerecordAlarmSettings = new AlarmSettings();
        prerecordAlarmSettings.audio = new AudioProperties();
        prerecordAlarmSettings.hapticFeedback = new HapticFeedbackProperties();

        prerecordAlarmSettings.alarmIntervalSeconds = override.alarmIntervalSeconds != null ? override.alarmIntervalSeconds :
                profileConfig.properties().prerecordAlarmSettings().alarmIntervalSeconds();

        prerecordAlarmSettings.audio.enabled = override.audio.enabled != null ? override.audio.enabled :
                profileConfig.properties().prerecordAlarmSettings().audio().enabled();

        prerecordAlarmSettings.hapticFeedback.enabled = override.hapticFeedback.enabled != null ?
                override.hapticFeedback.enabled : profileConfig.properties().prerecordAlarmSettings().hapticFeedback().enabled();

        prerecordAlarmSettings.enabled = override.enabled != null ? override.enabled :
                profileConfig.properties().prerecordAlarmSettings().enabled() &&
                        (profileConfig.properties().prerecordAlarmSettings().audio().enabled() ||
                        hapticFeedbackAvailable() && profileConfig.properties().prerecordAlarmSettings().hapticFeedback().enabled());

        if (schemaVersion.isPreTimeBaseSupport() && prerecordAlarmSettings.alarmIntervalSeconds > 60) {
            prerecordAlarmSettings.alarmIntervalSeconds = 60; // backward compatibility
        }
    }

    /**
     * Same merge and enabled rule as the other alarms, with one more schema gate on enabled.
     */
    private void setMuteAlarmSettings(UiProfileConfig profileConfig, Overrides overrides) {
        var override = overrides.muteAlarmSettings;

        muteAlarmSettings = new AlarmSettings();
        muteAlarmSettings.audio = new AudioProperties();
        muteAlarmSettings.hapticFeedback = new HapticFeedbackProperties();

        muteAlarmSettings.alarmIntervalSeconds = override.alarmIntervalSeconds != null ?
                override.alarmIntervalSeconds : profileConfig.properties().muteAlarmSettings().alarmIntervalSeconds();

        muteAlarmSettings.audio.enabled = override.audio.enabled != null ? override.audio.enabled :
                profileConfig.properties().muteAlarmSettings().audio().enabled();

        muteAlarmSettings.hapticFeedback.enabled = override.hapticFeedback.enabled != null ? override.hapticFeedback.enabled :
                profileConfig.properties().muteAlarmSettings().hapticFeedback().enabled();

        muteAlarmSettings.enabled = override.enabled != null ? override.enabled :
                profileConfig.properties().muteAlarmSettings().enabled() &&
                        (profileConfig.properties().muteAlarmSettings().audio().enabled() ||
                        hapticFeedbackAvailable() && profileConfig.properties().muteAlarmSettings().hapticFeedback().enabled());

        // Runs after the merge, so pre audio-input-mute schemas end with a disabled mute alarm
        // even when the override set it to true.
        if (schemaVersion.isPreAudioInputMute()) {
            muteAlarmSettings.enabled = false; // backward compatibility
        }

        if (schemaVersion.isPreTimeBaseSupport() && muteAlarmSettings.alarmIntervalSeconds > 60) {
            muteAlarmSettings.alarmIntervalSeconds = 60; // backward compatibility
        }
    }

    /**
     * overrides.usbPeripherals must be non-null; the config value is used only when its enabled
     * flag is null.
     */
    private void setUsbPeripheralProperties(UiProfileConfig profileConfig, Overrides overrides) {
        usbPeripherals = new UsbPeripheralProperties();
        usbPeripherals.enabled = overrides.usbPeripherals.enabled != null ? overrides.usbPeripherals.enabled :
                profileConfig.properties().usbPeripherals().enabled();
    }

    /**
     * Copies the config's gestures into a new list, dropping NO_OP gestures and any gesture whose
     * intent the schema predates. For VB400 it then appends one internal hold gesture. Kept
     * gestures are added by reference, not copied.
     */
    private void setFilteredGestures(UiProfileConfig profileConfig, Overrides overrides) {
        this.gestures = new ArrayList<>();
        for (Gesture g : profileConfig.gestures()) {
            if (g.action == GestureIntent.NO_OP) {
                continue;
            }

            // On pre BLE schemas the three peripheral intents are dropped, while other gestures on
            // the same schema are kept.
            if (schemaVersion.isPreBleSupport() &&
                    (g.action == GestureIntent.PAIR_PERIPHERAL || g.action == GestureIntent.BYPASS_PERIPHERAL_WARNING ||
                            g.action == GestureIntent.CONNECT_PERIPHERAL)) {
                continue; // backward compatibility
            }

            if (schemaVersion.isPreBookmarkingSupport() && g.action == GestureIntent.BOOKMARK) {
                continue; // backward compatibility
            }

            this.gestures.add(g);
        }

        // add internal-button gestures as needed
        if (profileConfig.layout() == DeviceUiLayout.VB400) {
            // The appended gesture holds inputs A and C from the internal buttons with a NO_OP
            // intent. It is added after the filtering loop, so it survives the NO_OP check that
            // removes configured no-op gestures.
            String[] inputs = new String[] {"A", "C"};
            this.gestures.add(new Gesture(GestureAction.HOLD, inputs, GestureIntent.NO_OP, GestureSource.INTERNAL_BUTTONS));
        }
    }

    /**
     * Collects the distinct sources of every gesture with the given intent; the result is empty
     * when none match, and repeated sources appear once since it is a set.
     */
    public Set<GestureSource> getGestureSources(GestureIntent action) {
        Set<GestureSource> sources = new HashSet<>();
        for (Gesture g : this.gestures) {
            if (g.action == action) {
                sources.add(g.source);
            }
        }
        return sources;
    }

    /**
     * Only the XX00 layout returns false; every other layout, VB300 and VB400 included, returns
     * true.
     */
    public boolean isPrimaryUi() {
        if (this.layout == DeviceUiLayout.XX00) {
            return false;
        }

        return true;
    }

    public boolean supportsAudio() {
        if (this.layout == DeviceUiLayout.XX00) {
            return false;
        }

        return true;
    }

    /**
     * True when audio is supported and either mode has audio enabled. Hush mode audio counts even
     * if hush mode itself is disabled, unlike the haptic check below. Both flags are unboxed, so
     * they must be non-null.
     */
    public boolean audioOutputAvailable() {
        if (!this.supportsAudio()) {
            return false;
        }

        return this.normalMode.audio.enabled || this.hushMode.audio.enabled;
    }

    /**
     * False on schemas that are pre general animations, and on the VB300 and XX00 layouts whatever
     * the schema.
     */
    public boolean supportsHapticFeedback() {
        if (this.schemaVersion.isPreGeneralAnimations()) {
            return false;
        }

        if (layout == DeviceUiLayout.VB300 || layout == DeviceUiLayout.XX00) {
            return false;
        }

        return true;
    }

    /**
     * Hush mode haptics count only when hush mode is enabled, while normal mode haptics count
     * without checking normalMode.enabled. For example, hush enabled with haptics on and normal
     * haptics off gives true, but hush disabled with haptics on and normal haptics off gives
     * false.
     */
    public boolean hapticFeedbackAvailable() {
        if (!supportsHapticFeedback()) {
            return false;
        }

        boolean hushModeHapticFeedbackEnabled = this.hushMode.enabled && this.hushMode.hapticFeedback.enabled;
        return hushModeHapticFeedbackEnabled || this.normalMode.hapticFeedback.enabled;
    }

    public boolean gesturesSupported() {
        if (this.layout == DeviceUiLayout.XX00) {
            return false;
        }

        return true;
    }

    public boolean hasEarlyUi() {
        if (this.layout == DeviceUiLayout.XX00) {
            return false;
        }

        return true;
    }

    /**
     * True when any kept gesture toggles or starts pre-record; the internal VB400 gesture is
     * NO_OP, so it never matches.
     */
    public boolean manualPreRecordEnabled() {
        for (Gesture g : gestures) {
            if (g.action == GestureIntent.TOGGLE_PRE_RECORD ||
                    g.action == GestureIntent.START_PRE_RECORD) {
                return true;
            }
        }
        return false;
    }

    /**
     * Repeats the schema gate that setProximitySecurityProperties applies, so the result is false
     * on old schemas whatever the field holds; enabled is unboxed and must be non-null.
     */
    public boolean proximitySecurityEnabled() {
        return !schemaVersion.isPreProximitySecuritySupport() && proximitySecurity.enabled;
    }

    /**
     * Same as proximitySecurityEnabled, plus a storage class other than CLASS_8K.
     */
    public boolean networkStatusDisableRequired() {
        return !schemaVersion.isPreProximitySecuritySupport() &&
                storageClass != UiStorageSizeClass.CLASS_8K && proximitySecurity.enabled;
    }

    /**
     * Needs a schema that is not pre service-requirement events and a storage class other than
     * CLASS_8K.
     */
    public boolean servicingSupported() {
        return !schemaVersion.isPreServiceRequirementEvents() && storageClass != UiStorageSizeClass.CLASS_8K;
    }

    public boolean fullDockingUiSupported() {
        return !schemaVersion.isPreAdditionalManagerStatusMessages() && storageClass != UiStorageSizeClass.CLASS_8K;
    }

    /**
     * Uses an ordinal comparison, so it depends on enum declaration order: CLASS_8K and every
     * class declared before it are excluded, while the != tests above exclude only CLASS_8K
     * itself.
     */
    public boolean safetyModeSupported() {
        return !schemaVersion.isPreSafetyMode() && storageClass.ordinal() > UiStorageSizeClass.CLASS_8K.ordinal(); // backward compatibility
    }

    /**
     * True when any kept gesture toggles or enters safety mode; it does not check
     * safetyModeSupported.
     */
    public boolean safetyModeEnabled() {
        for (Gesture g : gestures) {
            if (g.action == GestureIntent.TOGGLE_SAFETY_MODE ||
                    g.action == GestureIntent.ENTER_SAFETY_MODE) {
                return true;
            }
        }

        return false;
    }

    public boolean mutuallyExclusiveHushAndRecordingSupported() {
        return !schemaVersion.isPreHushModeEnhancements();
    }

    /**
     * Same ordinal rule as safetyModeSupported, with the audio-input-mute schema gate;
     * setAudioInitiallyMuted relies on it.
     */
    public boolean audioMuteSupported() {
        return !schemaVersion.isPreAudioInputMute() && storageClass.ordinal() > UiStorageSizeClass.CLASS_8K.ordinal(); // backward compatibility
    }

    /**
     * Unboxes muteAlarmSettings.enabled, which the mute alarm setter has always set, so this is
     * false whenever muting is unsupported.
     */
    public boolean audioMuteAlarmEnabled() {
        return audioMuteSupported() && muteAlarmSettings.enabled;
    }
}
