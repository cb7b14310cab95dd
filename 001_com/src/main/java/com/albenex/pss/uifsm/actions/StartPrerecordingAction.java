/*
 * Builds a start_prerecording Action that holds the gesture source and the start reason as enum
 * constant names; a null for either throws NullPointerException during construction.
 */
package com.albenex.pss.uifsm.actions;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.definitions.GestureSource;
import com.albenex.pss.uifsm.definitions.StartReason;

public class StartPrerecordingAction extends Action {

	public String gestureSource;
	public String startReason;
	
	public StartPrerecordingAction(GestureSource gestureSource, StartReason startReason) {
		super("start_prerecording");

		this.gestureSource = gestureSource.name();
		this.startReason = startReason.name();
	}

}
