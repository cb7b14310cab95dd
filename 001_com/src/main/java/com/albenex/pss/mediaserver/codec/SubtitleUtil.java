/*
 * Encodes subtitle text as a sample: a big-endian two-byte byte count, then the UTF-8 bytes,
 * flipped so it reads from position 0.
 */
package com.albenex.pss.mediaserver.codec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class SubtitleUtil {
	public static ByteBuffer subtitleStringToSample(String text) { 
		// The cap counts UTF-16 chars, so the UTF-8 byte count written to the prefix can be larger
		// than 0x7FFF; SubtitleDecoder reads the prefix unsigned.
		if (text.length() > 0x7FFF) {
			text = text.substring(0, 0x7FFF);
		}
		byte[] asBytes = text.getBytes(StandardCharsets.UTF_8);
		
		ByteBuffer sample = ByteBuffer.allocate(asBytes.length + 2);
		sample.order(ByteOrder.BIG_ENDIAN);
		sample.putShort((short) asBytes.length);
		sample.put(asBytes);
		sample.flip();
		return sample;
	}
	
	
	
}
