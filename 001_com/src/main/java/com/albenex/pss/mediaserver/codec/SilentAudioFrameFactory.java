/*
 * Produces a silent audio frame to match a stream's metadata, plus fixed AAC metadata to use when
 * no real stream exists. AAC frames come from a lookup keyed on the config parsed from codec data,
 * and PCM S16LE frames are zero-filled buffers. Any other codec, or an AAC config that cannot be
 * parsed or matched, gives null.
 */
package com.albenex.pss.mediaserver.codec;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.util.aac.AacSilentFrameFactory;
import com.albenex.pss.util.aac.AacUtil;
import com.albenex.pss.util.aac.Mpeg4AudioConfig;

import java.nio.ByteBuffer;

public class SilentAudioFrameFactory {
	
	private SilentAudioFrameFactory() {}
	
	/**
	 * AAC, 48000 Hz, 16 bits, 2 channels, with a fixed two-byte codec data array.
	 */
	public static AudioStreamMetadata createDummyAacAudioMeta() {
		return new AudioStreamMetadata(Codec.AAC, 48000, 16, 2, new byte[] { (byte) 0x11, (byte) 0x90 }, null);	
	}
	
	/**
	 * Chooses by the codec's dbValue; callers must handle null for unsupported codecs.
	 */
	public static ByteBuffer getSilentFrame(AudioStreamMetadata audioMetadata) {
		switch (audioMetadata.codec.dbValue()) {
			case Codec.AAC_ID: // AAC
				return forAac(audioMetadata);
			case Codec.PCM_S16LE_ID: // PCM S16LE
				return forPcmS16(audioMetadata);
			default:
				return null;
		}		
	}
	
	/**
	 * Null if the codec data gives no config or no frame matches it.
	 */
	private static ByteBuffer forAac(AudioStreamMetadata audioMetadata) {
		Mpeg4AudioConfig acConfig = AacUtil.getAudioConfigFromExtraData(audioMetadata.codecData, audioMetadata.sampleRate);
		if (acConfig != null) {
			byte[] frame = AacSilentFrameFactory.findFrame(acConfig);
			if (frame != null) {
				return ByteBuffer.wrap(frame);
			}
		}	
		return null;
	}
	
	private static ByteBuffer forPcmS16(AudioStreamMetadata audioMetadata) {
		// Size uses rate and sample width only: 48000 Hz × 16 bits / 8 = 96000, divided by 3 gives
		// 32000 zero bytes.
		int bytesPerSecond = audioMetadata.sampleRate * audioMetadata.sampleBits / 8;
		int bufferSize = bytesPerSecond / 3;
		return ByteBuffer.allocate(bufferSize);
	}
	


}
