package com.albenex.pss.mediaserver.video.dash;

public class DashConstants {
	/**
	 * Minimum duration of the media segment in seconds.
	 */
    public static final double VIDEO_SEG_MIN_DURATION=1.8;

	/**
	 * The number of seconds of the stream to ask from upstream for a segment,
	 * slightly below the minimum segment duration.
	 */
    public static final double VIDEO_SEG_QUERY_DURATION=VIDEO_SEG_MIN_DURATION-0.01;


    /**
	 * Min multi seg video length: two minimum-length segments.
	 */
    public static final double VIDEO_MIN_MULTI_SEG_VIDEO_LENGTH=2*VIDEO_SEG_MIN_DURATION;

	/**
	 * Segment sequence numbers per second of media time, based on a fixed
	 * 0.9 seconds per sequence number.
	 */
    public static final double VIDEO_SEGMENT_TIME_TO_SEQUENCE_NUMBER = 1/0.9;

}
