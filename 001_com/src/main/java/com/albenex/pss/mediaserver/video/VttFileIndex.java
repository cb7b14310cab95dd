/*
 * Keeps a sparse, sorted table that maps cue start times to byte offsets in a VTT file, so a read
 * can start near a requested time instead of at the file start. addCuePosition appends entries as
 * cues are parsed. getStartPosition and getEndPosition binary-search the table to choose a byte
 * range. addEofPosition records the file's end offset and isEof tests against it. Every method
 * locks the instance.
 */
package com.albenex.pss.mediaserver.video;

import java.util.Arrays;

public class VttFileIndex {

	/**
	 * Seconds that must pass after the last indexed cue before another cue is stored, unless the
	 * byte gap below is also met.
	 */
	private static final double TIMESTAMP_INTERVAL = 10.0;
	private static final int OFFSET_INTERVAL = 32*1024;
	private double[] timestamps = new double[32];
	private long[] offsets = new long[32];
	private int count = 0;
	private Long endPosition;

	/**
	 * Returns the offset of the last entry at or before startTime, so the read never skips the
	 * wanted cue. For example, with timestamps {0,10,20} and startTime 15, the insertion point is
	 * 2 and offsets[1] is returned.
	 */
	public synchronized long getStartPosition(double startTime) {
		if (count == 0)
			return 0;
		int ix = Arrays.binarySearch(timestamps, 0, count, startTime);
		if (ix >= 0)
			return offsets[ix];

		int insertionPoint = -(ix + 1);
		if (insertionPoint == 0)
			return offsets[0];

		return offsets[insertionPoint - 1];
	}



	/**
	 * Returns the offset of the first entry at or after endTime. If endTime is past the last
	 * entry, it returns endPosition, which may be null when the end is unknown.
	 */
	public synchronized Long getEndPosition(double endTime) {
		if (count == 0)
			return endPosition;

		int ix = Arrays.binarySearch(timestamps, 0, count, endTime);
		if (ix >= 0)
			return offsets[ix];

		int insertionPoint = -(ix + 1);
		if (insertionPoint >= count)
			return endPosition;

		return offsets[insertionPoint];
	}



	public synchronized boolean isEof(Long position) {
		return endPosition != null && position != null && position.longValue() == endPosition.longValue();
	}



	public synchronized void addCuePosition(double objectStartTime, double objectEndTime, long offset) {
		if (count != 0) {
			// Only index cues that move forward and are far enough from the last indexed entry
			boolean store = objectStartTime > timestamps[count - 1];
			store &= objectStartTime >= timestamps[count - 1] + TIMESTAMP_INTERVAL
					|| offset >= offsets[count - 1] + OFFSET_INTERVAL;

			if (!store)
				return;
		}
		if (count == timestamps.length) {
			// Grows by half: 32 becomes 48, then 72.
			int newLen = timestamps.length + (timestamps.length >> 1);
			timestamps = Arrays.copyOf(timestamps, newLen);
			offsets = Arrays.copyOf(offsets, newLen);
		}
		timestamps[count] = objectStartTime;
		offsets[count] = offset;
		count++;
	}



	public synchronized void addEofPosition(long offset) {
		// The first recorded end offset wins.
		if (endPosition == null)
			endPosition = offset;
	}

}
