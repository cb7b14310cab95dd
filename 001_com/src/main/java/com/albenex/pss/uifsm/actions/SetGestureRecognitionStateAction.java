/*
 * Builds a set_gesture_recognition_state Action that carries a single primitive idle flag.
 */
package com.albenex.pss.uifsm.actions;

import com.albenex.pss.uifsm.Action;

public class SetGestureRecognitionStateAction extends Action {
	public boolean idle;

	public SetGestureRecognitionStateAction(boolean idle) {
		super("set_gesture_recognition_state");
		
		this.idle = idle;
	}
}
