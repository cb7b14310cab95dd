/*
 * Collects the parts of a profile that a JSON document may override, converting them with
 * Utils.GSON. The JsonElement constructor reads each known member by key, converts only those
 * present, and then addMissingOverrideInstances fills the mode, alarm, proximity-security and USB
 * peripheral fields that are still null with empty objects, creating their sub-objects too. Fields
 * the fill step does not touch, such as gestureProperties, customizedLedPatterns and the three
 * Boolean flags, stay null when their key is absent, so null there means no override was given.
 */
package com.albenex.pss.uifsm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Overrides {

    public Profile.GestureProperties gestureProperties;
    public Profile.ModeOutputProperties normalMode;
    public Profile.ModeOutputProperties hushMode;
    /**
     * ble and bookmarking start as empty objects and are replaced whole, not merged, when their
     * key is present.
     */
    public Profile.BleProperties ble = new Profile.BleProperties();
    public Profile.BookmarkingProperties bookmarking = new Profile.BookmarkingProperties();
    public Profile.ProximitySecurityProperties proximitySecurity;
    public Boolean standbyBlinkEnabled;
    public Boolean disableHushModeOnRecordingStart;
    public Boolean audioInitiallyMuted;
    /**
     * Three string-keyed levels ending in a LedPattern; null when the JSON has no such member.
     */
    public Map<String, Map<String, Map<String, LedPattern>>> customizedLedPatterns;
    public Profile.AlarmSettings mediaLowAlarmSettings;
    public Profile.AlarmSettings batteryLowAlarmSettings;
    public Profile.AlarmSettings batteryCriticalAlarmSettings;
    public Profile.AlarmSettings recordAlarmSettings;
    public Profile.AlarmSettings prerecordAlarmSettings;
    public Profile.AlarmSettings muteAlarmSettings;
    public Profile.UsbPeripheralProperties usbPeripherals;
    /**
     * Both start empty and are replaced whole by the parsed map or list when their key exists.
     */
    public Map<String, OperationalModel> operationalModels = new HashMap<>();
    public List<ToneSequence> toneSequences = new ArrayList<>();

    /**
     * Unlike the JSON constructor, this one skips addMissingOverrideInstances, so normalMode,
     * hushMode, the alarm settings, proximitySecurity and usbPeripherals stay null.
     */
    public Overrides() {
    }

    public Overrides(JsonElement overrides) {
        // A null reference, JsonNull, array or primitive parses nothing and yields only the
        // default-filled fields.
        if (!(overrides instanceof JsonObject)) {
            addMissingOverrideInstances();
            return;
        }

        // Type tokens keep the generic parameters that erasure drops, so Gson builds the nested
        // maps and the list with LedPattern, OperationalModel and ToneSequence elements rather
        // than generic maps.
        Type gsonS = new TypeToken<Map<String, Map<String, Map<String, LedPattern>>>>() {
        }.getType();
        Type gsonO = new TypeToken<Map<String, OperationalModel>>() {
        }.getType();
        Type gsonT = new TypeToken<List<ToneSequence>>() {
        }.getType();
        JsonObject oJson = overrides.getAsJsonObject();

        // Each lookup returns null for an absent key, which keeps the field's default. A key that
        // is present but holds another JSON type, including JSON null, makes the cast inside
        // getAsJsonObject, getAsJsonPrimitive or getAsJsonArray throw.
        JsonObject gestureJson = oJson.getAsJsonObject("gestureProperties");
        JsonObject bleJson = oJson.getAsJsonObject("ble");
        JsonObject bookmarkingJson = oJson.getAsJsonObject("bookmarking");
        JsonObject proximitySecurityJson = oJson.getAsJsonObject("proximitySecurity");
        JsonPrimitive standbyBlinkEnabledJson = oJson.getAsJsonPrimitive("standbyBlinkEnabled");
        JsonPrimitive disableHushModeJson = oJson.getAsJsonPrimitive("disableHushModeOnRecordingStart");
        JsonPrimitive muteJson = oJson.getAsJsonPrimitive("audioInitiallyMuted");
        JsonObject patternsJson = oJson.getAsJsonObject("customizedLedPatterns");
        JsonObject normJson = oJson.getAsJsonObject("normalMode");
        JsonObject hushJson = oJson.getAsJsonObject("hushMode");
        JsonObject mediaLowAlarmJson = oJson.getAsJsonObject("mediaLowAlarmSettings");
        // The JSON names differ from the fields: upperBatteryLevelAlarmSettings fills
        // batteryLowAlarmSettings, and lowerBatteryLevelAlarmSettings fills
        // batteryCriticalAlarmSettings.
        JsonObject batteryLowJson = oJson.getAsJsonObject("upperBatteryLevelAlarmSettings");
        JsonObject batteryCriticalJson = oJson.getAsJsonObject("lowerBatteryLevelAlarmSettings");
        JsonObject recordAlarmJson = oJson.getAsJsonObject("recordAlarmSettings");
        JsonObject prerecordAlarmJson = oJson.getAsJsonObject("prerecordAlarmSettings");
        JsonObject muteAlarmJson = oJson.getAsJsonObject("muteAlarmSettings");
        JsonObject usbPeripheralsJson = oJson.getAsJsonObject("usbPeripherals");
        JsonArray toneJson = oJson.getAsJsonArray("toneSequences");
        JsonObject opModelJson = oJson.getAsJsonObject("operationalModels");

        if (gestureJson != null)             gestureProperties          = Utils.GSON.fromJson(gestureJson, Profile.GestureProperties.class);
        
        // Mode and alarm blocks go through helpers that default their null sub-objects, unlike the
        // direct conversions below.
        if (normJson != null)                normalMode                 = extractModeOutputProperties(normJson);
        if (hushJson != null)                hushMode                   = extractModeOutputProperties(hushJson);

        if (mediaLowAlarmJson != null)       mediaLowAlarmSettings      = extractAlarmSettings(mediaLowAlarmJson);
        if (batteryLowJson != null)          batteryLowAlarmSettings    = extractAlarmSettings(batteryLowJson);
        if (batteryCriticalJson != null)     batteryCriticalAlarmSettings = extractAlarmSettings(batteryCriticalJson);
        if (recordAlarmJson != null)         recordAlarmSettings        = extractAlarmSettings(recordAlarmJson);
        if (prerecordAlarmJson != null)      prerecordAlarmSettings     = extractAlarmSettings(prerecordAlarmJson);
        if (muteAlarmJson != null)           muteAlarmSettings          = extractAlarmSettings(muteAlarmJson);

        // These members convert directly, with no defaults applied to their sub-objects.
        if (bleJson != null)                 ble                        = Utils.GSON.fromJson(bleJson, Profile.BleProperties.class);
        if (bookmarkingJson != null)         bookmarking                = Utils.GSON.fromJson(bookmarkingJson, Profile.BookmarkingProperties.class);
        if (proximitySecurityJson != null)   proximitySecurity          = Utils.GSON.fromJson(proximitySecurityJson, Profile.ProximitySecurityProperties.class);
        if (standbyBlinkEnabledJson != null) standbyBlinkEnabled        = Utils.GSON.fromJson(standbyBlinkEnabledJson, Boolean.class);
        if (disableHushModeJson != null)     disableHushModeOnRecordingStart = Utils.GSON.fromJson(disableHushModeJson, Boolean.class);
        if (muteJson != null)                audioInitiallyMuted        = Utils.GSON.fromJson(muteJson, Boolean.class);
        if (patternsJson != null)            customizedLedPatterns      = Utils.GSON.fromJson(patternsJson, gsonS);
        if (usbPeripheralsJson != null)      usbPeripherals             = Utils.GSON.fromJson(usbPeripheralsJson, Profile.UsbPeripheralProperties.class);
        if (toneJson != null)                toneSequences              = Utils.GSON.fromJson(toneJson, gsonT);
        if (opModelJson != null)             operationalModels          = Utils.GSON.fromJson(opModelJson, gsonO);
        
        // Runs after parsing, so the defaults only fill what the JSON left null.
        addMissingOverrideInstances();
    }

    /**
     * A field already set from JSON is left exactly as parsed. Mode defaults get all four
     * sub-objects. Alarm defaults get audio and hapticFeedback but no assignment to enabled,
     * unlike extractAlarmSettings. The proximitySecurity default gets an alarm that itself has
     * both sub-objects.
     */
    private void addMissingOverrideInstances() {
        // ensure that all module objects are instantiated
        if (normalMode == null) {
            normalMode = new Profile.ModeOutputProperties();
            normalMode.leds = new Profile.LedProperties();
            normalMode.audio = new Profile.AudioProperties();
            normalMode.hapticFeedback = new Profile.HapticFeedbackProperties();
            normalMode.xCamera = new Profile.XSeriesCameraSettings();
        }
        if (hushMode == null) {
            hushMode = new Profile.ModeOutputProperties();
            hushMode.leds = new Profile.LedProperties();
            hushMode.audio = new Profile.AudioProperties();
            hushMode.hapticFeedback = new Profile.HapticFeedbackProperties();
            hushMode.xCamera = new Profile.XSeriesCameraSettings();
        }
        if (proximitySecurity == null) {
            proximitySecurity = new Profile.ProximitySecurityProperties();
            proximitySecurity.alarm = new Profile.AlarmSettings();
            proximitySecurity.alarm.audio = new Profile.AudioProperties();
            proximitySecurity.alarm.hapticFeedback = new Profile.HapticFeedbackProperties();
        }
        if (batteryLowAlarmSettings == null) {
            batteryLowAlarmSettings = new Profile.AlarmSettings();
            batteryLowAlarmSettings.audio = new Profile.AudioProperties();
            batteryLowAlarmSettings.hapticFeedback = new Profile.HapticFeedbackProperties();
        }
        if (batteryCriticalAlarmSettings == null) {
            batteryCriticalAlarmSettings = new Profile.AlarmSettings();
            batteryCriticalAlarmSettings.audio = new Profile.AudioProperties();
            batteryCriticalAlarmSettings.hapticFeedback = new Profile.HapticFeedbackProperties();
        }
        if (mediaLowAlarmSettings == null) {
            mediaLowAlarmSettings = new Profile.AlarmSettings();
            mediaLowAlarmSettings.audio = new Profile.AudioProperties();
            mediaLowAlarmSettings.hapticFeedback = new Profile.HapticFeedbackProperties();
        }
        if (recordAlarmSettings == null) {
            recordAlarmSettings = new Profile.AlarmSettings();
            recordAlarmSettings.audio = new Profile.AudioProperties();
            recordAlarmSettings.hapticFeedback = new Profile.HapticFeedbackProperties();
        }
        if (prerecordAlarmSettings == null) {
            prerecordAlarmSettings = new Profile.AlarmSettings();
            prerecordAlarmSettings.audio = new Profile.AudioProperties();
            prerecordAlarmSettings.hapticFeedback = new Profile.HapticFeedbackProperties();
        }
        if (muteAlarmSettings == null) {
            muteAlarmSettings = new Profile.AlarmSettings();
            muteAlarmSettings.audio = new Profile.AudioProperties();
            muteAlarmSettings.hapticFeedback = new Profile.HapticFeedbackProperties();
        }
        // usbPeripherals gets only the bare object, with no sub-objects.
        if (usbPeripherals == null) {
            usbPeripherals = new Profile.UsbPeripheralProperties();
        }
    }
    
    /**
     * Replaces each null sub-object of the parsed mode with an empty one; for example, {"leds":{}}
     * keeps the parsed leds and creates audio, hapticFeedback and xCamera. The input is a non-null
     * JsonObject, so Gson returns an object here, not null.
     */
    private static Profile.ModeOutputProperties extractModeOutputProperties(JsonObject outputSetting) {
        Profile.ModeOutputProperties modeSetting = Utils.GSON.fromJson(outputSetting, Profile.ModeOutputProperties.class);
        if (modeSetting.audio == null) {
            modeSetting.audio = new Profile.AudioProperties();
        }
        if (modeSetting.hapticFeedback == null) {
            modeSetting.hapticFeedback = new Profile.HapticFeedbackProperties();
        }
        if (modeSetting.leds == null) {
            modeSetting.leds = new Profile.LedProperties();
        }
        if (modeSetting.xCamera == null) {
            modeSetting.xCamera = new Profile.XSeriesCameraSettings();
        }
        return modeSetting;
    }

    /**
     * Same pattern for alarms, plus a default for enabled: a block {} yields enabled false with
     * empty audio and hapticFeedback, while {"enabled":true} keeps true.
     */
    private static Profile.AlarmSettings extractAlarmSettings(JsonObject alarmSettingsJson) {
        Profile.AlarmSettings alarmSettings = Utils.GSON.fromJson(alarmSettingsJson, Profile.AlarmSettings.class);
        if (alarmSettings.enabled == null) {
            alarmSettings.enabled = false;
        }
        if (alarmSettings.audio == null) {
            alarmSettings.audio = new Profile.AudioProperties();
        }
        if (alarmSettings.hapticFeedback == null) {
            alarmSettings.hapticFeedback = new Profile.HapticFeedbackProperties();
        }
        return alarmSettings;
    }
}
