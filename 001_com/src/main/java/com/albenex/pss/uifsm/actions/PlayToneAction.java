/*
 * Builds a play_tone Action that stores the tone as its enum constant name, with an optional mode
 * and preemptive flag.
 */
package com.albenex.pss.uifsm.actions;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.ToneSequenceLibrary.ToneName;
import com.albenex.pss.uifsm.definitions.OperationMode;

public class PlayToneAction extends Action {
	public String tone;
	public OperationMode mode;
	public Boolean preemptive;

	/**
	 * An omitted mode and an omitted preemptive flag both stay null instead of taking a default
	 * value.
	 */
	public PlayToneAction(ToneName tone) {
		this(tone, null, null);
	}

	public PlayToneAction(ToneName tone, OperationMode mode) {
		this(tone, mode, null);
	}
	
	public PlayToneAction(ToneName tone, OperationMode mode, Boolean preemptive) {
		super("play_tone");

		this.tone = tone.name();
		this.mode = mode;
		this.preemptive = preemptive;
	}
}
