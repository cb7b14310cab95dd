package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.JsonTransformBurninTextGenerator;
import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.codec.SubtitleUtil;
import com.albenex.pss.mediaserver.stream.MediaServerStream;

import java.nio.ByteBuffer;

/**
 * Class to wrap a RandomAccessVideoSource and interpret its subtitles as JSON transformations
 * that are rendered through a burn-in text generator.
 */
public class JsonTransformBurninSource implements RandomAccessVideoSource {

	private final RandomAccessVideoSource src;
	private final JsonTransformBurninTextGenerator burninGenerator;
	private final int burninFlag;
	
	/** Wrap the input source using the indicated template and the indicated passthrough subtitle flag */
	public JsonTransformBurninSource(RandomAccessVideoSource src, String burninFormatStr, int burninFlag) {
		// burninFlag must be exactly one bit among 0x04, 0x08 and 0x10; bit 4 itself is the
		// regular subtitle flag these methods rewrite.
		assert((burninFlag & SUBTITLE_OPTIONS) != 0);
		assert((burninFlag & (burninFlag-1)) == 0);
		this.src = src;
		this.burninGenerator = new JsonTransformBurninTextGenerator(burninFormatStr, null);
		this.burninFlag = burninFlag;
	}
	
	/** Transformer for VideoFrameReceiver */
	private class JsonTransformVideoFrameReceiver implements VideoFrameReceiver {
		private final VideoFrameReceiver receiver;
		
		public JsonTransformVideoFrameReceiver(VideoFrameReceiver receiver) {
			this.receiver = receiver;
		}
		
		@Override
		public void receiveFrame(double frameDisplayTime, int frameDisplaySeq, ByteBuffer frame, int flags) {
			// Frames carrying the burnin flag have their subtitle data decoded and re-sent as a
			// plain subtitle sample under flag 4; other frames pass unchanged.
			if ((flags & burninFlag) != 0) {
				/* Transform this frame's subtitle data into a regular subtitle sample */
				String burnin = burninGenerator.decodeSubtitle(frame);
				receiver.receiveFrame(frameDisplayTime, frameDisplaySeq, SubtitleUtil.subtitleStringToSample(burnin), 
						((flags & ~burninFlag) | SUB_BURNIN)); 
			} else {
				receiver.receiveFrame(frameDisplayTime, frameDisplaySeq, frame, flags);
			}
		}

		@Override
		public void finished(double lastFrameTimeIncluded, String error, int flags) {
			receiver.finished(lastFrameTimeIncluded, error, flags);
		}
	} // JsonTransformVideoFrameReceiver

	/** Map the regular subtitle flag onto the burnin flag before reading from the source. */
	@Override
	public void readFrames(double startTime, double duration, double clipStart, double clipEnd, int flags, int maxFps, VideoFrameReceiver vfr, ReadFrameFlowControl flowControl, Metrics metrics) {
		// A request for flag 4 is turned into a request for burninFlag, so the source returns the
		// JSON subtitle stream, which receiveFrame maps back to 4.
		if ((flags & SUB_BURNIN) != 0) {
			flags = (flags & ~SUB_BURNIN) | burninFlag;
		}
		src.readFrames(startTime, duration, clipStart, clipEnd, flags, maxFps, new JsonTransformVideoFrameReceiver(vfr), flowControl, metrics);
	}

	/** Transformer for VideoSourceMetadataReceiver */
	private class JsonTransformVideoMetadataReceiver implements VideoSourceMetadataReceiver {
		private final VideoSourceMetadataReceiver receiver;
		public JsonTransformVideoMetadataReceiver(VideoSourceMetadataReceiver receiver) {
			this.receiver = receiver;
		}

		@Override
		public void receiveMeta(VideoSourceMetadata metadata, String error, int flags) {
			// Any subtitle stream is reported as SIMPLE_BURN_IN, keeping only its font size.
			if (metadata != null && metadata.subtitle != null) {
				/* Any subtitle is now a BURN_IN stream even if not. */
				metadata = metadata.edit().subtitle(new SubtitleStreamMetadata(SubtitleStreamPurpose.SIMPLE_BURN_IN, metadata.subtitle.fontSize)).toMeta();
			}
			// Metadata flags get the same mapping back from burninFlag to 4 as frames do, so
			// callers only ever see flag 4.
			if ((flags & burninFlag) != 0) {
				/* We now have a regular burnin. */
				flags = (flags & ~burninFlag) | SUB_BURNIN;
			}
			receiver.receiveMeta(metadata, error, flags);
		}
	} // JsonTransformVideoMetadataReceiver

	/** Map the regular subtitle flag onto the burnin flag before reading from the source. */
	@Override
	public void readMetadata(int flags, VideoSourceMetadataReceiver vmr, Metrics metrics) {
		if ((flags & SUB_BURNIN) != 0) {
			flags = (flags & ~SUB_BURNIN) | burninFlag;
		}
		src.readMetadata(flags, new JsonTransformVideoMetadataReceiver(vmr), metrics);
	}

	@Override
	public void close() {
		src.close();
	}

	@Override
	public void readPassthroughManifestPeriods(ManifestPeriodsReceiver receiver, Metrics metrics) {
		/* Just pass through, no transform needed */
		src.readPassthroughManifestPeriods(receiver, metrics);
	}

	@Override
	public MediaServerStream getDashPassthroughSegmentStream(String filename, boolean isVideo) {
		return src.getDashPassthroughSegmentStream(filename, isVideo);
	}

}
