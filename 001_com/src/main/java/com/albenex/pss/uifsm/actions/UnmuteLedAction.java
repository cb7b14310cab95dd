/*
 * Builds an unmute_led Action that stores the LED as its enum constant name; the one-argument
 * constructor leaves mode null.
 */
package com.albenex.pss.uifsm.actions;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.definitions.OperationMode;

public class UnmuteLedAction extends Action {
	public String led;
	public OperationMode mode;

	public UnmuteLedAction(Enum<?> led) {
		this(led, null);
	}
	
	public UnmuteLedAction(Enum<?> led, OperationMode mode) {
		super("unmute_led");

		this.led = led.name();
		this.mode = mode;
	}
}
