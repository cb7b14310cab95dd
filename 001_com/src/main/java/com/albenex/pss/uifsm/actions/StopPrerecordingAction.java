/*
 * Builds a stop_prerecording Action that holds the gesture source and the stop reason as enum
 * constant names; a null for either throws NullPointerException during construction.
 */
package com.albenex.pss.uifsm.actions;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.definitions.GestureSource;
import com.albenex.pss.uifsm.definitions.StopReason;

public class StopPrerecordingAction extends Action {

	public String gestureSource;
	public String stopReason;
	
	public StopPrerecordingAction(GestureSource gestureSource, StopReason stopReason) {
		super("stop_prerecording");

		this.gestureSource = gestureSource.name();
		this.stopReason = stopReason.name();
	}

}
