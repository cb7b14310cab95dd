/*
 * Builds a set_fast_start_status Action that stores both the switch state and the triggering event
 * as enum constant names; neither may be null.
 */
package com.albenex.pss.uifsm.actions;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.definitions.SwitchState;

public class SetFastStartStatusAction extends Action {
	public String state;
	public String event;

	public SetFastStartStatusAction(SwitchState state, Enum<?> event) {
		super("set_fast_start_status");

		this.state = state.name();
		this.event = event.name();
	}
}
