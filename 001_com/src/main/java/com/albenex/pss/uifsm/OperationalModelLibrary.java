/*
 * Resolves operational models by name for one Profile. A model the profile holds in
 * externalOpModels comes first; otherwise a fixed switch builds a new built-in model, and all but
 * one of those constructors receive the profile. A RuntimeException from a constructor is logged
 * as a warning and turns into a null result, as does a name the switch does not know, so callers
 * must handle null. getConfiguredModel is the entry point, passing an enum constant's name into
 * that lookup. The nested schema classes pair a model with schema versions and minCaps strings.
 */
package com.albenex.pss.uifsm;

import com.albenex.pss.uifsm.definitions.UiSchemaVersion;
import com.albenex.pss.uifsm.operationalmodels.AudioMuteAlarmModel;
import com.albenex.pss.uifsm.operationalmodels.AudioMuteModel;
import com.albenex.pss.uifsm.operationalmodels.BatteryStatusAlarmModel;
import com.albenex.pss.uifsm.operationalmodels.BatteryStatusModel;
import com.albenex.pss.uifsm.operationalmodels.BatteryStatusTrackerModel;
import com.albenex.pss.uifsm.operationalmodels.BookmarkingEarlyUiModel;
import com.albenex.pss.uifsm.operationalmodels.BookmarkingModel;
import com.albenex.pss.uifsm.operationalmodels.ChargingModel;
import com.albenex.pss.uifsm.operationalmodels.DeviceDiscoveryModel;
import com.albenex.pss.uifsm.operationalmodels.DockedStatusModel;
import com.albenex.pss.uifsm.operationalmodels.EarlyUiStatusModel;
import com.albenex.pss.uifsm.operationalmodels.FastStartActionsModel;
import com.albenex.pss.uifsm.operationalmodels.HolsterAwareFastStartModel;
import com.albenex.pss.uifsm.operationalmodels.HushModeModel;
import com.albenex.pss.uifsm.operationalmodels.InitialSetupModel;
import com.albenex.pss.uifsm.operationalmodels.MediaLowAlarmModel;
import com.albenex.pss.uifsm.operationalmodels.NetworkEarlyUiModel;
import com.albenex.pss.uifsm.operationalmodels.NetworkStatusModel;
import com.albenex.pss.uifsm.operationalmodels.PeerAssistFastStartModel;
import com.albenex.pss.uifsm.operationalmodels.PowerStateModel;
import com.albenex.pss.uifsm.operationalmodels.PrerecordingAlarmModel;
import com.albenex.pss.uifsm.operationalmodels.PrerecordingEarlyUiModel;
import com.albenex.pss.uifsm.operationalmodels.ProximitySecurityModel;
import com.albenex.pss.uifsm.operationalmodels.RecordingAlarmModel;
import com.albenex.pss.uifsm.operationalmodels.RecordingEarlyUiModel;
import com.albenex.pss.uifsm.operationalmodels.RecordingModel;
import com.albenex.pss.uifsm.operationalmodels.SafetyModeStateModel;
import com.albenex.pss.uifsm.operationalmodels.ServiceStatusModel;
import com.albenex.pss.uifsm.operationalmodels.StandbyNotificationModel;
import com.albenex.pss.uifsm.operationalmodels.TimedAlarmModel;
import com.albenex.pss.uifsm.operationalmodels.TripStatusModel;
import com.albenex.pss.uifsm.operationalmodels.UsbPeripheralStatusModel;
import com.albenex.pss.uifsm.operationalmodels.UsbStatusModel;
import com.albenex.pss.uifsm.operationalmodels.WirelessControlModel;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OperationalModelLibrary {
    /**
     * Set once at construction and used for both the external-model check and every built-in
     * constructor except PEER_ASSIST.
     */
    private final Profile profile;

    /**
     * One schema version paired with its minCaps string.
     */
    static class SupportedSchema {
        public UiSchemaVersion schemaName;
        public String minCaps;

    }

    /**
     * A model together with the schema versions listed for it.
     */
    static class CandidateOperationalModel {
        public List<SupportedSchema> supportedSchemas;
        public OperationalModel model;

        /**
         * Scans supportedSchemas in list order and returns the first entry whose schemaName is the
         * same reference as version (compared with ==), or null when none matches;
         * supportedSchemas must be non-null.
         */
        public SupportedSchema getSupportedSchema(UiSchemaVersion version) {
            for (SupportedSchema s : supportedSchemas) {
                if (s.schemaName == version) {
                    return s;
                }
            }

            return null;
        }
    }

    public OperationalModelLibrary(Profile profile) {
        this.profile = profile;
    }

    private OperationalModel getConfiguredModelByName(String name) {
        OperationalModel opModel = null;
        // External models take precedence: when the profile maps the name, the stored instance is
        // returned as is, outside the try block and without building anything, so a built-in with
        // the same name is never constructed.
        if (profile.externalOpModels.containsKey(name)) {
            return profile.externalOpModels.get(name);
        }
        try {
            // alphabetized list
            switch (name) {
            case "AUDIO_MUTE_ALARM":            opModel = new AudioMuteAlarmModel(profile);           break;
            case "AUDIO_MUTE_TRACKING":         opModel = new AudioMuteModel(profile);                break;
            case "BATTERY_LOW_ALARM":           opModel = new BatteryStatusAlarmModel(profile);       break;
            case "BATTERY_STATUS":              opModel = new BatteryStatusModel(profile);            break;
            case "BATTERY_STATUS_TRACKER":      opModel = new BatteryStatusTrackerModel(profile);     break;
            case "BOOKMARKING":                 opModel = new BookmarkingModel(profile);              break;
            case "BOOKMARKING_FAST_START":      opModel = new BookmarkingEarlyUiModel(profile);       break;
            case "CHARGING":                    opModel = new ChargingModel(profile);                 break;
            case "DEVICE_DISCOVERY":            opModel = new DeviceDiscoveryModel(profile);          break;
            case "DOCKED_STATUS":               opModel = new DockedStatusModel(profile);             break;
            case "FAST_START_ACTIONS":          opModel = new FastStartActionsModel(profile);         break;
            case "FAST_START_STATUS":           opModel = new EarlyUiStatusModel(profile);            break;
            case "HOLSTER_AWARE":               opModel = new HolsterAwareFastStartModel(profile);    break;
            case "HUSH_MODE":                   opModel = new HushModeModel(profile);                 break;
            case "INITIAL_SETUP":               opModel = new InitialSetupModel(profile);             break;
            case "MEDIA_LOW_ALARM":             opModel = new MediaLowAlarmModel(profile);            break;
            case "NETWORK_FAST_START":          opModel = new NetworkEarlyUiModel(profile);           break;
            case "NETWORK_STATUS":              opModel = new NetworkStatusModel(profile);            break;
            // PEER_ASSIST is the only case built without the profile.
            case "PEER_ASSIST":                 opModel = new PeerAssistFastStartModel();             break;
            case "POWER_STATE":                 opModel = new PowerStateModel(profile);               break;
            case "PRERECORDING_ALARM":          opModel = new PrerecordingAlarmModel(profile);        break;
            case "PRERECORDING_FAST_START":     opModel = new PrerecordingEarlyUiModel(profile);      break;
            case "PROXIMITY_SECURITY":          opModel = new ProximitySecurityModel(profile);        break;
            case "RECORDING":                   opModel = new RecordingModel(profile);                break;
            case "RECORDING_ALARM":             opModel = new RecordingAlarmModel(profile);           break;
            case "RECORDING_FAST_START":        opModel = new RecordingEarlyUiModel(profile);         break;
            case "SAFETY_MODE_STATE":           opModel = new SafetyModeStateModel(profile);          break;
            case "SERVICE_STATUS":              opModel = new ServiceStatusModel(profile);            break;
            case "STANDBY_NOTIFICATION":        opModel = new StandbyNotificationModel(profile);      break;
            case "TIMED_ALARM":                 opModel = new TimedAlarmModel(profile);               break;
            case "TRIP_STATUS":                 opModel = new TripStatusModel(profile);               break;
            case "USB_PERIPHERAL_STATUS":       opModel = new UsbPeripheralStatusModel(profile);      break;
            case "USB_STATUS":                  opModel = new UsbStatusModel(profile);                break;
            case "WIRELESS_CONTROL":            opModel = new WirelessControlModel(profile);          break;
            }
        } catch (RuntimeException e) {
            // Only RuntimeException is handled, and opModel stays null. A failure with a message
            // is logged as a single line: for example, name BATTERY_STATUS and message "bad value"
            // give "BATTERY_STATUS: bad value". A failure without a message logs just the name
            // with the throwable attached, so the stack trace appears.
            boolean printStack = false;
            // The logger is named after this class and fetched on each failure.
            Logger logger = Logger.getLogger(getClass().getName());
            String errorString = name;
            if (e.getMessage() != null) {
                errorString = errorString + ": " + e.getMessage();
            } else {
                //unexpected error: print the stack
                printStack = true;
            }
            
            if (!printStack) {
                logger.log(Level.WARNING, errorString);
            } else {
                //log with stack trace for debugging purposes
                logger.log(Level.WARNING, errorString, e);
            }
        }
        // Reached after a successful build, an unmatched name or a caught failure; the last two
        // return null.
        return opModel;
    }

    /**
     * Package-private. A null enum returns null before any lookup. Any enum type works as long as
     * its constant names match the switch cases: for example, Xx00OperationalModel.RECORDING
     * becomes "RECORDING" and a new RecordingModel, unless the profile maps that name externally.
     */
    OperationalModel getConfiguredModel(Enum<?> model) {
        // models are looked up by the enum constant's name
        if (model == null) {
            return null;
        }
        return getConfiguredModelByName(model.name());
    }
}
