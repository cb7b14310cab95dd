/*
 * Fixed registry of audio and video codecs, each pairing a numeric database value and a display
 * name with the matching CodecServerCodec. Every constructor call appends the new instance to ALL,
 * and the audio or video subclass also adds it to its own list. Lookups by database value or by
 * name therefore scan instances in declaration order. Audio codecs also carry a fixed PCM sample
 * width that decides whether samples can be combined before being passed to libavcodec.
 */
package com.albenex.pss.manager.model;

import com.albenex.codecserver.CodecServerCodec;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class Codec {
	/**
	 * Declared before every codec constant so it exists when their constructors run. The same
	 * holds for the two lists below, which would still be null at that point if declared after the
	 * constants.
	 */
	private static Codec[] ALL = new Codec[0];

	public static final int AAC_ID = 0x0001;
	public static final int H264_ID = 0x0002;
	public static final int PCM_S16LE_ID = 0x0003;
	public static final int ALAW_ID = 0x0009;
	public static final int MPEG4_ID = 0x000B;
	public static final int JPEG_ID = 0x000C;
	public static final int MP2_ID = 0x000D;
	public static final int ULAW_ID = 0x000F;
	public static final int H265_ID = 0x0013;
	public static final int MP3_ID = 0x0100;

	public static final int ADPCM_MS_ID = 0x0101;
	public static final int VORBIS_ID = 0x0102;
	public static final int PCM_F32LE_ID = 0x0103;

	public static final int MPEG2VIDEO_ID = 0x0104;

	public static final int AC3_ID = 0x0105;

	public static final int PCM_S24LE_ID = 0x0106;

	public static final int PNG_ID = 0x0107;

	public static final int WMAV2_ID = 0x0108;
	public static final int GIF_ID = 0x0109;
	public static final int BMP_ID = 0x010A;
	public static final int MPEG1VIDEO_ID = 0x010B;
	public static final int WMV3VIDEO_ID = 0x010C;
	public static final int WMAPRO_ID = 0x010D;
	public static final int OPUS_ID = 0x010E;

	public static List<Codec> ALL_VIDEO_CODECS = new ArrayList<Codec>();
	public static List<Codec> ALL_AUDIO_CODECS = new ArrayList<Codec>();

	/**
	 * The last argument is the PCM bytes per sample per channel, zero for compressed formats; a
	 * null CodecServerCodec is stored as CodecServerCodec.NONE.
	 */
	public static Codec AAC = new AudioCodec(AAC_ID, "AAC", CodecServerCodec.AAC, 0);
	public static Codec ALAW = new AudioCodec(ALAW_ID, "ALAW", CodecServerCodec.PCM_ALAW, 1);
	public static Codec ULAW = new AudioCodec(ULAW_ID, "ULAW", CodecServerCodec.PCM_MULAW, 1);
	public static Codec MP2 = new AudioCodec(MP2_ID, "MP2", CodecServerCodec.MP2, 0);
	public static Codec MP3 = new AudioCodec(MP3_ID, "MP3", CodecServerCodec.MP3, 0);
	public static Codec VORBIS = new AudioCodec(VORBIS_ID, "VORBIS", CodecServerCodec.VORBIS, 0);
	public static Codec AC3 = new AudioCodec(AC3_ID, "AC3", null, 0);
	public static Codec WMAV2 = new AudioCodec(WMAV2_ID, "WMAV2", null, 0);
	public static Codec WMAPRO = new AudioCodec(WMAPRO_ID, "WMAPRO", null, 0);
	public static Codec OPUS = new AudioCodec(OPUS_ID, "OPUS", null, 0);

	public static Codec H264 = new VideoCodec(H264_ID, "H264", CodecServerCodec.H264);
	public static Codec MPEG4 = new VideoCodec(MPEG4_ID, "MPEG4", CodecServerCodec.MPEG4);
	public static Codec JPEG = new VideoCodec(JPEG_ID, "JPEG", CodecServerCodec.MJPEG);
	public static Codec H265 = new VideoCodec(H265_ID, "H265", CodecServerCodec.H265);
	/**
	 * Display names need not match the constant names: forName("MPEG2") finds this codec, while
	 * forName("MPEG2VIDEO") returns null.
	 */
	public static Codec MPEG2VIDEO = new VideoCodec(MPEG2VIDEO_ID, "MPEG2", CodecServerCodec.MPEG2VIDEO);
	public static Codec PNG = new VideoCodec(PNG_ID, "PNG", CodecServerCodec.PNG);
	public static Codec GIF = new VideoCodec(GIF_ID, "GIF", CodecServerCodec.GIF);
	public static Codec BMP = new VideoCodec(BMP_ID, "BMP", CodecServerCodec.BMP);
	public static Codec MPEG1VIDEO = new VideoCodec(MPEG1VIDEO_ID, "MPEG1", null);
	public static Codec WMV3VIDEO = new VideoCodec(WMV3VIDEO_ID, "WMV3", null);

	public static Codec PCM_S16LE = new AudioCodec(PCM_S16LE_ID, "PCM_S16LE",
		CodecServerCodec.PCM_S16LE, 2);
	public static Codec ADPCM_MS = new AudioCodec(ADPCM_MS_ID, "ADPCM_MS", CodecServerCodec.ADPCM_MS, 0);
	public static Codec PCM_F32LE = new AudioCodec(PCM_F32LE_ID, "PCM_F32LE", CodecServerCodec.PCM_F32LE, 4);
	public static Codec PCM_S24LE = new AudioCodec(PCM_S24LE_ID, "PCM_S24LE", null, 3);

	private final String name;
	private final int dbValue;
	private final CodecServerCodec codecServerCodec;

	/**
	 * Private, so only the nested VideoCodec and AudioCodec can extend Codec. Each call copies ALL
	 * into an array one element longer, which runs only during class initialization.
	 */
	private Codec(int dbValue, String name, CodecServerCodec codecServerCodec) {
		ALL = Arrays.copyOf(ALL, ALL.length + 1);
		ALL[ALL.length - 1] = this;
		this.name = name;
		this.dbValue = dbValue;
		this.codecServerCodec = (codecServerCodec != null) ? codecServerCodec
				: CodecServerCodec.NONE;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Linear scan that returns the first registered codec with this database value, or null if
	 * none matches.
	 */
	public static Codec forDbValue(int dbValue) {
		for (int i = 0; i < ALL.length; i++)
			if (ALL[i].dbValue == dbValue)
				return ALL[i];
		return null;
	}

	public static Codec forName(String name) {
		for (int i = 0; i < ALL.length; i++)
			if (StringUtil.areEqual(ALL[i].name, name))
				return ALL[i];
		return null;
	}

	private static class VideoCodec extends Codec {
		private VideoCodec(int dbValue, String name, CodecServerCodec codecServerCodec) {
			super(dbValue, name, codecServerCodec);
			ALL_VIDEO_CODECS.add(this);
		}
	}

	private static class AudioCodec extends Codec {
		private int pcmBytesPerSamplePerChannel;

		private AudioCodec(int dbValue, String name, CodecServerCodec codecServerCodec,
				int pcmBytesPerSamplePerChannel) {
			super(dbValue, name, codecServerCodec);
			this.pcmBytesPerSamplePerChannel = pcmBytesPerSamplePerChannel;
			ALL_AUDIO_CODECS.add(this);
		}

		@Override
		public boolean canCombineSamplesWhenSendingToLibAvCodec() {
			return pcmBytesPerSamplePerChannel > 0;
		}

		@Override
		public int getFixedBytesPerSample(int channelCount) {
			return pcmBytesPerSamplePerChannel * channelCount;
		}
	}
	
	public int dbValue() {
		return dbValue;
	}

	public CodecServerCodec getCodecServerCodec() {
		return codecServerCodec;
	}

	/**
	 * Video codecs keep these defaults of false and 0; only AudioCodec overrides them.
	 */
	public boolean canCombineSamplesWhenSendingToLibAvCodec() {
		return false;
	}

	public int getFixedBytesPerSample(int channelCount) {
		return 0;
	}
}
