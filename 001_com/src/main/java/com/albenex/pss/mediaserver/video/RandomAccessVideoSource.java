/*
 * Contract for time-addressed media sources. readFrames sends frames to a receiver under a
 * ReadFrameFlowControl budget, and readMetadata sends metadata. One int of flags packs bits for
 * content selection, first-frame positioning, range extension, previews and a stream index in bits
 * 24 to 26. The default readPassthroughManifestPeriods builds its periods from a duration-only
 * metadata read.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.video.dash.PassthroughPeriod;
import com.albenex.pss.util.CollectionUtil;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public interface RandomAccessVideoSource extends Closeable {
	
	public final static boolean FRAME_LOGGING = false;
	public final static boolean DUMP_FRAME_DATA = false;

	/**
	 * Bits 0 to 6 select which content or info is requested.
	 */
	public final static int	AUDIO					  	= 1 << 0; 
	public final static int	VIDEO					  	= 1 << 1;
	public final static int	SUB_BURNIN				  	= 1 << 2;
	public final static int	SUB_GPS				  		= 1 << 3;
	public final static int	SUB_JSON					= 1 << 4;
	public final static int	MEDIA_INFO 				  	= 1 << 5;
	public final static int	DURATION 				  	= 1 << 6;
	/**
	 * Bits 7 to 14 choose how the first frame is positioned relative to the requested time.
	 */
	public final static int	FAST 					  	= 1 << 7;
	public final static int	EXACT_BEST 					= 1 << 8;
	public final static int	EXACT_FWD_OR_BEST 			= 1 << 9;
	public final static int	EXACT_BACK_ONLY 			= 1 << 10;
	public final static int	EXACT_FWD_ONLY 				= 1 << 11;
	public final static int	NEAREST_SYNC 				= 1 << 12;
	public final static int	NEAREST_IFRAME 			  	= 1 << 13;
	public final static int	NEAREST_SEGMENT 			= 1 << 14;
	/**
	 * Bit 15 is not assigned; bits 16 to 23 adjust the range or ask for preview output.
	 */
	public final static int	ADJUST_DURATION				= 1 << 16;
	public final static int	EXTEND_TO_SYNC 				= 1 << 17;
	public final static int	EXTEND_TO_SEGMENT 			= 1 << 18;
	public final static int	ONE_FRAME 					= 1 << 19;
	public final static int	PREVIEW_FRAMES 				= 1 << 20;
	public final static int	SEGMENT_START_FRAMES_ONLY 	= 1 << 21;
	public final static int	PREVIEW_SIZE_UPPER_BOUND 	= 1 << 22;
	public final static int	PREVIEW_POSITION_INFO		= 1 << 23;
	
	/**
	 * A stream index is stored as index << 24; for example, stream 3 adds 0x03000000, and (flags &
	 * STREAM_FLAG_MASK) >> STREAM_SHIFT gives back 3.
	 */
	public final static int STREAM_SHIFT 				= 24;
	public final static int STREAM_FLAG_MASK 			= 7 << STREAM_SHIFT; // Allows for 8 streams. Must equal MAX_STREAMS - 1
	public final static int MAX_STREAMS 				= 8; // Allows for 8 streams. Must equal 1 + (STREAM_FLAG_MASK >> STREAM_SHIFT)
	
	public final static int SUBTITLE_OPTIONS = SUB_BURNIN | SUB_GPS | SUB_JSON;
	public final static int CONTENT_OPTIONS = SUBTITLE_OPTIONS | AUDIO | VIDEO | MEDIA_INFO;
	/**
	 * Implementations compare flags & FIRST_FRAME_OPTIONS with single constants, so exactly one
	 * positioning mode is expected.
	 */
	public final static int FIRST_FRAME_OPTIONS = EXACT_BEST | EXACT_FWD_OR_BEST | EXACT_BACK_ONLY | EXACT_FWD_ONLY 
										| NEAREST_SYNC | NEAREST_IFRAME | NEAREST_SEGMENT;

	public final static double NO_CLIP_START = 0;
	/**
	 * 365 * 86400 = 31,536,000 seconds, one year.
	 */
	public final static double NO_CLIP_END = 365 * 86400;

	interface ManifestPeriodsReceiver {
		void gotManifestPeriods(List<PassthroughPeriod> periods, String error);
	}
	
	void readFrames(
			double 							sourceStartTime, 
			double 							sourceDuration, 
			double 							frameStartTime,
			double 							frameDuration,
			int 							flags, 
			int 							maxFrameRate, 
			VideoFrameReceiver				receiver,
			ReadFrameFlowControl			flowControl,
			Metrics							metrics);

	void readMetadata(
			int								flags, 
			VideoSourceMetadataReceiver		receiver,
			Metrics							metrics);
	
	@Override
	void close();
	
	default void readPassthroughManifestPeriods(
			ManifestPeriodsReceiver			receiver, 
			Metrics							metrics) {
		readMetadata(DURATION, (meta, err, flags) -> {
			List<PassthroughPeriod> periods;
			// An error gives null periods and a duration of zero or less gives an empty list;
			// otherwise there is one MISSING period spanning the whole duration.
			if (err != null)
				periods = null;
			else if (meta.duration <= 0)
				periods = new ArrayList<>();
			else
				periods = CollectionUtil.list(new PassthroughPeriod(meta.duration, null, PassthroughPeriod.PassthroughPeriodType.MISSING));
			receiver.gotManifestPeriods(periods, err);
		}, metrics);
	}
	
	default MediaServerStream getDashPassthroughSegmentStream(
			String					segmentUriPath, boolean isVideo) {
		// Null means the source has no DASH passthrough segment stream.
		return null;
	}
}
