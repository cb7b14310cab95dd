/*
 * Reads one subtitle sample as a big-endian two-byte length followed by that many UTF-8 bytes, the
 * layout SubtitleUtil writes, and returns null when fewer than 3 bytes remain or the length
 * exceeds what is left.
 */
package com.albenex.pss.mediaserver.codec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class SubtitleDecoder { 
	public static String decodeSubtitle(ByteBuffer frame) { 
		
		String result = null;
		if (frame.remaining() > 2) {
			frame.order(ByteOrder.BIG_ENDIAN);
			// Mask reads the prefix unsigned (0 to 65535); for example 00 03 'a' 'b' 'c' gives
			// "abc".
			int len = frame.getShort() & 0xFFFF;
			if (len <= frame.remaining()) {
				byte[] textBytes = new byte[len];
				frame.get(textBytes);
				result = new String(textBytes, StandardCharsets.UTF_8);
			} 
		}
		return result;
	}
	

}
