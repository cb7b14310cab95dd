/*
 * Builds the device UI description for one Profile, and picks which UI schema version to use with
 * a device. The constructor fills the public fields in a fixed order. Operational models and
 * external events come first, because the event list is merged from the gesture model, the
 * operational models and the external events. Animations and tone sequences are then collected
 * from the gesture and operational models. Private helpers scan the profile's gestures and
 * settings to decide which optional operational models are included. A static helper picks the
 * best schema version a device reports and attaches a compatibility hash.
 */
package com.albenex.pss.uifsm;

import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceUiSchemaVersionAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.uifsm.definitions.CustomSystemEvent;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import static com.albenex.pss.uifsm.definitions.Vb400OperationalModel.*;

public class UiModel {
    /**
     * Holds a chosen schema version plus its hash. equals and hashCode use both fields, so the
     * same schema with a different hash counts as a different value.
     */
    public static class DeviceUiSchemaInfo {
        public DeviceUiSchemaVersion schema;
        public int compatibilityHash; // This exists to provide a match-check between PSS and UI didn't change under the hood (e.g. we changed an internal enum value, but didn't bump the versions)

        @Override
        public String toString() {
            return "DeviceUiSchemaInfo{" +
                    "schema=" + schema +
                    ", compatibilityHash=" + compatibilityHash +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // The getClass comparison means an instance of a subclass is never equal to an
            // instance of this class.
            if (o == null || getClass() != o.getClass()) return false;
            DeviceUiSchemaInfo that = (DeviceUiSchemaInfo) o;
            return compatibilityHash == that.compatibilityHash && Objects.equals(schema, that.schema);
        }

        @Override
        public int hashCode() {
            return Objects.hash(schema, compatibilityHash);
        }
    }

    // Change this whenever a top-level change is made
    public static final String UI_MODEL_VERSION = "NetworkEventAugmentation";

    public DeviceDefinitions definitions;
    public List<UiDefinedEvent> events;
    public List<ExternalEvent> externalEvents;
    public List<Animation> ledAnimations;
    public List<Animation> animations;
    public List<ToneSequence> toneSequences;
    public GestureModel gestureModel;
    public List<OperationalModel> operationalModels;
    /**
     * Set only by the Profile constructor, so it stays null on an object made through the
     * protected no-argument constructor.
     */
    transient Profile profile; // SERIALIZE: exclude me

    protected UiModel() {
        // Default constructor (needed for deserialization)
    }

    // Requires a valid profile object
    public UiModel(Profile p) {
        profile = p;

        // Both libraries are local and built from the same profile; only their results are kept,
        // as the animations and toneSequences fields.
        AnimationLibrary animations = new AnimationLibrary(p);
        ToneSequenceLibrary toneSequences = new ToneSequenceLibrary(p);

        // definitions must exist before the VB400 gesture model is built, because GestureModel
        // takes it as an argument.
        definitions = new DeviceDefinitions(p.schemaVersion, p.layout);
        operationalModels = getOperationalModels(p);

        if(p.layout == DeviceUiLayout.VB400) {
            // Gestures are only supported on VB400
            gestureModel = new GestureModel(p, definitions);
        } else {
            // Non-VB400 layouts still get a GestureModel object, so getEvents and the animation
            // library can call it without a null check.
            gestureModel = new GestureModel();
        }

        // May be null for older schemas, and that null is passed straight into every
        // getUiDefinedEvents call below.
        externalEvents = getExternalEvents(p);
        events = getEvents(gestureModel, operationalModels, externalEvents);

        // Exactly one of ledAnimations and animations is set, and the other is null. Both are
        // filled by the same library call; the schema version only picks the field name.
        if(p.schemaVersion.isPreGeneralAnimations()) {
            ledAnimations = animations.getAnimations(gestureModel, operationalModels);
            this.animations = null;
        } else {
            this.animations = animations.getAnimations(gestureModel, operationalModels);
            ledAnimations = null; // legacy support
        }

        // Runs last, since it needs the finished operationalModels list.
        this.toneSequences = getToneSequences(toneSequences, operationalModels);
    }

