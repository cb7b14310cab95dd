/*
 * Builds a mute_led Action that stores the LED as its enum constant name; the one-argument
 * constructor leaves mode null.
 */
package com.albenex.pss.uifsm.actions;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.definitions.OperationMode;

public class MuteLedAction extends Action {
	public String led;
	public OperationMode mode;

	public MuteLedAction(Enum<?> led) {
		this(led, null);
	}

	public MuteLedAction(Enum<?> led, OperationMode mode) {
		super("mute_led");

		this.led = led.name();
		this.mode = mode;
	}
}
