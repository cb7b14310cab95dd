/*
 * Converts a device profile into output settings for one of two UI layouts. The create method
 * builds shared hal settings: square-wave audio at volume 255, mute flags for normal and hush mode
 * that are the inverse of the sanitized profile's enable flags, and LCD settings from the writer.
 * For V200 it also adds an engine with alarm and charging settings and stores the result in v200.
 * Every other layout goes to v500 with no engine at that point. When the profile's
 * shoulderLedEnabled is false, recording LED colours are then added to whichever output was built.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std;

import com.albenex.pss.manager.model.DeviceModeSettings;
import com.albenex.pss.manager.model.DeviceProfileChargingLedBehaviour;
import com.albenex.pss.manager.model.RecordingAlarmSettings;
import com.albenex.pss.manager.model.deviceprofile.PssxDeviceProfileConfiguration;
import com.albenex.pss.manager.webserver.api.external_agent.dto.EngineSetup;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.lcd.LcdSettings;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.lcd.LcdSettingsWriter;
import com.albenex.pss.uifsm.definitions.AlarmsSettings;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.uifsm.definitions.Led;
import com.albenex.pss.uifsm.definitions.LedSettings;
import com.albenex.pss.uifsm.definitions.RecordingSettings;
import com.albenex.pss.uifsm.definitions.TrafficLightChargingSystem;

public class PssxOutputAdto {

    /**
     * deviceProfile and lcdSettingsWriter are dereferenced, so both must be non-null. A null
     * deviceUiLayout does not equal V200 and so takes the v500 branch.
     */
    public static PssxOutputAdto create(PssxDeviceProfileConfiguration deviceProfile, LcdSettingsWriter lcdSettingsWriter, DeviceUiLayout deviceUiLayout) {
        PssxOutputAdto output = new PssxOutputAdto();

        DeviceOutputAdto.DeviceSettings hal = new DeviceOutputAdto.DeviceSettings();

        DeviceOutputAdto.DeviceSettings.AudioSettings audio = new DeviceOutputAdto.DeviceSettings.AudioSettings();
        audio.synthesisProfile = DeviceOutputAdto.DeviceSettings.AudioSettings.SynthesisProfile.SquareWave;
        // 255 is fixed; nothing in the profile changes the synthesis profile or the volume.
        audio.outputVolume = 255;

        hal.audio = audio;
        // The mode lookups below read from what sanitize returns, not from the raw profile field.
        var deviceModeSettings = DeviceModeSettings.sanitize(deviceProfile.deviceModeSettings);

        // normal mode
        DeviceModeSettings.DeviceModeSetting deviceNormalMode = deviceModeSettings.getModeSettings(DeviceModeSettings.DeviceModeType.NORMAL);
        var normalMode = new DeviceOutputAdto.DeviceSettings.ModeSettings();
        // Each muted flag is the negation of the matching enabled flag. For example, beeps enabled
        // gives audioMuted false.
        normalMode.audioMuted = !deviceNormalMode.isBeepsEnabled();
        normalMode.hapticsMuted = !deviceNormalMode.isHapticFeedbackEnabled();
        normalMode.ledsMuted = !deviceNormalMode.isLedsEnabled();
        // The LCD is never muted in either mode. On the LCD the two modes differ only in
        // lcdInverted, which is false here and true for hush.
        normalMode.lcdInverted = false;
        normalMode.lcdMuted = false;
        
        hal.normalMode = normalMode;

        // hush mode
        DeviceModeSettings.DeviceModeSetting deviceHushMode = deviceModeSettings.getModeSettings(DeviceModeSettings.DeviceModeType.HUSH);
        var hushMode = new DeviceOutputAdto.DeviceSettings.ModeSettings();
        hushMode.audioMuted = !deviceHushMode.isBeepsEnabled();
        hushMode.hapticsMuted = !deviceHushMode.isHapticFeedbackEnabled();
        hushMode.ledsMuted = !deviceHushMode.isLedsEnabled();
        hushMode.lcdMuted = false;
        hushMode.lcdInverted = true;

        hal.hushMode = hushMode;
                
        // lcd
        hal.lcd = lcdSettingsWriter.write();
        DeviceOutputAdto deviceOutput = new DeviceOutputAdto();
        deviceOutput.hal = hal;

        // Any layout other than V200, including null, takes the else branch.
        if(deviceUiLayout == DeviceUiLayout.V200) {
            deviceOutput.engine = setupEngine(deviceProfile);
            output.v200 = deviceOutput;
        } else {
            // deviceOutput.engine stays null here unless the shoulder LED step below creates one.
            output.v500 = deviceOutput;
        }
        
        // This runs after the layout branch. For V200 it adds LED settings to the engine from
        // setupEngine, keeping its alarm and charging settings. Other layouts get an engine only here.
        if(!deviceProfile.shoulderLedEnabled) {
            setupShoulderLed(deviceOutput);
        }

        return output;
    }

    /**
     * Holds one layout's output: hal carries the device-level audio, mode and LCD settings, and
     * engine carries the optional engine setup.
     */
    public static class DeviceOutputAdto {
        public static class DeviceSettings {

            public static class ModeSettings {
                public boolean ledsMuted;
                public boolean hapticsMuted;
                public boolean audioMuted;
                public boolean lcdMuted;
                public boolean lcdInverted;
            }

            public static class AudioSettings {
                public enum SynthesisProfile {
                    SquareWave,
                    Sine
                }

                public SynthesisProfile synthesisProfile;
                public Integer outputVolume;
            }

            public AudioSettings audio;
            public ModeSettings normalMode;
            public ModeSettings hushMode;
            public LcdSettings lcd;
        }
        public DeviceSettings hal;
        public EngineSetup engine;
    }
    /**
     * A single create call fills only one of these two fields; the other stays null.
     */
    public DeviceOutputAdto v200;
    public DeviceOutputAdto v500;

    /**
     * Reads recordingAlarmSettings and chargingLedBehaviourSetting from the profile; both must be
     * non-null, because methods are called on them.
     */
    private static EngineSetup setupEngine(PssxDeviceProfileConfiguration deviceProfile) {
        EngineSetup engine = new EngineSetup();
        // The RECORD and PRERECORD modes are converted the same way, each into its own
        // AlarmSettings.
        engine.recordingAlarm = setupAlarmSettings(deviceProfile.recordingAlarmSettings.getModeSettings(RecordingAlarmSettings.RecordMode.RECORD));
        engine.prerecordingAlarm = setupAlarmSettings(deviceProfile.recordingAlarmSettings.getModeSettings(RecordingAlarmSettings.RecordMode.PRERECORD));
        engine.trafficLightChargingSystem = setupTrafficLightChargingSystem(deviceProfile.chargingLedBehaviourSetting);
        return engine;
    }

    /**
     * Copies only two flags: audio comes from the beeps flag and haptics from the haptic feedback
     * flag.
     */
    private static AlarmsSettings.AlarmSettings setupAlarmSettings(RecordingAlarmSettings.RecordingAlarmSetting record) {
        AlarmsSettings.AlarmSettings recording = new AlarmsSettings.AlarmSettings();
        recording.audio = record.isBeepsEnabled();
        recording.haptics = record.isHapticFeedbackEnabled();
        return recording;
    }

    private static TrafficLightChargingSystem setupTrafficLightChargingSystem(DeviceProfileChargingLedBehaviour chargingLedBehaviour) {
        TrafficLightChargingSystem trafficLightChargingSystem = new TrafficLightChargingSystem();
        // The result is true only for TRAFFIC_LIGHT; any other behaviour gives false.
        trafficLightChargingSystem.trafficLightChargingEnable = chargingLedBehaviour.equals(DeviceProfileChargingLedBehaviour.TRAFFIC_LIGHT);
        return trafficLightChargingSystem;
    }

    /**
     * Builds LED colours for muted and unmuted recording. The two states differ only in the front
     * red channel; every other channel uses the standard colour. Colours come from getters on the
     * output's existing EngineSetup, or a new one if it has none, which then becomes the output's engine.
     */
    private static void setupShoulderLed(DeviceOutputAdto deviceOutputAdto){
        
        // The colour getters below are read from this same engine, so for V200 they come from the
        // instance that setupEngine returned.
        EngineSetup engine = deviceOutputAdto.engine != null ? deviceOutputAdto.engine : new EngineSetup();
        RecordingSettings recordingSettings = new RecordingSettings();
        LedSettings unmutedSettings = new LedSettings();
        LedSettings mutedSettings = new LedSettings();

        // Four separate Led objects are used, so setting one state's colours never changes the
        // other state's.
        Led unmutedFrontLed = new Led();
        Led unmutedShoulderLed = new Led();
        Led mutedFrontLed = new Led();
        Led mutedShoulderLed = new Led();


        unmutedFrontLed.red = engine.getUnmutedFrontRed();
        unmutedFrontLed.green = engine.getStandardColor();
        unmutedFrontLed.blue = engine.getStandardColor();
        unmutedShoulderLed.red = engine.getStandardColor();
        unmutedShoulderLed.green = engine.getStandardColor();
        unmutedShoulderLed.blue = engine.getStandardColor();   
        unmutedSettings.front=unmutedFrontLed;
        unmutedSettings.shoulder=unmutedShoulderLed;
        
        mutedFrontLed.red = engine.getMutedFrontRed();
        mutedFrontLed.green = engine.getStandardColor();
        mutedFrontLed.blue = engine.getStandardColor();
        mutedShoulderLed.red = engine.getStandardColor();
        mutedShoulderLed.green = engine.getStandardColor();
        mutedShoulderLed.blue = engine.getStandardColor();
        mutedSettings.front=mutedFrontLed;
        mutedSettings.shoulder=mutedShoulderLed;

        recordingSettings.unmuted = unmutedSettings;
        recordingSettings.muted = mutedSettings;

        // This replaces any recording settings the engine already had.
        engine.recording = recordingSettings;

        // This assignment is needed when the engine was newly created; for a reused engine it sets
        // the same object again.
        deviceOutputAdto.engine=engine;
    }
}