    /**
     * Returns null when the device reports no schemas, or when no converted version wins against
     * the running best. Otherwise it wraps the best version with a hash.
     */
    public static DeviceUiSchemaInfo getOptimalSchemaVersion(List<DeviceUiSchemaVersionAdto> deviceSupportedSchemas) {
        if(deviceSupportedSchemas == null || deviceSupportedSchemas.size() == 0) {
            // This indicated a pre-UiSchema version
            return null;
        }

        final List<DeviceUiSchemaVersion> supportedSchemas = DeviceUiSchemaVersion.convertList(deviceSupportedSchemas);

        DeviceUiSchemaVersion optimalSchemaVersion = null;
        for(DeviceUiSchemaVersion v : supportedSchemas) {
            // The running best starts as null, so the first candidate is compared against null and
            // isBetterThan decides whether it is accepted.
            if(DeviceUiSchemaVersion.isBetterThan(v, optimalSchemaVersion)) {
                optimalSchemaVersion = v;
            }
        }

        if(optimalSchemaVersion == null)
            return null;

        DeviceUiSchemaInfo uiSchemaInfo = new DeviceUiSchemaInfo();
        uiSchemaInfo.schema = optimalSchemaVersion;
        // Concatenates versionName, the string form of capabilities and UI_MODEL_VERSION, then
        // takes String.hashCode. Changing UI_MODEL_VERSION therefore changes the hash for every
        // schema, even when the version name and capabilities stay the same.
        uiSchemaInfo.compatibilityHash = (uiSchemaInfo.schema.versionName + uiSchemaInfo.schema.capabilities + UI_MODEL_VERSION).hashCode();

        return uiSchemaInfo;
    }

    /**
     * Returns true if any gesture is TOGGLE_WIRELESS, START_WIRELESS or STOP_WIRELESS; a profile
     * with no gestures gives false.
     */
    private static boolean manualNetworkingEnabled(Profile p) {
        // Parse gestures in order to determine which operational models to include
        // - This allows us to limit configuration and user-options based on the current profile
        boolean manualNetworking = false;
        for (Gesture gesture : p.gestures) {
            switch (gesture.action) {
                case TOGGLE_WIRELESS:
                case START_WIRELESS:
                case STOP_WIRELESS:
                    manualNetworking = true;
                    // This break leaves only the switch, so the loop keeps scanning; the result is
                    // already fixed at true.
                    break;
            }
        }

        return manualNetworking;
    }

    /**
     * Returns true if any gesture pairs a peripheral or bypasses the peripheral warning. Like the
     * networking check, it scans every gesture.
     */
    private static boolean wirelessDevicesEnabled(Profile p) {
        // Parse gestures in order to determine which operational models to include
        // - This allows us to limit configuration and user-options based on the current profile
        boolean wirelessDevicesEnabled = false;
        for (Gesture gesture : p.gestures) {
            switch (gesture.action) {
                case PAIR_PERIPHERAL:
                case BYPASS_PERIPHERAL_WARNING:
                    wirelessDevicesEnabled = true;
                    break;
            }
        }

        return wirelessDevicesEnabled;
    }

    private static boolean bookmarkingEnabled(Profile p) {
        // Parse gestures in order to determine which operational models to include
        // - This allows us to limit configuration and user-options based on the current profile
        boolean bookmarkingEnabled = false;
        for (Gesture g : p.gestures) {
            // Here the break exits the loop itself, so the scan stops at the first BOOKMARK
            // gesture.
            if(g.action == GestureIntent.BOOKMARK) {
                bookmarkingEnabled = true;
                break;
            }
        }

        return bookmarkingEnabled;
    }

    /**
     * Returns true if any gesture has the BATTERY_STATUS action.
     */
    private static boolean batteryStatusEnabled(Profile p) {
        // Parse gestures in order to determine which operational models to include
        // - This allows us to limit configuration and user-options based on the current profile
        boolean batteryStatusEnabled = false;
        for (Gesture gesture : p.gestures) {
            switch (gesture.action) {
                case BATTERY_STATUS:
                    batteryStatusEnabled = true;
                    break;
            }
        }

        return batteryStatusEnabled;
    }

