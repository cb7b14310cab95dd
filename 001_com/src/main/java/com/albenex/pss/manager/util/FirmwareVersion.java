package com.albenex.pss.manager.util;

import com.albenex.pss.util.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FirmwareVersion {
	
	private static final Log LOG = Log.makeLog();
	
	private static final String VALID_VERSION_REGEX = "V?([0-9]+)\\.([0-9]+)\\.([0-9]+)(?:\\.([0-9]+))?(?:\\.([0-9]+))?(?:-beta([0-9]+))?(?:\\+dev)?$";
	private static final Pattern FIRMWARE_VERSION_PATTERN = Pattern.compile(VALID_VERSION_REGEX);
	private static final ConcurrentHashMap <String, FirmwareVersion> versions = new ConcurrentHashMap <String, FirmwareVersion>();
	/**
	 * Must be declared after the pattern and map, as static fields initialise in order and get
	 * would otherwise see nulls.
	 */
	private static final FirmwareVersion EMPTY = FirmwareVersion.get("");

	private final String version;
	private final boolean isValid;

	/** A bigger number means a newer version.
	 * Each of up to five version components (plus one) is stored in its own 10 bit space,
	 * starting below bit 63 from highest to lowest importance.
	 * The lowest 12 bits are used for the beta number, which is considered to be before the final version. */
	private final long order;
	
	public static FirmwareVersion get(String ver) {
		if (ver == null)
			ver = "";
		// Instances are cached per string for the life of the process, so identical strings give
		// the same object.
		return versions.computeIfAbsent(ver, FirmwareVersion::new);
	}
	
	public static FirmwareVersion empty() {
		return EMPTY;
	}
	
	private FirmwareVersion(String ver) {
		version = ver;
		Matcher matcher = FIRMWARE_VERSION_PATTERN.matcher(ver);
		boolean valid = false;
		long order = 0;
		if (matcher.matches()) {
			try {
				for (int i = 1; i <= 5; ++i) {
					if (matcher.group(i) != null) {
						// Plus one so that a missing component ranks below a present zero: 1.2.3
						// sorts before 1.2.3.0.
						int component = Integer.parseInt(matcher.group(i)) + 1;
						if ((component & ~0x3FF) != 0) 
							throw new IllegalArgumentException("Version component too big: " + component);
						// Component i sits at bit 63 - 10*i, e.g. major 2 gives 3 << 53; the fifth
						// ends at bit 13, above the 12 beta bits.
						order += (long) component << (63 - (i * 10));
					}
				}
				if (matcher.group(6) != null) {
					int component = Integer.parseInt(matcher.group(6));
					if ((component & ~0xFFF) != 0 || component == 0xFFF)  // final version should come after all betas
						throw new IllegalArgumentException("Version beta too big: " + component);
					order += component;  /* beta component takes factor ^0 */
				} else {
					// 0xFFF is larger than any allowed beta, e.g. 1.0.0 ranks above
					// 1.0.0-beta4094.
					order += 0xFFF; /* handle beta versions before non-beta ones,
									   so that the absence of a beta part comes after
									   fully-populated beta parts. */
				}
				
				valid = true;
			} catch(Throwable t) {
				LOG.error(t, "Error parsing version %s", ver);
			}
		}
		isValid = valid;
		this.order = order;
	}
	
	public String toString() {
		return version;
	}
	
	public boolean isValid() {
		return isValid;
	}
	
	/** Compares two version strings. If one cannot be parsed, returns false. */
	public static boolean isNewerIgnoreInvalid(String v1, String v2) {
		FirmwareVersion fv1 = FirmwareVersion.get(v1);
		FirmwareVersion fv2 = FirmwareVersion.get(v2);
		return fv1.isValid && fv2.isValid && fv1.order > fv2.order;
	}
	
	/** Compares two version objects. If one is invalid, returns false. */
	public static boolean isNewerIgnoreInvalid(FirmwareVersion v1, FirmwareVersion v2) {
		return v1 != null && v2 != null && v1.isValid && v2.isValid && v1.order > v2.order;
	}
	
	public static int comparePreferValid(String v1, String v2) {
		FirmwareVersion fv1 = FirmwareVersion.get(v1);
		FirmwareVersion fv2 = FirmwareVersion.get(v2);
		
		if (fv1.isValid && fv2.isValid)
			return Long.compare(fv1.order, fv2.order);
		else
			return fv1.isValid ? 1 : fv2.isValid ? -1 : 0;
	}

}
