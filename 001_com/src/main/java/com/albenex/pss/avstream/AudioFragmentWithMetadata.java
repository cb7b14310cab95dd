/*
 * Pairs a raw audio frame with metadata describing its format, and offers two shared ULAW silence
 * fragments at 8000 Hz mono: one of 1 byte, and one of 1152 bytes, which is 144 ms at one byte per
 * sample.
 */
package com.albenex.pss.avstream;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;

import java.util.Arrays;

/**
 * An audio frame together with its stream metadata.
 */
public class AudioFragmentWithMetadata {
	/**
	 * Both constants share one metadata object, and getFrame returns their arrays without copying,
	 * so callers must not write into them.
	 */
	public static final AudioFragmentWithMetadata SILENT_ULAW, BIG_SILENT_ULAW;
	static {
		AudioStreamMetadata meta = new AudioStreamMetadata(Codec.ULAW, 8000, 8, 1, null, null);
		SILENT_ULAW = new AudioFragmentWithMetadata(meta, createUlawSilence(1));
		BIG_SILENT_ULAW = new AudioFragmentWithMetadata(meta, createUlawSilence(1152));
	}
	private static byte[] createUlawSilence(int size) {
		byte[] data = new byte[size];
		// 0xff is the G.711 µ-law code for a zero sample, so the array decodes as silence.
		Arrays.fill(data, (byte)0xff);
		return data;
	}
	
	private AudioStreamMetadata audioMeta;
	private byte[] frame;
	public AudioFragmentWithMetadata(AudioStreamMetadata audioMeta, byte[] frame) {
		this.audioMeta = audioMeta;
		this.frame = frame;
	}

	public AudioStreamMetadata getAudioMeta() { return audioMeta; }
	public byte[] getFrame() { return frame; }
}
