/*
 * Reports an unsupported version. check throws unless version is in the allowed list, so
 * check("header", 3, 1, 2) fails with "Unsupported header version: 3", and an empty list rejects
 * every version.
 */
package com.albenex.pss.manager.model.deviceImages;

import org.apache.commons.lang3.ArrayUtils;

public class BadVersion extends InvalidImageException {

	private static final long serialVersionUID = -2675822931816249222L;

	public BadVersion(String msg) {
		super(msg);
	}

	public BadVersion(String what, Object version) {
		this("Unsupported " + what + " version" + ": " + version);
	}

	public static void check(String what, int version, int... versions) throws BadVersion {
		if (!ArrayUtils.contains(versions, version)) {
			throw new BadVersion(what, version);
		}
	}

}
