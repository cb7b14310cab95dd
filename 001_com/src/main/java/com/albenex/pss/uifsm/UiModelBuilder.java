/*
 * Command-line tool that reads a JSON test profile, checks its schema version, builds a Profile
 * and then a UiModel from it, and emits the model as pretty-printed JSON. Gson fills the nested
 * Concrete* classes by field name, and those classes hand the values to the rest of the code
 * through the UiProfileConfig getters. main runs its steps in a fixed order: parse flags, read
 * input, check schema, build Profile, optionally write the Profile, build UiModel, then output.
 * Each step that fails with an Error prints a message and returns early, so later steps never see
 * partial state.
 */
package com.albenex.pss.uifsm;

import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceUiSchemaVersionAdto;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.uifsm.definitions.UiStorageSizeClass;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

public class UiModelBuilder {

    /**
     * Fields are public and mutable so Gson can fill them from the input JSON; a missing "enabled"
     * key leaves false and a missing "brightness" leaves 0, so brightness() boxes an int and never
     * returns null from this class.
     */
    static class ConcreteLedProperties implements UiProfileConfig.LedProperties {
        public boolean enabled;
        public int brightness;
        public boolean enabled() {
            return enabled;
        }
        public Integer brightness() {
            return brightness;
        }
    }

    static class ConcreteAudioProperties implements UiProfileConfig.AudioProperties {
        public boolean enabled;
        public boolean enabled() {
            return enabled;
        }
    }

    static class ConcreteHapticFeedbackProperties implements UiProfileConfig.HapticFeedbackProperties {
        public boolean enabled;
        public boolean enabled() {
            return enabled;
        }
    }

    static class ConcreteXSeriesCameraProperties implements UiProfileConfig.XSeriesCameraProperties {
        public boolean ledsEnabled;
        public boolean hapticFeedbackEnabled;
        public boolean ledsEnabled() {
            return ledsEnabled;
        }
        public boolean hapticFeedbackEnabled() {
            return hapticFeedbackEnabled;
        }
    }

    /**
     * The nested objects stay null when their keys are absent from the JSON, so leds(), audio(),
     * hapticFeedback() and xCamera() can return null even though enabled() always has a value.
     */
    static class ConcreteModeOutputProperties implements UiProfileConfig.ModeOutputProperties {
        public boolean enabled;
        public ConcreteLedProperties leds;
        public ConcreteAudioProperties audio;
        public ConcreteHapticFeedbackProperties hapticFeedback;
        public ConcreteXSeriesCameraProperties xCamera;
        public boolean enabled() {
            return enabled;
        }
        public UiProfileConfig.LedProperties leds() {
            return leds;
        }
        public UiProfileConfig.AudioProperties audio() {
            return audio;
        }
        public UiProfileConfig.HapticFeedbackProperties hapticFeedback() {
            return hapticFeedback;
        }
        public UiProfileConfig.XSeriesCameraProperties xCamera() {
            return xCamera;
        }
    }

    static class ConcreteBleProperties implements UiProfileConfig.BleProperties {
        public boolean holsterAwareEnabled;
        public boolean parEnabled;
        public boolean holsterAwareEnabled() {
            return holsterAwareEnabled;
        }
        public boolean parEnabled() {
            return parEnabled;
        }
    }

    static class ConcreteBookmarkingProperties implements UiProfileConfig.BookmarkingProperties {
        public boolean postRecordingEnabled;
        public int postRecordingTimeoutSeconds;
        public boolean postRecordingEnabled() {
            return postRecordingEnabled;
        }
        /**
         * Boxes the primitive field, so this returns 0 rather than null when the JSON omits the
         * timeout.
         */
        public Integer postRecordingTimeoutSeconds() {
            return postRecordingTimeoutSeconds;
        }
    }

    static class ConcreteProximitySecuritySettings implements UiProfileConfig.ProximitySecuritySettings {
        public boolean enabled;
        public ConcreteAlarmSettings alarm;
        public boolean enabled() {
            return enabled;
        }
        public UiProfileConfig.AlarmSettings alarm() {
            return alarm;
        }
    }

    static class ConcreteWifiProperties implements UiProfileConfig.WifiProperties {
        public boolean disabled;
        public boolean disabled() {
            return disabled;
        }
    }

    /**
     * Reused for the proximity alarm and for each of the six per-event alarm fields in
     * ConcreteProfileProperties; alarmIntervalSeconds defaults to 0 when absent.
     */
    static class ConcreteAlarmSettings implements UiProfileConfig.AlarmSettings {
        public boolean enabled;
        public ConcreteAudioProperties audio;
        public ConcreteHapticFeedbackProperties hapticFeedback;
        public int alarmIntervalSeconds;
        public boolean enabled() {
            return enabled;
        }
        public UiProfileConfig.AudioProperties audio() {
            return audio;
        }
        public UiProfileConfig.HapticFeedbackProperties hapticFeedback() {
            return hapticFeedback;
        }
        public int alarmIntervalSeconds() {
            return alarmIntervalSeconds;
        }
    }