    /**
     * Adds models in a fixed order, with optional ones gated by gesture scans or profile settings.
     * The order of this list is the order used later when merging events and tone sequences.
     */
    private static List<OperationalModel> getVb400OperationalModel(OperationalModelLibrary library, Profile p) {
        List<OperationalModel> operationalModels = new ArrayList<>();

        // Parse gestures in order to determine which operational models to include
        // - This allows us to limit configuration and user-options based on the current profile
        boolean manualNetworkingEnabled = manualNetworkingEnabled(p);
        boolean wirelessDevicesEnabled = wirelessDevicesEnabled(p);
        boolean batteryStatusEnabled = batteryStatusEnabled(p);
        boolean bookmarkingEnabled = bookmarkingEnabled(p);

        // Operational models in order; some are only included when enabled in the profile
        operationalModels.add(library.getConfiguredModel(INITIAL_SETUP));
        operationalModels.add(library.getConfiguredModel(FAST_START_ACTIONS));
        if(p.hushMode.enabled) {operationalModels.add(library.getConfiguredModel(HUSH_MODE));}
        operationalModels.add(library.getConfiguredModel(RECORDING_FAST_START));
        if(p.manualPreRecordEnabled()) {operationalModels.add(library.getConfiguredModel(PRERECORDING_FAST_START));}
        // Both gates must hold. Example: wifi enabled with no wireless gesture gives
        // NETWORK_STATUS below, but neither NETWORK_FAST_START nor WIRELESS_CONTROL.
        if(manualNetworkingEnabled && p.wifi.enabled) {operationalModels.add(library.getConfiguredModel(NETWORK_FAST_START));}
        if(bookmarkingEnabled) {operationalModels.add(library.getConfiguredModel(BOOKMARKING_FAST_START));}
        if(p.audioMuteSupported()) {operationalModels.add(library.getConfiguredModel(AUDIO_MUTE_TRACKING));}
        operationalModels.add(library.getConfiguredModel(RECORDING));
        operationalModels.add(library.getConfiguredModel(CHARGING));
        if(p.standbyBlinkEnabled) {operationalModels.add(library.getConfiguredModel(STANDBY_NOTIFICATION));}
        // One gesture flag adds two models, BATTERY_STATUS and BATTERY_STATUS_TRACKER, in that
        // order.
        if(batteryStatusEnabled) {operationalModels.add(library.getConfiguredModel(BATTERY_STATUS));
            operationalModels.add(library.getConfiguredModel(BATTERY_STATUS_TRACKER));}
        operationalModels.add(library.getConfiguredModel(DOCKED_STATUS));
        operationalModels.add(library.getConfiguredModel(TRIP_STATUS));
        if(p.usbPeripherals.enabled) {operationalModels.add(library.getConfiguredModel(USB_PERIPHERAL_STATUS));}
        if(manualNetworkingEnabled && p.wifi.enabled) {operationalModels.add(library.getConfiguredModel(WIRELESS_CONTROL));}
        if(p.wifi.enabled) {operationalModels.add(library.getConfiguredModel(NETWORK_STATUS));}
        if(p.proximitySecurityEnabled()) {operationalModels.add(library.getConfiguredModel(PROXIMITY_SECURITY));}
        if(wirelessDevicesEnabled) {operationalModels.add(library.getConfiguredModel(DEVICE_DISCOVERY));}
        if(p.ble.parEnabled) {operationalModels.add(library.getConfiguredModel(PEER_ASSIST));}
        if(p.ble.holsterAwareEnabled) {operationalModels.add(library.getConfiguredModel(HOLSTER_AWARE));}
        if(bookmarkingEnabled) {operationalModels.add(library.getConfiguredModel(BOOKMARKING));}
        if(p.mediaLowAlarmSettings.enabled) {operationalModels.add(library.getConfiguredModel(MEDIA_LOW_ALARM));}
        // One BATTERY_LOW_ALARM model covers both the low and the critical alarm settings; either
        // one being enabled includes it.
        if(p.batteryLowAlarmSettings.enabled || p.batteryCriticalAlarmSettings.enabled) {operationalModels.add(library.getConfiguredModel(BATTERY_LOW_ALARM));}
        if(p.recordAlarmSettings.enabled) {operationalModels.add(library.getConfiguredModel(RECORDING_ALARM));}
        if(p.prerecordAlarmSettings.enabled) {operationalModels.add(library.getConfiguredModel(PRERECORDING_ALARM));}
        if(p.muteAlarmSettings.enabled) {operationalModels.add(library.getConfiguredModel(AUDIO_MUTE_ALARM));}
        operationalModels.add(library.getConfiguredModel(POWER_STATE));
        operationalModels.add(library.getConfiguredModel(SERVICE_STATUS));
        operationalModels.add(library.getConfiguredModel(FAST_START_STATUS));
        if(p.safetyModeEnabled()) {operationalModels.add(library.getConfiguredModel(SAFETY_MODE_STATE));}
        operationalModels.add(library.getConfiguredModel(TIMED_ALARM));

        // Drops any null that getConfiguredModel returned, so later loops over the models never
        // see null entries.
        operationalModels.removeIf(Objects::isNull);
        return operationalModels;
    }

