package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.model.Codec;

import java.awt.Dimension;

/**
 * Constants and helpers for MP4 generation; it has only static members and cannot be instantiated.
 */
public class VideoGeneration {

    /**
     * The minimum bitrate in bits per second.
     */
    public static final int MP4_MIN_BITRATE = 2000000;
    /**
     * The minimum horizontal resolution.
     */
    public static final int MP4_MIN_HRES = 352;
    /**
     * The maximum horizontal resolution.
     */
    public static final int MP4_MAX_HRES = 1920;
    /**
     * The minimum vertical resolution.
     */
    public static final int MP4_MIN_VRES = 288;
    /**
     * The maximum vertical resolution.
     */
    public static final int MP4_MAX_VRES = 1080;
    /**
     * The maximum playback frame rate in frames per second.
     */
    public static final int MP4_MAX_FPS = 120;

    private VideoGeneration() {
    }


    /**
     * @return The appropriate video bit rate in bits per second.
     */
	public static int getVideoBitRate(Dimension videoResolution) {
		// With no resolution given, the minimum bitrate is used.
		if (videoResolution != null) {
			// Asks for the highest quality at up to 1920 pixels wide with a short GOP, so the
			// result is an upper quality estimate for H.264.
			ClientCodecParams clientCodecParams = new ClientCodecParams.Builder()
					.setQuality(PlayQuality.HIGHEST)
					.setMaxDimension(MP4_MAX_HRES)
					.setAgentString("")
					.setShortGop(true).build();

			PlayQualityCodecValues mapping = PlayQualityCodecMapping.findMapping(
					Codec.H264,
					clientCodecParams,
					videoResolution.height * videoResolution.width);

			// The mapping's bitrate is multiplied by 1000 to give bits per second, so a mapping of
			// 1500 gives 1500000, which is raised to the 2000000 minimum.
			return Math.max(MP4_MIN_BITRATE, 1000 * mapping.videoBitRate().intValue());
		}

		return MP4_MIN_BITRATE;
	}

}
