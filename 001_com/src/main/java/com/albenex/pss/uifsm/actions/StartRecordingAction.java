/*
 * Builds a start_recording Action that holds the gesture source and the start reason as enum
 * constant names; a null for either throws NullPointerException.
 */
package com.albenex.pss.uifsm.actions;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.definitions.GestureSource;
import com.albenex.pss.uifsm.definitions.StartReason;

public class StartRecordingAction extends Action {
	public String gestureSource;
	public String startReason;
	
	public StartRecordingAction(GestureSource gestureSource, StartReason reason) {
		super("start_recording");
	
		this.gestureSource = gestureSource.name();
		startReason = reason.name();
	}
}
