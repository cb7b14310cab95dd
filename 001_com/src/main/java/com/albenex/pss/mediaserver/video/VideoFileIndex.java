package com.albenex.pss.mediaserver.video;

/**
 * Frame index shared by video, audio and subtitle streams, addressed in either display or decode
 * order.
 */
public interface VideoFileIndex{
	Double getVideoDuration();
	int getSize();
	/**
	 * Returns the display index that will next be displayed after the given time, or -1 if no more remain. This need not be the display index of the I frame.
	 */
	int findDisplayIndex(double time);	
	/**
	 * Pass -1 for end of stream time
	 */
	public double getDisplayTimestamp(int displayIdx);
	boolean isDisplaySyncPoint(int displayIdx);
	boolean isDisplayIFrame(int displayIdx);
	/**
	 * This is the start of a file, or a new stream segment. Decoder must get a new iframe, and cannot have had any misdecodes since the last segment start.
	 */
	boolean isDisplaySegmentStartFrame(int nextSyncDisplayIdx);
	int getDecodeIndex(int displayIdx);
	int getDisplayIndex(int decodeIdx);
	/**
	 * Decoder can start decoding at this location using only data from precisely this frame.
	 */
	boolean isDecodeSyncPoint(int decodeIdx);
	/**
	 * Byte offset of a frame in decode order.
	 */
	long getFrameDataPosition(int index);
	int getFrameDataSize(int index);
	/**
	 * True when the frame can be skipped without breaking later decoding.
	 */
	boolean isDiscardableFrame(int decodeIndex);
}
