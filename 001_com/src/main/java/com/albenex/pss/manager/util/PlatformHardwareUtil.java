/*
 * Derives a machine identifier, prefixed by its source, from the Windows BIOS serial or from the
 * first readable of several Linux files. Both methods share the static hardwareId, so a result
 * found by either is returned by both from then on. A null result is not cached, so the lookup
 * runs again on the next call.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;
import java.util.stream.Stream;

public class PlatformHardwareUtil {

	private static String hardwareId;
	
	private PlatformHardwareUtil() {
	}
	
	static String computeWindowsHardwareId() throws ComputeHardwareException {
		if (hardwareId != null) {
			return hardwareId;
		}
		Runtime runtime = Runtime.getRuntime();
		try {
			// Tokens after the "SerialNumber" header are joined with no separator, so an output
			// line "ABC 123" yields "win-ABC123". If no token follows the header, null is
			// returned.
			Process process = runtime.exec(new String[] {"wmic","bios","get","serialnumber"});
			try (
					OutputStream ignored = process.getOutputStream();
					InputStream is = process.getInputStream();
					Scanner sc = new Scanner(is);
	        ) {
				boolean searchingForSerial = true;

				StringBuilder sb = new StringBuilder();
		    	while (sc.hasNext()) {
					String next = sc.next();
		    		if (searchingForSerial) {
		    			if ("SerialNumber".equals(next)) {
		    				searchingForSerial = false;
		    			}
		    			continue;
		    		}
		    		sb.append(next.trim());
		    	}
		    	if (sb.length() != 0) {
		    		hardwareId = "win-" + sb.toString();
		    	}
			}
		} catch (IOException e) {
			throw new ComputeHardwareException(e);
		}
		return hardwareId;
	}
	
	static String computeLinuxHardwareId() throws ComputeHardwareException {
		if (hardwareId != null) {
			return hardwareId;
		}
		try {
			File file = new File("/sys/firmware/efi/efivars/UUID-d357c710-0ada-4717-8dba-c6adc7cd2b2a");
			if (file.canRead()) {
				byte[] data = Files.readAllBytes(file.toPath());
				// efivarfs files begin with a 4-byte attribute word, so the hex covers only the
				// variable's value. A file shorter than 4 bytes makes copyOfRange throw
				// IllegalArgumentException.
				hardwareId = "efi-" + StringUtil.toHex(Arrays.copyOfRange(data, 4, data.length));
			}
			if (hardwareId == null) {
				file = new File("/sys/class/dmi/id/product_uuid");
				if (file.canRead()) {
					try (Stream<String> stream = Files.lines(file.toPath())) {
						// An empty file produces "dmi-null", which is non-null and ends the
						// fallback chain.
						hardwareId = "dmi-" + stream.findFirst().orElse(null);
					}
				}
			}
			if (hardwareId == null) {
				file = new File("/var/lib/dbus/machine-id");
				if (file.canRead()) {
					try (Stream<String> stream = Files.lines(file.toPath())) {
						hardwareId = "dbus-" + stream.findFirst().orElse(null);
					}
				}
			}
			if (hardwareId == null) {
				file = new File("/etc/machine-id");
				if (file.canRead()) {
					try (Stream<String> stream = Files.lines(file.toPath())) {
						hardwareId = "etc-" + stream.findFirst().orElse(null);
					}
				}
			}
		} catch (IOException e) {
			throw new ComputeHardwareException(e);
		}
		return hardwareId;
	}

}
