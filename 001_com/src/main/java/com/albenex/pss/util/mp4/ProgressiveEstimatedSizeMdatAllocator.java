package com.albenex.pss.util.mp4;

/**
 * Allocate a modest mdat size unless the requested size is bigger. On later
 * requests, it scales the allocation up using a simple heuristic.
 * 
 * The first allocation uses the estimated size (if larger than the request);
 * subsequent allocations scale according to how much time is still to go,
 * expressed relative to the overall estimated stream duration (which defaults
 * to .5s).
 * 
 */
public class ProgressiveEstimatedSizeMdatAllocator implements MdatAllocator {

	long estimatedSize;
	double estimatedDuration = 0.5;
	double currentPosition;
	long allocatedSize;

	public void setEstimatedSize(long estimatedSize) {
		this.estimatedSize = estimatedSize;
	}

	/**
	 * Set the total estimated duration of the stream in seconds. Values below
	 * 0.5 are raised to 0.5.
	 */
	public void setEstimatedDuration(double estimatedDuration) {
		this.estimatedDuration = Math.max(estimatedDuration, 0.5);
	}

	@Override
	public boolean useMdatPostFixup() {
		return false;
	}

	public void setPosition(double position) {
		this.currentPosition = position;
	}

	@Override
	public long getMdatSize(int requestedSize) {
		long actualSize;
		// allocatedSize stays zero after the first call only if that call returned zero.
		if (allocatedSize == 0) {
			// nothing allocated yet, so allocate the larger of the request and
			// the estimate
			actualSize = Math.max(requestedSize, estimatedSize);
		} else {
			// minimum total allocation
			final long nominalAudioItemSize = 120000;

			// The total scales by estimatedDuration over the elapsed position, capped at 20x. For
			// example, 1 MB allocated at 2 s of 10 s gives about 5.01 MB total. The position is
			// clamped to 0.1 s to avoid dividing by zero.
			long totalRequiredSize = Math.max(
					nominalAudioItemSize,
					(long) ((double) allocatedSize
									* (0.01 + Math.min(20.0, estimatedDuration / Math.max(
											Math.min(currentPosition, estimatedDuration), .1)))));
			// Never returns less than the request; the rest tops the running total up to
			// totalRequiredSize.
			actualSize = Math.max(requestedSize, requestedSize + totalRequiredSize - allocatedSize);
		}
		allocatedSize += actualSize;
		return actualSize;
	}
}