    static class ConcreteUsbPeripheralProperties implements UiProfileConfig.UsbPeripheralProperties {
        public boolean enabled;
        public boolean enabled() {
            return enabled;
        }
    }

    /**
     * Both durations are primitive ints, so the Integer getters return 0 rather than null for keys
     * missing from the input.
     */
    static class ConcreteGestureProperties implements UiProfileConfig.GestureProperties {
        public int holdDurationMs;
        public int doubleClickDurationMs;
        public Integer holdDurationMs() {
            return holdDurationMs;
        }
        public Integer doubleClickDurationMs() {
            return doubleClickDurationMs;
        }
    }

    static class ConcreteProfileProperties implements UiProfileConfig.ProfileProperties {
        public ConcreteModeOutputProperties normalMode;
        public ConcreteModeOutputProperties hushMode;
        public ConcreteBleProperties ble;
        public ConcreteBookmarkingProperties bookmarks;
        public ConcreteProximitySecuritySettings proximitySecurity;
        public ConcreteWifiProperties wifi;
        public boolean standbyBlinkEnabled;
        public boolean disableHushModeOnRecordingStart;
        public boolean audioInitiallyMuted;
        /**
         * Three string-keyed levels ending in a LedPattern, read directly from the JSON object of
         * the same name; stays null when the key is absent.
         */
        public Map<String, Map<String, Map<String, LedPattern>>> customizedLedPatterns;
        public ConcreteAlarmSettings mediaLowAlarmSettings;
        public ConcreteAlarmSettings batteryLowAlarmSettings;
        public ConcreteAlarmSettings batteryCriticalAlarmSettings;
        public ConcreteAlarmSettings recordAlarmSettings;
        public ConcreteAlarmSettings prerecordAlarmSettings;
        public ConcreteAlarmSettings muteAlarmSettings;
        public ConcreteUsbPeripheralProperties usbPeripherals;
        public ConcreteGestureProperties gestureProperties;

        public UiProfileConfig.ModeOutputProperties normalMode() {
            return normalMode;
        }
        public UiProfileConfig.ModeOutputProperties hushMode() {
            return hushMode;
        }
        public UiProfileConfig.BleProperties ble() {
            return ble;
        }
        public UiProfileConfig.BookmarkingProperties bookmarks() {
            return bookmarks;
        }
        public UiProfileConfig.ProximitySecuritySettings proximitySecurity() {
            return proximitySecurity;
        }
        public UiProfileConfig.WifiProperties wifi() {
            return wifi;
        }
        public boolean standbyBlinkEnabled() {
            return standbyBlinkEnabled;
        }
        public boolean disableHushModeOnRecordingStart() {
            return disableHushModeOnRecordingStart;
        }
        public boolean audioInitiallyMuted() {
            return audioInitiallyMuted;
        }
        public Map<String, Map<String, Map<String, LedPattern>>> customizedLedPatterns() {
            return customizedLedPatterns;
        }
        public UiProfileConfig.AlarmSettings mediaLowAlarmSettings() {
            return mediaLowAlarmSettings;
        }
        public UiProfileConfig.AlarmSettings batteryLowAlarmSettings() {
            return batteryLowAlarmSettings;
        }
        public UiProfileConfig.AlarmSettings batteryCriticalAlarmSettings() {
            return batteryCriticalAlarmSettings;
        }
        public UiProfileConfig.AlarmSettings recordAlarmSettings() {
            return recordAlarmSettings;
        }
        public UiProfileConfig.AlarmSettings prerecordAlarmSettings() {
            return prerecordAlarmSettings;
        }
        public UiProfileConfig.AlarmSettings muteAlarmSettings() {
            return muteAlarmSettings;
        }
        public UiProfileConfig.UsbPeripheralProperties usbPeripherals() {
            return usbPeripherals;
        }
        public UiProfileConfig.GestureProperties gestureProperties() {
            return gestureProperties;
        }
    }

    /**
     * Root of the "config" object in the input file; it is passed to Profile as its
     * UiProfileConfig.
     */
    static class ConcreteUiProfileConfig implements UiProfileConfig {
        public UiStorageSizeClass storageClass;

        public DeviceUiLayout layout;
        public ConcreteProfileProperties properties;

        /**
         * Package-private, yet Gson still fills it because it reflects over all non-transient
         * fields regardless of access.
         */
        List<Gesture> gestures;

        public UiStorageSizeClass storageClass() { return storageClass; }
        public UiProfileConfig.ProfileProperties properties() { return properties; }
        public List<Gesture> gestures() { return gestures; }
        public DeviceUiLayout layout() { return layout; }
        /**
         * Always returns null, so any overrides in the input JSON are never read; main builds its
         * Overrides object from this null.
         */
        public JsonElement overrides() { return null; }
    }

