/*
 * Builds a post_event Action that carries an event name, given either directly or as an enum
 * constant's name.
 */
package com.albenex.pss.uifsm.actions;

import com.albenex.pss.uifsm.Action;

public class PostEventAction extends Action {
	public String event;

	public PostEventAction(Enum<?> event) {
		this(event.name());
	}

	public PostEventAction(String event) {
		super("post_event");

		this.event = event;
	}
}
