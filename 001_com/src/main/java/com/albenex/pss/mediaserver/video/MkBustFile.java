/*
 * Writes, for each path argument, a sibling file named with "-bust.mp4" appended that holds the
 * input's second half twice. A missing file throws, and the catch then skips all remaining
 * arguments.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.IoUtil;

import java.io.File;
import java.io.FileNotFoundException;

public class MkBustFile {

	public static void main(String[] args) {
		try {
			for (String fname : args) {
				File f = new File(fname).getAbsoluteFile();
				if (!f.exists()) {
					throw new FileNotFoundException(f.toString());
				}

				File newf = new File(f.getParent(), f.getName() + "-bust.mp4");
				long size = f.length();
				try (FileOutputStream fos = new FileOutputStream(newf)) {
					for (int i = 0; i < 2; i += 1) {
						try (FileInputStream fis = new FileInputStream(f)) {
							// Integer halving: a 1001-byte file skips 500 bytes and copies 501 on
							// each pass, giving 1002 bytes.
							fis.skip(size / 2);
							IoUtil.copyInputStreamToOutputStream(fis, fos, 4096);
						}
					}
				}
				System.out.println("Created " + newf + " from " + f);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