    /**
     * Shape of the whole input file: a top-level "schema" object and a "config" object, both
     * mapped by Gson.
     */
    static class ProfileUnderTest {
        public DeviceUiSchemaVersionAdto schema;
        public ConcreteUiProfileConfig config;
    }

    /**
     * Entry point; returns normally on every failure after printing a message, so callers cannot
     * tell success from failure by exit status.
     */
    public static void main(String[] args) {
        String inputFile = null;
        String outputFile = null;
        String profileFile = null;
        boolean error = false;

        // The loop stops at the first flag that lacks a value. Each flag that takes a value skips
        // it with i++, so "--in a.json --out b.json" reads two pairs.
        for (int i = 0; i < args.length && !error; i++) {
            // Arguments matching no case are skipped silently, since the switch has no default.
            switch (args[i]) {
                case "--in":
                    if (i + 1 == args.length) {
                        error = true;
                    } else {
                        inputFile = args[i + 1];
                        i++;
                    }
                    break;
                case "--out":
                    if (i + 1 == args.length) {
                        error = true;
                    } else {
                        outputFile = args[i + 1];
                        i++;
                    }
                    break;
                case "--profile":
                    if (i + 1 == args.length) {
                        error = true;
                    } else {
                        profileFile = args[i + 1];
                        i++;
                    }
                    break;
            }
        }
        // --in is the only required flag; without it, or after a flag with no value, only the
        // usage line is printed.
        if (error || inputFile == null) {
            printHelp();
            return;
        }

        // One pretty-printing Gson instance serves for parsing the input and for serializing both
        // the Profile and the UiModel.
        Gson g = new GsonBuilder().setPrettyPrinting().create();
        ProfileUnderTest testProfile;
        try {
            // getReader turns a missing file into an Error, which is why the catch below is on
            // Error rather than IOException.
            testProfile = g.fromJson(getReader(inputFile), ProfileUnderTest.class);
        } catch (Error e) {
            System.out.println("Unable to open file: " + inputFile + "\n" + e.getMessage());
            return;
        }

        // The schema version is checked before anything reads the config, so an unsupported
        // version stops the run before Profile is built.
        var schema = new DeviceUiSchemaVersion(testProfile.schema);
        if (!schema.isSupported()) {
            System.out.println("Unable to build model due to an unsupported schema version");
            return;
        }

        Overrides overrides = new Overrides(testProfile.config.overrides());
        Profile profile;
        try {
            // The last argument is a fixed label passed to Profile along with the schema, config
            // and overrides.
            profile = new Profile(schema, testProfile.config, overrides, "UI Test Model Builder");
        } catch (Error e) {
            System.out.println("Unable to create Profile:\n" + e.getMessage());
            return;
        }

        // The Profile dump is written before the UiModel is built, so it is still produced when
        // UiModel construction fails below.
        if (profileFile != null) {
            try {
                writeToFile(profileFile, g.toJson(profile));
            } catch (Error e) {
                System.out.println("Unable to open file: " + profileFile + "\n" + e.getMessage());
                return;
            }
        }

        UiModel model;
        try {
            model = new UiModel(profile);
        } catch (Error e) {
            System.out.println("Unable to create UI:\n" + e.getMessage());
            return;
        }

        // When --out is absent, the model JSON goes to standard output, mixed with nothing else
        // because every error path returns before this point.
        String json = g.toJson(model);
        if (outputFile == null) {
            System.out.println(json);
        } else {
            try {
                writeToFile(outputFile, json);
            } catch (Error e) {
                System.out.println("Unable to open file: " + outputFile + "\n" + e.getMessage());
                return;
            }
        }
    }

    private static void printHelp() {
        System.out.println("usage: ui-model-builder --in <profile-path> [--out <output-ui-path>] [--profile <output-profile-path>]");
    }

    /**
     * Wraps FileNotFoundException in an unchecked Error carrying only its message, so main can
     * handle every file problem with the same catch.
     */
    private static BufferedReader getReader(String filePath) {
        try {
            return new BufferedReader(new FileReader(filePath));
        } catch (FileNotFoundException e) {
            throw new Error(e.getMessage());
        }
    }

    /**
     * PrintWriter(String) creates or truncates the file; failure to open it surfaces as an Error,
     * like in getReader.
     */
    private static void writeToFile(String filePath, String text) {
        PrintWriter writer;
        try {
            writer = new PrintWriter(filePath);
        } catch (FileNotFoundException e) {
            throw new Error(e.getMessage());
        }
        // println appends a line separator after the JSON text; close flushes the buffered output
        // to disk.
        writer.println(text);
        writer.close();
    }
}
