/*
 * Builds a set_audio_input_mute Action with the request source's enum name and the muted flag
 * encoded as the string ON or OFF.
 */
package com.albenex.pss.uifsm.actions;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.definitions.RequestSource;

public class SetAudioInputMuted  extends Action {
	public String requestSource;
	public String muted;
	
	public SetAudioInputMuted(RequestSource source, boolean muted) {
		super("set_audio_input_mute");
		
		this.requestSource = source.name();
		this.muted = muted ? "ON" : "OFF";
	}
}
