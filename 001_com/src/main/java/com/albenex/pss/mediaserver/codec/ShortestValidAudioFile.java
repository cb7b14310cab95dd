/*
 * Holds a tiny embedded MP3 clip and derives its stream metadata, frame count and per-frame sizes
 * from the first frame header when the class loads. main prints the clip as a base64 data URI.
 */
package com.albenex.pss.mediaserver.codec;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.mp3.MpegAudioFrameInfo;

import java.nio.ByteBuffer;

public class ShortestValidAudioFile {
	public static final byte[] MP3_DATA = {-1, -13, 20, -60, 0, 0, 0, 3, 72, 0, 0, 0, 0, 76, 65, 77, 69, 51, 46, 57, 54, 46, 49, 85, -1, -13, 20, -60, 11, 0, 0, 3, 72, 0, 0, 0, 0, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85, -1, -13, 20, -60, 22, 0, 0, 3, 72, 0, 0, 0, 0, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85, -1, -13, 20, -60, 33, 0, 0, 3, 72, 0, 0, 0, 0, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85};

	public static final AudioStreamMetadata META;
	public static final int NUM_FRAMES;
	public static final int SAMPLE_SIZE;
	public static final int SAMPLES_PER_FRAME;

	static {
		ByteBuffer bb = ByteBuffer.wrap(MP3_DATA);
		MpegAudioFrameInfo info = new MpegAudioFrameInfo();
		// The header is read as a big-endian int from the first four bytes. All frames are taken
		// to share this header's size.
		info.parse(bb.getInt());
		// Integer division, so any trailing partial frame is not counted.
		NUM_FRAMES = MP3_DATA.length / info.frameSize;
		// The bit depth is fixed at 16; the rate and channel count come from the parsed header.
		META = new AudioStreamMetadata(Codec.MP3, info.sampleRate, 16, info.channels, null, null);
		SAMPLE_SIZE = info.frameSize;
		SAMPLES_PER_FRAME = info.samplesPerFrame;
	}

	public static void main(String[] args) {
		System.out.println("data:audio/mpeg;base64," + StringUtil.toBase64(MP3_DATA));
	}
}
