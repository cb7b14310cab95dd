package com.albenex.pss.uifsm.actions;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.AnimationLibrary.AnimationName;
import com.albenex.pss.uifsm.Profile;
import com.albenex.pss.uifsm.definitions.OperationMode;

/**
 * Action that clears the vibrator animation; the mode is null unless one is given.
 */
public class ClearVibratorAnimationAction extends Action {
	public OperationMode mode = null;

	public ClearVibratorAnimationAction() {
		this(null);
	}
	
	public ClearVibratorAnimationAction(OperationMode mode) {
		super("clear_vibrator_animation");

		this.mode = mode;
	}

	/*
	 * Creates and returns a new ClearVibratorAnimationAction action in case the system supports it,
	 * or a new AnimateVibratorAction OFF in case the system it not. It uses the action parameter
	 * argument mode.
	 * 
	 * Static method parameters: OperationMode mode, Profile profile
	 */
	public static Action getAction(OperationMode mode, Profile profile) {
		
		// Older schemas lack this action, so an OFF vibrator animation with one repeat is used
		// instead.
		if(profile.schemaVersion.isPreClearAnimationAction())
			return new AnimateVibratorAction(AnimationName.OFF, mode);
	
		else
			return new ClearVibratorAnimationAction(mode);
	}
	
	/*
	 * Creates and returns a new ClearVibratorAnimationAction action in case the system supports it,
	 * or a new AnimateVibratorAction OFF in case the system it not. It uses no parameter argument.
	 * 
	 * Static method parameters: Profile profile
	 */
	public static Action getAction(Profile profile) {
		// Passes a null mode, so the action carries no mode on either schema.
		return getAction(null, profile);
	}
}
