/*
 * Feeds a stream to a callback in fresh chunks of up to 4096 bytes; returns false when the
 * callback returns false or null, and true at the end of the stream.
 */
package com.albenex.pss.manager.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Function;

public class FunctionUtil {

	public static boolean applyToStream(InputStream stream, Function<byte[], Boolean> f) throws IOException {
		int length = -1;
		byte[] buffer = new byte[4096];
		while ((length = stream.read(buffer)) != -1) {
			byte[] read = new byte[length];
			System.arraycopy(buffer, 0, read, 0, length);
			Boolean result = f.apply(read);
			if (result == null || !result)
				return false;
		}
		return true;
	}

}
