package com.albenex.pss.uifsm.operationalmodels;

import com.albenex.pss.uifsm.OperationalModel;
import com.albenex.pss.uifsm.Profile;
import com.albenex.pss.uifsm.State;
import com.albenex.pss.uifsm.ToneSequenceLibrary;
import com.albenex.pss.uifsm.actions.ClearLedAnimationAction;
import com.albenex.pss.uifsm.actions.ClearVibratorAnimationAction;
import com.albenex.pss.uifsm.actions.PlayToneAction;
import com.albenex.pss.uifsm.actions.SetActiveModeAction;
import com.albenex.pss.uifsm.actions.SetLedBrightnessAction;
import com.albenex.pss.uifsm.actions.UnmuteLedAction;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.uifsm.definitions.GenericLed;
import com.albenex.pss.uifsm.definitions.OperationMode;

/**
 * Initial User Interface setup.
 * Sets the initial state of the UI for NORMAL/OUTPUT_DISABLED mode and aligns the ACTIVE state to the settings in the user profile.
 * <p/>
 * =======
 * SETUP: - Initial state for this operational model
 * Entry:
 * * SetLedBrightnessAction (ALL_INTERNAL [NORMAL]) - Set default LED brightness.
 * * ClearLedAnimationAction (ALL_INTERNAL [NORMAL]) - Explicitly clear all internal LED animations
 * * UnmuteLedAction (ALL_INTERNAL [NORMAL]) - Unmute all LEDs.
 * * PlayToneAction (SILENCE [NORMAL]) (optional) - Play 'silence' to reset any existing TONE sequences that may be playing.
 * * ClearVibratorAnimationAction ([NORMAL]) (optional) - Explicitly clear all VIBRATOR animations
 * <p/>
 * Only when the schema supports hush mode:
 * * SetLedBrightnessAction (ALL_INTERNAL [OUTPUT_DISABLED]) - Set default LED brightness.
 * * ClearLedAnimationAction (ALL_INTERNAL [OUTPUT_DISABLED]) - Explicitly clear all internal LED animations
 * * UnmuteLedAction (ALL_INTERNAL [OUTPUT_DISABLED]) - Unmute all LEDs.
 * * PlayToneAction (SILENCE [OUTPUT_DISABLED]) (optional) - Play 'silence' to reset any existing TONE sequences that may be playing.
 * * ClearVibratorAnimationAction ([OUTPUT_DISABLED]) (optional) - Explicitly clear all VIBRATOR animations
 * <p/>
 * * SetActiveModeAction (LEDS) - Align the 'ACTIVE' mode with the configured settings in the user profile.
 * * SetActiveModeAction (AUDIO) (optional) - ...
 * * SetActiveModeAction (VIBRATOR) (optional) - ...
 * =======
 */
public class InitialSetupModel extends OperationalModel {

    /**
     * Builds one SETUP state whose entry actions run in order: normal-mode reset, hush-mode reset,
     * then active-mode alignment.
     */
    public InitialSetupModel(Profile profile) {
        super("Initial Setup");

        State setup = new State("SETUP", true);

        setupNormalModeActions(setup, profile);
        setupHushModeActions(setup, profile);
        // Runs last so the active mode is chosen only after both the NORMAL and OUTPUT_DISABLED
        // channels have been reset.
        setupOutputInitialState(setup, profile);

        states.add(setup);
    }

    private static void setupNormalModeActions(State setup, Profile profile) {
        // NORMAL mode
        setup.addEntryAction(new SetLedBrightnessAction(GenericLed.ALL_INTERNAL, profile.normalMode.leds.brightness));
        setup.addEntryAction(ClearLedAnimationAction.getAction(GenericLed.ALL_INTERNAL, profile));
        setup.addEntryAction(new UnmuteLedAction(GenericLed.ALL_INTERNAL));

        if (profile.audioOutputAvailable()) {
            setup.addEntryAction(new PlayToneAction(ToneSequenceLibrary.ToneName.SILENCE));
        }
        if (profile.hapticFeedbackAvailable()) {
            setup.addEntryAction(ClearVibratorAnimationAction.getAction(profile));
        }
    }

    private static void setupHushModeActions(State setup, Profile profile) {
        // Pre-hush schemas have no OUTPUT_DISABLED settings, so only the normal-mode reset runs.
        if (profile.schemaVersion.isPreHushModeSupport()) {
            return;
        }

        // HUSH mode
        setup.addEntryAction(new SetLedBrightnessAction(GenericLed.ALL_INTERNAL, profile.hushMode.leds.brightness, OperationMode.OUTPUT_DISABLED));
        setup.addEntryAction(ClearLedAnimationAction.getAction(GenericLed.ALL_INTERNAL, OperationMode.OUTPUT_DISABLED, profile));
        setup.addEntryAction(new UnmuteLedAction(GenericLed.ALL_INTERNAL, OperationMode.OUTPUT_DISABLED));

        if (profile.audioOutputAvailable()) {
            setup.addEntryAction(new PlayToneAction(ToneSequenceLibrary.ToneName.SILENCE, OperationMode.OUTPUT_DISABLED));
        }
        if (profile.hapticFeedbackAvailable()) {
            setup.addEntryAction(ClearVibratorAnimationAction.getAction(OperationMode.OUTPUT_DISABLED, profile));
        }
    }

    private static void setupOutputInitialState(State setup, Profile profile) {
        // For pre-hush schemas no active mode is set at all.
        if (profile.schemaVersion.isPreHushModeSupport()) {
            return;
        }

        if (profile.layout == DeviceUiLayout.XX00) {
            OperationMode mode = Boolean.TRUE.equals(profile.normalMode.xCamera.ledsEnabled) ? OperationMode.NORMAL : OperationMode.OUTPUT_DISABLED;
            setup.addEntryAction(SetActiveModeAction.set_leds_mode(mode));
        } else {
            OperationMode mode = Boolean.TRUE.equals(profile.normalMode.leds.enabled) ? OperationMode.NORMAL : OperationMode.OUTPUT_DISABLED;
            setup.addEntryAction(SetActiveModeAction.set_leds_mode(mode));

            // Uses supportsAudio/supportsHapticFeedback here, while the resets above use
            // audioOutputAvailable/hapticFeedbackAvailable, so the two sets of conditions can
            // differ.
            if (profile.supportsAudio()) {
                mode = Boolean.TRUE.equals(profile.normalMode.audio.enabled) ? OperationMode.NORMAL : OperationMode.OUTPUT_DISABLED;
                setup.addEntryAction(SetActiveModeAction.set_audio_mode(mode));
            }

            if (profile.supportsHapticFeedback()) {
                mode = Boolean.TRUE.equals(profile.normalMode.hapticFeedback.enabled) ? OperationMode.NORMAL : OperationMode.OUTPUT_DISABLED;
                setup.addEntryAction(SetActiveModeAction.set_vibrator_mode(mode));
            }
        }
    }
}
