/*
 * Translates between Codec values and integer sample-type codes through two lookup maps filled
 * together when the class loads. It also picks a sample type for each subtitle purpose, returning
 * -1 for an unmapped purpose or a null codec.
 */
package com.albenex.pss.qbox;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.video.SubtitleStreamPurpose;

import java.util.HashMap;
import java.util.Map;

public class QBoxUtil {
	public static Codec getCodecFromSampleType(int sampleType) {
		// Returns null for a sample type with no registered codec, for example 5.
		return SAMPLE_TYPE_TO_CODEC.get(sampleType);
	}

	public static int getSampleTypeFromCodec(Codec c) {
		return c == null ? -1 : CODEC_TO_SAMPLE_TYPE.get(c);
	}

	public static int getSampleTypeForSubtitlePurpose(SubtitleStreamPurpose purpose) {
		switch (purpose) {
		case SIMPLE_BURN_IN:
			return 17;
		case FULL_GPS:
			return 16;
		case JSON_BURN_IN:
			return 17;
		}
		return -1;
	}



	private static final Map<Codec, Integer> CODEC_TO_SAMPLE_TYPE = new HashMap<Codec, Integer>();
	private static final Map<Integer, Codec> SAMPLE_TYPE_TO_CODEC = new HashMap<Integer, Codec>();

	static {
	    addCodec(Codec.AAC, 1);
	    addCodec(Codec.ALAW, 9);
	    addCodec(Codec.ULAW, 15);
	    addCodec(Codec.MP2, 13);
	    addCodec(Codec.PCM_S16LE, 3);

	    addCodec(Codec.H264, 2);
	    addCodec(Codec.MPEG4, 11);
	    addCodec(Codec.JPEG, 12);
	    addCodec(Codec.H265, 19);
	}

	/**
	 * Fills both maps at once so each is the inverse of the other; a repeated codec or sample type
	 * would overwrite the earlier entry.
	 */
	private static void addCodec(Codec c, int sampleType) {
		CODEC_TO_SAMPLE_TYPE.put(c, sampleType);
		SAMPLE_TYPE_TO_CODEC.put(sampleType, c);
	}
}
