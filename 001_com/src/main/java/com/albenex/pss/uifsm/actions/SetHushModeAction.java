/*
 * Builds a set_hush_mode Action with the request source's enum name, the enabled flag as ON or
 * OFF, and an optional trigger event name.
 */
package com.albenex.pss.uifsm.actions;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.definitions.RequestSource;
import com.albenex.pss.uifsm.definitions.SystemEvent;

public class SetHushModeAction extends Action {
	public String requestSource;
	public String hush;
	public String trigger;

	public SetHushModeAction(RequestSource source, boolean enabled) {
		this(source, enabled, null);
	}
	
	public SetHushModeAction(RequestSource source, boolean enabled, SystemEvent e) {
		super("set_hush_mode");
	
		requestSource = source.name();
		hush = enabled ? "ON" : "OFF";
		// A null event leaves trigger null instead of throwing.
		trigger = e == null ? null : e.name();
	}
}
