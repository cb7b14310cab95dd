/*
 * Wraps another video source and presents it as if padStart seconds of blank time came before it
 * and padEnd seconds after it. Read requests are shifted back into the wrapped source's timeline,
 * and the times it reports are shifted forward again. Metadata gets the padding attached, and
 * passthrough manifests get blank periods at either end. Closing and segment-stream lookups go
 * straight to the wrapped source.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.video.dash.PassthroughPeriod;

import java.nio.ByteBuffer;

public class PaddedRandomAccessVideoSource implements RandomAccessVideoSource {
	private final RandomAccessVideoSource source;
	private final double padStart, padEnd;
	
	public PaddedRandomAccessVideoSource(RandomAccessVideoSource source, double padStart, double padEnd) {
		this.source = source;
		this.padStart = padStart;
		this.padEnd = padEnd;
	}
	
	@Override
	public void close() {
		source.close();
	}
	
	@Override
	public void readFrames(double startTime, double duration, double truncateStart, double truncateEnd, int flags, int maxFps, VideoFrameReceiver vfr, ReadFrameFlowControl flowControl, Metrics metrics) {
		/* the start truncation eats into the start padding first; any remainder truncates the source */
		final double thisPadStart = Math.max(0, padStart - truncateStart);
		truncateStart = Math.max(0, truncateStart - padStart);
	
		// Any end truncation other than exactly 3.1536E07 is moved into source time by the full
		// start padding, not by the remaining part.
		if (truncateEnd != 3.1536E07)
			truncateEnd -= padStart;
		
		// Start times that fall inside the padding are clamped to the start of the source.
		startTime = Math.max(0, startTime - thisPadStart);

		source.readFrames(startTime, duration, truncateStart, truncateEnd, flags, maxFps, new VideoFrameReceiver() {
			@Override
			public void receiveFrame(double frameTime, int displaySeqNo, ByteBuffer frame, int flags) {
				// Adding thisPadStart back puts the frame times into the padded timeline the
				// caller asked for.
				vfr.receiveFrame(frameTime + thisPadStart, displaySeqNo, frame, flags);
			}

			@Override
			public void finished(double lastFrameTimeIncluded, String error, int flags) {
				vfr.finished(lastFrameTimeIncluded + thisPadStart, error, flags);
			}			
		}, flowControl, metrics);
	}
	
	@Override
	public void readMetadata(int flags, VideoSourceMetadataReceiver vmr, Metrics metrics) {
		// A null metadata result is passed on as null together with its error.
		source.readMetadata(flags, (meta, error, rxFlags) -> vmr.receiveMeta(meta == null ? null : meta.withPadding(padStart, padEnd), error, rxFlags), metrics);
	}
	
	@Override
	public void readPassthroughManifestPeriods(final ManifestPeriodsReceiver receiver, Metrics metrics) {
		// The blank periods are inserted into the list the wrapped source delivers, so that list
		// must be modifiable. The start blank goes at index 0 and the end blank at the tail.
		source.readPassthroughManifestPeriods((periods, error) -> {
			if (padStart > 0)
				periods.add(0, new PassthroughPeriod(
						padStart, 
						null, 		
						PassthroughPeriod.PassthroughPeriodType.BLANK));
			
			if (padEnd > 0)
				periods.add(
						new PassthroughPeriod(
						padEnd, 
						null, 		
						PassthroughPeriod.PassthroughPeriodType.BLANK));

			receiver.gotManifestPeriods(periods, error);
			
		}, metrics);
	}
	
	@Override
	public MediaServerStream getDashPassthroughSegmentStream(String filename, boolean isVideo) {
		return source.getDashPassthroughSegmentStream(filename, isVideo);
	}
	
	@Override
	public String toString() {
		return String.format("%s pad(%.2f<->%.2f)", source, padStart, padEnd);
	}
}
