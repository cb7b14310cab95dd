/*
 * Immutable per-frame flags that say whether a frame is audio, is a video decode sync point, or
 * should not be displayed. The factories fix which combinations can occur, and AUDIO is the shared
 * instance for every audio frame.
 */
package com.albenex.pss.mediaserver.codec;

public class FrameFlags {
	public static final FrameFlags AUDIO = new FrameFlags(true, false, false);
	
	private final boolean isAudio;
	private final boolean isVideoDecodeSyncPoint;
	private final boolean isNoDisplay;

	public boolean isAudio() {
		return isAudio;
	}
	
	public boolean isVideoDecodeSyncPoint() {
		return isVideoDecodeSyncPoint;
	}
	
	/**
	 * Every audio frame counts as a decode sync point.
	 */
	public boolean isDecodeSyncPoint() {
		return isVideoDecodeSyncPoint || isAudio;
	}

	public boolean isNoDisplay() {
		return isNoDisplay;
	}
	
	private FrameFlags(boolean isAudio, boolean isVideoDecodeSyncPoint, boolean isNoDisplay) {
		this.isAudio = isAudio;
		this.isVideoDecodeSyncPoint = isVideoDecodeSyncPoint;
		this.isNoDisplay = isNoDisplay;
	}
	
	public static FrameFlags forTranscoded(boolean isAudio, boolean isVideoDecodeSyncPoint) {
		return new FrameFlags(isAudio, isVideoDecodeSyncPoint, false);
	}
	
	public static FrameFlags forVideoPassthrough(boolean isVideoDecodeSyncPoint, boolean display) {
		// The display argument is inverted to store isNoDisplay, so passing false marks the frame
		// as hidden.
		return new FrameFlags(false, isVideoDecodeSyncPoint, !display);
	}
}
