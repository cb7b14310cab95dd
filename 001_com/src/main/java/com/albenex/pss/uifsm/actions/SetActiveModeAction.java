/*
 * Builds Actions that set the active mode for LEDs, tones or the vibrator. The constructor is
 * private, so instances come only from the three static factories, and each factory fixes the
 * function name.
 */
package com.albenex.pss.uifsm.actions;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.definitions.OperationMode;

public class SetActiveModeAction extends Action {

	public enum ModeType { LED, VIBRATOR, AUDIO }

	public OperationMode mode;

	private SetActiveModeAction(String functionName, OperationMode mode) {
		super(functionName);
		this.mode = mode; 
	}

	public static SetActiveModeAction set_leds_mode(OperationMode mode) {
		return new SetActiveModeAction("set_active_leds_mode", mode);
	}

	/**
	 * The audio factory uses the function name set_active_tone_mode.
	 */
	public static SetActiveModeAction set_audio_mode(OperationMode mode) {
		return new SetActiveModeAction("set_active_tone_mode", mode);
	}

	public static SetActiveModeAction set_vibrator_mode(OperationMode mode) {
		return new SetActiveModeAction("set_active_vibrator_mode", mode);
	}
}
