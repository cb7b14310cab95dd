/*
 * Builds a set_safety_mode Action with the request source's enum name and the enabled flag encoded
 * as ON or OFF.
 */
package com.albenex.pss.uifsm.actions;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.definitions.RequestSource;

public class SetSafetyModeAction extends Action {
	public String requestSource;
	public String safety;
	
	public SetSafetyModeAction(RequestSource source, boolean enabled) {
		super("set_safety_mode");
		
		requestSource = source.name();
		safety = enabled ? "ON" : "OFF";
	}
}
