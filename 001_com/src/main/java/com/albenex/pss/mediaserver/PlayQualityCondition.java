/*
 * Expresses when a rule applies: each non-null field is a constraint and each null field matches
 * anything, and matches tests all six against one request.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.model.Codec;

import java.util.regex.Pattern;

public record PlayQualityCondition(
	Codec codec,
	PlayQuality quality,
	Pattern agent,
	Integer pixelsPerFrame,
	FramePackingMode framePacking,
	Boolean shortGop
) {	
	public boolean matches(Codec c, PlayQuality pq, String agentString, Integer ppf, FramePackingMode fp, boolean sg) {
		// Codec and quality also pass when the request value is null, but a set framePacking fails
		// on a null request value and a set agent fails on a null agentString. agent uses find, so
		// the pattern may match anywhere in the string. pixelsPerFrame is strictly greater: a
		// 464000 condition (800*580) matches 480000 but not 464000.
		return (c == null || codec == null || c == codec)
		&& (pq == null || quality == null || pq == quality)
		&& (agent == null || (agentString != null &&  agent.matcher(agentString).find()) )
		&& (ppf == null || pixelsPerFrame == null || ppf > pixelsPerFrame)
		&& (framePacking == null || fp == framePacking)
		&& (shortGop == null || sg == shortGop);
	}

	public static class Builder {
		private Codec codec;
		private PlayQuality quality;
		private Pattern agent;
		private Integer pixelsPerFrame;
		private FramePackingMode framePacking;
		private Boolean shortGop;
		
		public Builder() {}
		
		public PlayQualityCondition build() {
			return new PlayQualityCondition(codec, quality, agent, pixelsPerFrame, framePacking, shortGop);
		}

		public void setCodec(Codec codec) {
			this.codec = codec;
		}

		public void setQuality(PlayQuality quality) {
			this.quality = quality;
		}

		public void setAgent(Pattern agent) {
			this.agent = agent;
		}

		public void setPixelsPerFrame(Integer pixelsPerFrame) {
			this.pixelsPerFrame = pixelsPerFrame;
		}

		public void setFramePacking(FramePackingMode framePacking) {
			this.framePacking = framePacking;
		}

		public void setShortGop(Boolean shortGop) {
			this.shortGop = shortGop;
		}
	}
}
