/*
 * Wraps a list of WebVTT cues; the constructor keeps the list as passed, without copying it.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.util.vtt.WebVttCue;

import java.util.List;

public class CaptionsAdto {

	public CaptionsAdto(List<WebVttCue> captions) {
		this.captions = captions;
	}
	
	public List<WebVttCue> captions;

}
