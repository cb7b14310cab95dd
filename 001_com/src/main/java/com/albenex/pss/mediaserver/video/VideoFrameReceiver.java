package com.albenex.pss.mediaserver.video;

import java.nio.ByteBuffer;

public interface VideoFrameReceiver {
	/**
	 * Receives one frame.
	 * Time is the decoded frame time (per pts).
	 * Flags are a combination of the constants below.
	 */
	void receiveFrame(double time, int flags, ByteBuffer data, int availableScanLines);
	/**
	 * Time is the seek time (per container).
	 */
	void finished(double time, String errorMessage, int flags);
	
	int AUDIO          = 0b0_0000_0001;
	int VIDEO          = 0b0_0000_0010;
	int SUB_BURNIN     = 0b0_0000_0100;
	
	/**
	 * Allowed stream types. Can be ORed.
	 */
	int META_OPTIONS  = AUDIO | VIDEO | SUB_BURNIN;

	/**
	 * Per-frame flags passed to receiveFrame, separate from the stream type bits.
	 */
	int NO_DISPLAY    = 0b0_0001_0000;
	int DISPLAY_SYNC  = 0b0_0010_0000;
	int DECODE_SYNC   = 0b0_0100_0000;
	int SYNC_BOTH     = DISPLAY_SYNC | DECODE_SYNC;

	/** The frame begins a new segment. */
	int BOF           = 0b0_1000_0000;
	/** The frame excludes the segment frames (i.e. is not playable). */
	int EOF           = 0b1_0000_0000;
	int BOF_EOF       = BOF | EOF;
}
