/*
 * Reads and writes string values in the Windows registry through JNA's Advapi32Util, using
 * HKEY_CURRENT_USER unless a Root is given. A failed read is logged, as a warning when the key is
 * missing and as an error otherwise, and yields null. A failed write tries to create the key path
 * and then writes once more, so writeValue returns true only when one of the two writes succeeded.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.util.Log;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.W32Errors;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;

public class RegistryAccessWindows {

	private static final Log LOG = Log.makeLog();


	/**
	 * Wraps JNA's predefined root handles so callers pick a root without JNA types and log lines
	 * print its name.
	 */
	public static enum Root {
		HKEY_CLASSES_ROOT(WinReg.HKEY_CLASSES_ROOT),
		HKEY_CURRENT_USER(WinReg.HKEY_CURRENT_USER),
		HKEY_LOCAL_MACHINE(WinReg.HKEY_LOCAL_MACHINE),
		HKEY_USERS(WinReg.HKEY_USERS),
		HKEY_PERFORMANCE_DATA(WinReg.HKEY_PERFORMANCE_DATA),
		HKEY_PERFORMANCE_TEXT(WinReg.HKEY_PERFORMANCE_TEXT),
		HKEY_PERFORMANCE_NLSTEXT(WinReg.HKEY_PERFORMANCE_NLSTEXT),
		HKEY_CURRENT_CONFIG(WinReg.HKEY_CURRENT_CONFIG),
		HKEY_DYN_DATA(WinReg.HKEY_DYN_DATA);

		public final WinReg.HKEY key;

		private Root(WinReg.HKEY key) {
			this.key = key;
		}
	}

	public static String readValue(String key, String name) {
		return readValue(Root.HKEY_CURRENT_USER, key, name);
	}

	public static boolean writeValue(String key, String name, String value) {
		return writeValue(Root.HKEY_CURRENT_USER, key, name, value);
	}

	public static String readValue(Root root, String key, String name) {
		try {
			return Advapi32Util.registryGetStringValue(root.key, key, name);
		} catch (Exception e) {
			// HRESULT_CODE takes the Win32 error code out of the exception's HRESULT so it can be
			// compared with ERROR_FILE_NOT_FOUND.
			if ((e instanceof Win32Exception)
					&& (W32Errors.HRESULT_CODE(((Win32Exception) e).getHR().intValue()) == W32Errors.ERROR_FILE_NOT_FOUND)) {
				LOG.warn("Key not found reading registry value %s\\%s::%s", root, key, name);
			} else {
				LOG.error(e, "Error reading registry value %s\\%s::%s", root, key, name);
			}
			return null;
		}
	}

	public static boolean writeValue(Root root, String key, String name, String value) {
		try {
			Advapi32Util.registrySetStringValue(root.key, key, name, value);
			LOG.info("Wrote registry value %s\\%s::%s=%s", root, key, name, value);
			return true;
		} catch (Exception e) {
			if ((e instanceof Win32Exception)
					&& (W32Errors.HRESULT_CODE(((Win32Exception) e).getHR().intValue()) == W32Errors.ERROR_FILE_NOT_FOUND)) {
				LOG.warn("Key not found writing registry value %s\\%s::%s=%s - trying to create key...", root, key, name, value);
			} else {
				LOG.error(e, "Error writing registry value %s\\%s::%s=%s - trying to create key...", root, key, name, value);
			}

			// create the sub-key(s)
			try {
				// registryCreateKey returns false when the key already exists; then a missing key
				// was not the cause, so the write is not repeated.
				if (!Advapi32Util.registryCreateKey(root.key, key)) {
					LOG.warn("Registry key already exists %s\\%s", root, key);
					return false;
				} else {
					LOG.info("Created registry key %s\\%s", root, key);
					// drop through
				}
			} catch (Exception e1) {
				LOG.error(e1, "Error creating registry key %s\\%s", root, key);
				return false;
			}

			// try again, but only once!
			try {
				// A second failure is final, with no further key creation or retry.
				Advapi32Util.registrySetStringValue(root.key, key, name, value);
				LOG.info("Wrote registry value after key creation %s\\%s::%s=%s", root, key, name, value);
				return true;
			} catch (Exception e1) {
				LOG.error(e1, "Error writing registry value after key creation %s\\%s::%s=%s", root, key, name, value);
				return false;
			}
		}

	}

}
