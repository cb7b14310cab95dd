/*
 * Builds an animate_vibrator Action that stores the animation as its enum constant name, along
 * with a repeat count and an optional mode. Each shorter constructor chains into the
 * three-argument one.
 */
package com.albenex.pss.uifsm.actions;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.AnimationLibrary.AnimationName;
import com.albenex.pss.uifsm.definitions.OperationMode;

public class AnimateVibratorAction extends Action {
	public String animation;
	public Integer repeats;
	public OperationMode mode;

	/**
	 * An omitted repeat count defaults to 1, and an omitted mode stays null.
	 */
	public AnimateVibratorAction(AnimationName animation) {
		this(animation, 1, null);
	}

	public AnimateVibratorAction(AnimationName animation, Integer repeats) {
		this(animation, repeats, null);
	}
	
	public AnimateVibratorAction(AnimationName animation, OperationMode mode) {
		this(animation, 1, mode);
	}
	
	public AnimateVibratorAction(AnimationName animation, Integer repeats, OperationMode mode) {
		super("animate_vibrator");

		this.animation = animation.name();
		this.mode = mode;
		this.repeats = repeats;
	}
}
