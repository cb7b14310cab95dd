/*
 * Reports an unrecognised PSS sub-image format, including the rejected numeric value.
 */
package com.albenex.pss.manager.model.deviceImages;

public class BadFormat extends InvalidImageException {

	private static final long serialVersionUID = 8524812380371386651L;

	public BadFormat(long format) {
		super("Invalid PSS sub-image format" + ": " + format);
	}

}
