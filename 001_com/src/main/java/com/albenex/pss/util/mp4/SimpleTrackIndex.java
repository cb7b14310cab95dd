/*
 * Keeps each sample's size, file offset, timestamp in clock ticks and sync flag in parallel arrays
 * indexed by sample number, and answers the builder's index queries from them. Nothing in this
 * class fills the arrays after allocating them.
 */
package com.albenex.pss.util.mp4;

import java.util.Arrays;

/**
 * Track indexing
 * 
 */
public abstract class SimpleTrackIndex implements Mp4Builder.TrackIndex {

	protected int clock;
	protected int[] sizes;
	protected long[] offsets;
	protected long[] timestamps;
	protected boolean[] syncPoints;

	public SimpleTrackIndex(int numberOfChunks, int clock) {
		this.clock = clock;
		sizes = new int[numberOfChunks];
		offsets = new long[numberOfChunks];
		timestamps = new long[numberOfChunks + 1];
		syncPoints = new boolean[numberOfChunks];
	}

	@Override
	public long getSampleDisplayPts(int index, int movieTimescale) {
		// Multiplies before dividing to keep precision, then truncates: tick 180000 at clock 90000
		// in movie timescale 1000 gives 2000.
		return (timestamps[index] * movieTimescale) / clock;
	}

	@Override
	public long getSampleOffset(int index) {
		return offsets[index];
	}

	@Override
	public int getSampleLength(int index) {
		return sizes[index];
	}

	@Override
	public boolean getSampleIsSyncPoint(int index) {
		return syncPoints[index];
	}

	@Override
	public long getTotalSampleSize() {
		// Sums as long so that many large int sizes cannot overflow the total.
		return Arrays.stream(sizes).mapToLong(e -> e).sum();
	}

}
