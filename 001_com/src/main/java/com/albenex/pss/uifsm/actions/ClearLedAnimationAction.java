package com.albenex.pss.uifsm.actions;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.AnimationLibrary.AnimationName;
import com.albenex.pss.uifsm.Profile;
import com.albenex.pss.uifsm.definitions.OperationMode;

/**
 * Action that clears an LED animation; the LED may come as an enum or as a string name.
 */
public class ClearLedAnimationAction extends Action {

	public String led;
	public OperationMode mode = null;
	public Integer priority = null;

	public ClearLedAnimationAction(Enum<?> led) {
		this(led.name(), null, null);
	}

	public ClearLedAnimationAction(Enum<?> led, OperationMode mode) {
		this(led.name(), mode, null);
	}
	
	public ClearLedAnimationAction(Enum<?> led, OperationMode mode, Integer priority) {
		this(led.name(), mode, priority);
	}

	/**
	 * Giving a priority without a mode sets the mode to NORMAL, as in AnimateLedAction.
	 */
	public ClearLedAnimationAction(Enum<?> led, Integer priority) {
		this(led.name(), OperationMode.NORMAL, priority);
	}
	
	/**
	 * All other constructors end up here; the LED string is stored unchecked.
	 */
	public ClearLedAnimationAction(String led, OperationMode mode, Integer priority) {
		super("clear_led_animation");

		this.led = led;
		this.mode = mode;
		this.priority = priority;
	}

	/*
	 * Creates and returns a new ClearLedAnimationAction action in case the system supports it, or a
	 * new AnimateLedAction OFF in case the system it not. It uses the LED parameter argument led.
	 * 
	 * Static method parameters: Enum<?> led, Profile profile
	 */
	public static Action getAction(Enum<?> led, Profile profile) {
		
		// Older schemas lack this action, so the LED is switched off with an OFF animation
		// instead.
		if(profile.schemaVersion.isPreClearAnimationAction())
			return new AnimateLedAction(led, AnimationName.OFF);
		
		else
			return new ClearLedAnimationAction(led);
	}

	/*
	 * Creates and returns a new ClearLedAnimationAction action in case the system supports it, or a
	 * new AnimateLedAction OFF in case the system it not. It uses the LED parameter argument led
	 * and the action parameter argument priority.
	 * 
	 * Static method parameters: Enum<?> led, Integer priority, Profile profile
	 */
	public static Action getAction(Enum<?> led, Integer priority, Profile profile) {

		// In both branches a priority without a mode gets the mode NORMAL.
		if(profile.schemaVersion.isPreClearAnimationAction())
			return new AnimateLedAction(led, AnimationName.OFF, priority);

		else
			return new ClearLedAnimationAction(led, priority);
	}

	/*
	 * Creates and returns a new ClearLedAnimationAction action in case the system supports it, or a
	 * new AnimateLedAction OFF in case the system it not. It uses the LED parameter argument led
	 * and the action parameter argument mode.
	 * 
	 * Static method parameters: Enum<?> led, OperationMode mode, Profile profile
	 */
	public static Action getAction(Enum<?> led, OperationMode mode, Profile profile) {

		// On older schemas the OFF fallback keeps the same mode and a null priority.
		if(profile.schemaVersion.isPreClearAnimationAction())
			return new AnimateLedAction(led, AnimationName.OFF, mode);

		else
			return new ClearLedAnimationAction(led, mode);
	}

	/*
	 * Creates and returns a new ClearLedAnimationAction action in case the system supports it, or a
	 * new AnimateLedAction OFF in case the system it not. It uses the LED parameter argument led
	 * and the action parameter argument mode and priority.
	 * 
	 * Static method parameters: Enum<?> led, OperationMode mode, Integer priority, Profile profile
	 */
	public static Action getAction(Enum<?> led, OperationMode mode, Integer priority, Profile profile) {

		
		// Both branches carry the same mode and priority, so callers get the same result on either
		// schema.
		if(profile.schemaVersion.isPreClearAnimationAction())
			return new AnimateLedAction(led, AnimationName.OFF, mode, priority);

		else
			return new ClearLedAnimationAction(led, mode, priority);
	}
}
