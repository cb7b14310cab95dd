/*
 * Builds a set_led_brightness Action that stores the LED's enum constant name, passes the
 * brightness through unchanged as level, and keeps an optional mode.
 */
package com.albenex.pss.uifsm.actions;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.definitions.OperationMode;

public class SetLedBrightnessAction extends Action {
	public String led; 
	public Integer level;
	public OperationMode mode;

	/**
	 * Mode stays null here.
	 */
	public SetLedBrightnessAction(Enum<?> led, Integer brightness) {
		this(led, brightness, null);
	}

	public SetLedBrightnessAction(Enum<?> led, Integer brightness, OperationMode mode) {
		super("set_led_brightness");

		this.led = led.name();
		this.level = brightness;
		this.mode = mode;
	}
}
