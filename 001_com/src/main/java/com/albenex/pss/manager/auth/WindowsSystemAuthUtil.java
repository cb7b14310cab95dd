/*
 * Reads the local computer name through JNA's Kernel32Util and rethrows a Win32Exception as an
 * IOException carrying its message and cause.
 */
package com.albenex.pss.manager.auth;

import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.Win32Exception;

import java.io.IOException;

public class WindowsSystemAuthUtil {

	private WindowsSystemAuthUtil() {
		// utility class
	}

	public static String machineName() throws IOException {
		try {
			return Kernel32Util.getComputerName();
		} catch (Win32Exception e) {
			throw new IOException("Failed to retrieve machine name: " + e.getMessage(), e);
		}
	}
}
