package com.albenex.pss.manager.model.deviceImages;

import com.albenex.pss.manager.logic.filestore.FileStoreReadable;
import com.albenex.pss.util.ByteBufferInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Thrown when a stored CRC32 does not match the one computed over the data.
 */
public class BadCrc extends InvalidImageException {

	private static final long serialVersionUID = 1L;

	public BadCrc(String what, long got, long calculated) {
		super(String.format("Bad " + what + " CRC [got 0x%08x, calculated 0x%08x]", got, calculated));
	}

	public static void check(String dataType, FileStoreReadable readable, long expected) throws BadCrc, IOException {
		try (InputStream is = readable.read()) {
			check(dataType, is, -1, expected);
		}
	}

	/**
	 * Checks a slice [offset, offset + length) of the buffer. Works on a duplicate so the caller's
	 * position and limit are untouched.
	 */
	public static void check(String dataType, ByteBuffer bytes, int offset, int length,
			int crcOffset, long expected) throws BadCrc {
		bytes = bytes.duplicate();
		bytes.position(offset);
		bytes.limit(offset + length);
		try {
			check(dataType, new ByteBufferInputStream(bytes), crcOffset, expected);
		} catch (IOException e) {
			throw new Error("Unexpected IO Exception reading from bytes buffer", e);
		}
	}

	/**
	 * crcOffset is relative to the start of the stream. The 4 bytes there, holding the CRC itself,
	 * are skipped and counted as zeros, so a CRC stored inside the data can be verified. For
	 * example, with crcOffset 8, bytes 0 to 7 are read, then 8 to 11 hash as zero. Pass -1 to hash
	 * everything.
	 */
	private static void check(String dataType, InputStream is, int crcOffset, long expected) throws BadCrc, IOException {
		CRC32 crc = new CRC32();
		byte[] buf = new byte[4 * 1024];
		int pos = 0;
		int n;
		while (true) {
			if (pos == crcOffset) {
				n = 4;
				is.skip(n);
				Arrays.fill(buf, 0, n, (byte) 0);

			} else {
				// pos < crcOffset (suppose crcOffset != -1)
				if (pos < crcOffset) {
					// Reads only up to the CRC field so it is reached exactly at pos == crcOffset.
					n = crcOffset - pos;
					// pos > crcOffset
				} else {
					n = buf.length;
				}
				n = is.read(buf, 0, n);
				if (n <= 0) {
					long calculated = crc.getValue();
					if (expected != calculated) {
						throw new BadCrc(dataType, expected, calculated);
					}
					return;
				}
			}
			crc.update(buf, 0, n);
			pos += n;
		}
	}

}
