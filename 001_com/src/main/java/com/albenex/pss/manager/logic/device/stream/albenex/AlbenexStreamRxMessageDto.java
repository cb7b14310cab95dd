/*
 * Plain data shape of a JSON message mapped by Gson, as the SerializedName annotations show,
 * carrying a version, capabilities, media stream descriptions and audio back streams. Getters on
 * Stream supply defaults for fields the message leaves out.
 */
package com.albenex.pss.manager.logic.device.stream.albenex;

import com.google.gson.annotations.SerializedName;

import java.awt.Dimension;
import java.util.List;

public class AlbenexStreamRxMessageDto {
	/**
	 * Each constant's value and toString equal the constant name.
	 */
	public static enum Capability {
		backStream("backStream"),
		stop("stop");
	
		private final String value;

		Capability(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		@Override
		public String toString() {
			return value;
		}
	}
	
	public Integer ver;
	public List<Capability> capabilities;
	public List<Stream> streams;
	public List<AudioBackStream> backStreams;
	
	public static class Stream {
		public Integer idx;
		public String type;
		public String codec;
		/**
		 * Absent primitive fields stay 0, which is why the getters below treat 0 as missing.
		 */
		public int timebase;
		public int sample_rate;
		public int sample_bits;
		public int channels;
		public String channel_desc;
		public List<String> headers;
		public String framing;
		public Dimension dar;

		public boolean isAudio() {
			return "audio".equals(type);
		}

		public boolean isVideo() {
			return "video".equals(type);
		}

		public boolean isUlaw() {
			return isAudio() && "ULAW".equals(codec);
		}

		public boolean isH264() {
			return isVideo() && "H264".equals(codec);
		}

		public int getTimebase() {
			// A missing timebase defaults to 1,000,000 ticks per second.
			if (timebase == 0) {
				return 1_000_000;
			}
			return timebase;
		}

		public int getSampleBits() {
			// ULAW without sample_bits defaults to 8; other codecs return the raw value, possibly
			// 0.
			if (sample_bits == 0 && isUlaw()) {
				return 8;
			}
			return sample_bits;
		}

		public String getFraming() {
			// H264 without framing defaults to "annexb_nals"; other streams may return null.
			if (framing == null && isH264()) {
				return "annexb_nals";
			}
			return framing;
		}
	}

	public static class AudioBackStream {
		public Integer idx;
		public String type;
		public List<Encoding> encodings;

		public Integer getIdx() {
			return idx;
		}

		public static class Encoding {
			@SerializedName("encoding_idx")
			public Integer encodingIdx;
			public String codec;
			public Integer channels;
			@SerializedName("sample_rates")
			public List<Integer> sampleRates;

			/**
			 * encodingIdx is left null by this constructor.
			 */
			public Encoding(String codec, int channels, List<Integer> sampleRates) {
				this.codec = codec;
				this.channels = channels;
				this.sampleRates = sampleRates;
			}
		}
	}
}