    private static List<OperationalModel> getOperationalModels(Profile p) {
        List<OperationalModel> operationalModels;

        // Only VB400 produces models. VB300 fails with a RuntimeException, and any other layout
        // gets an empty list, which means no model events and no tone sequences.
        switch (p.layout) {
            // Each operational model is able to return its own events
            case VB400:
                operationalModels = getVb400OperationalModel(new OperationalModelLibrary(p), p);
                break;
            case VB300:
                // No longer supported in PSS4
                throw new RuntimeException("The PSS4 VB300 UI layout has been deprecated");
            default:
                operationalModels = new ArrayList<>();
                break;
        }

        return operationalModels;
    }

    /**
     * Starts from the gesture model's events, then appends each operational model's events in
     * model order. An event already present by equals is skipped, so each event is kept at the
     * position where it first appeared. The returned list is the one the gesture model gave back,
     * so that list must accept add.
     */
    private static List<UiDefinedEvent> getEvents(GestureModel gestureModel, List<OperationalModel> opModels, List<ExternalEvent> externalEvents) {
        List<UiDefinedEvent> events = gestureModel.getUiDefinedEvents(externalEvents);
        // Add events for all UI-Defined components
        for (OperationalModel model : opModels) {
            List<UiDefinedEvent> newEvents = model.getUiDefinedEvents(externalEvents);
            // Don't allow duplicate events
            for (UiDefinedEvent e : newEvents) {
                // contains relies on UiDefinedEvent.equals to detect duplicates.
                if (!events.contains(e)) {
                    events.add(e);
                }
            }
        }

        return events;
    }

    /**
     * Returns null for schemas without external-event support. Otherwise VBUS_PRESENT is always
     * added first, then peer-assist and holster events, each only when its BLE feature is enabled.
     */
    private static List<ExternalEvent> getExternalEvents(Profile p) {
        if(p.schemaVersion.isPreExternalEventsSupport()) {
            return null; // Older DeviceUi schemas do not support external events
        }

        List<ExternalEvent> externalEvents = new ArrayList<>();
        externalEvents.add(new ExternalEvent(CustomSystemEvent.VBUS_PRESENT));

        if(p.ble.parEnabled) {
            externalEvents.add(new ExternalEvent(CustomSystemEvent.PEER_ASSIST_RECORDING));
        }

        if(p.ble.holsterAwareEnabled) {
            externalEvents.add(new ExternalEvent(CustomSystemEvent.HOLSTER_AWARE_UNHOLSTERED));
        }

        return externalEvents;
    }

    /**
     * Collects the tone sequences each operational model uses, walking the models in list order. A
     * sequence already present by equals is dropped, so shared tones appear once, at their first
     * position.
     */
    private static List<ToneSequence> getToneSequences(ToneSequenceLibrary library, List<OperationalModel> operationalModels) {
        List<ToneSequence> tones = new ArrayList<>();
        for (OperationalModel model : operationalModels) {
            List<ToneSequence> newTones = model.getUsedToneSequences(library);
            //Don't allow duplicate tones
            for (ToneSequence t : newTones) {
                if (!tones.contains(t)) {
                    tones.add(t);
                }
            }
        }

        return tones;
    }
}
