/*
 * Builds a send_event Action that holds a gesture action event's enum constant name, which
 * eventName returns unchanged.
 */
package com.albenex.pss.uifsm.actions;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.events.GestureActionEvent;

public class SendEventAction extends Action {
	public String event;

	public SendEventAction(GestureActionEvent event) {
		super("send_event");

		this.event = event.name();
	}

	public String eventName() {
		return this.event;
	}
}
