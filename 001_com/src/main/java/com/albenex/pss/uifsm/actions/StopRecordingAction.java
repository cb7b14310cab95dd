/*
 * Builds a stop_recording Action that holds the gesture source and the stop reason as enum
 * constant names; a null for either throws NullPointerException.
 */
package com.albenex.pss.uifsm.actions;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.definitions.GestureSource;
import com.albenex.pss.uifsm.definitions.StopReason;

public class StopRecordingAction extends Action {
	public String gestureSource;
	public String stopReason;
	
	public StopRecordingAction(GestureSource gestureSource, StopReason stopReason) {
		super("stop_recording");
	
		this.gestureSource = gestureSource.name();
		this.stopReason = stopReason.name();
	}
}
