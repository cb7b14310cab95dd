/*
 * Builds an animate_led Action that stores the LED and the animation as enum constant names. Each
 * shorter constructor chains into the four-argument one, which fills in the omitted mode or
 * priority.
 */
package com.albenex.pss.uifsm.actions;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.AnimationLibrary.AnimationName;
import com.albenex.pss.uifsm.definitions.OperationMode;

public class AnimateLedAction extends Action {
	public String led;
	public String animation;
	public OperationMode mode = null;
	public Integer priority = null;

	public AnimateLedAction(Enum<?> led, AnimationName animation) {
		this(led, animation, null, null);
	}

	public AnimateLedAction(Enum<?> led, AnimationName animation, OperationMode mode) {
		this(led, animation, mode, null);
	}

	/**
	 * Unlike the other shorter overloads, this one sets mode to NORMAL instead of leaving it null.
	 */
	public AnimateLedAction(Enum<?> led, AnimationName animation, Integer priority) {
		this(led, animation, OperationMode.NORMAL, priority);
	}

	public AnimateLedAction(Enum<?> led, AnimationName animation, OperationMode mode, Integer priority) {
		super("animate_led");

		this.led = led.name();
		this.animation = animation.name();
		this.mode = mode;
		this.priority = priority;
	}
}
