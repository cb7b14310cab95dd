/*
 * Lists mount points by reading the kernel's mountinfo table for the current process, and a test
 * main prints each one's usable space.
 */
package com.albenex.pss.util;

import com.albenex.pss.manager.util.FormatUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LinuxUtil {
	
	public static List<File> getMountpoints() throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/self/mountinfo"), StringUtil.UTF8));
		try {
			List<File> mounts = new ArrayList<>();
			String line;
			while((line = reader.readLine()) != null) {
				//.. mountpoint dirs have 4th word of "/" i.e. they are /mountpoint/xx1 in root fs
				String[] bits = line.split(" ");
				if(bits.length >= 5) {
					// In mountinfo the fourth field is the mount's root inside its filesystem and
					// the fifth is the mount point, so this keeps whole-filesystem mounts at
					// absolute paths and drops subdirectory bind mounts; lines with fewer than
					// five fields are skipped.
					if(bits[3].equals("/") && bits[4].startsWith("/")) {
						mounts.add(new File(bits[4]));
					}
				}
			}
			return mounts;
		} finally {
			reader.close();
		}
	}
	
	/**
	 * Main method for test purposes only
	 */
	public static void main(String[] args) {
		try {
			System.out.println("mountpoints:");
			for(File m: getMountpoints()) {
				long usableSpace = m.getUsableSpace();
				System.out.println("  " + m + ": useableSpace=" + usableSpace + " (" + FormatUtil.bytesToShortString(usableSpace) + ")");
			}
		} catch(Throwable t) { t.printStackTrace(); }
	}
}
