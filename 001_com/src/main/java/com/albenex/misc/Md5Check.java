/*
 * Computes a CRC-32 checksum of one fixed file path and prints it in hexadecimal. It exits with
 * status -1 if the file is absent.
 */
package com.albenex.misc;

import com.albenex.pss.util.FileInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.zip.CRC32;

public class Md5Check {
	private static final int BUFFER_SIZE = 256;

	public static final void main(String... args) throws Throwable {
		String filename = "/tmp/pss-setup-mywitness-3-0-10.exe";
		File file = new File(filename);
		if (!file.exists()) {
			System.err.println("Sorry - I cannot find this file: " + filename);
			System.exit(-1);
		}

		System.out.println("Calculating checksum...");
		long crc = calculateCrc(file);
		// %x prints the unsigned 32-bit CRC value that the long holds.
		System.out.format("Checksum=%x\n", crc);
	}

	/**
	 * Reads the file in 256-byte chunks and feeds the CRC only the bytes each read returned. The
	 * stream is closed even when reading fails, and any error from close is ignored.
	 */
	private static long calculateCrc(File file) throws Throwable {
		InputStream is = new BufferedInputStream(new FileInputStream(file));
		try {
			CRC32 crc = new CRC32();
			byte[] buf = new byte[BUFFER_SIZE];
			int len;
			while ((len = is.read(buf)) != -1) {
				crc.update(buf, 0, len);
			}

			return crc.getValue();
		}
		finally {
			try {
				is.close();
			}
			catch (Throwable e) {
				// IGNORED
			}
		}
	}
}
