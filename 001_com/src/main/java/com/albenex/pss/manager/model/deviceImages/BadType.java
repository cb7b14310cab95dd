/*
 * Reports an unrecognised PSS image info type; the int constructor passes its decimal text to the
 * String one.
 */
package com.albenex.pss.manager.model.deviceImages;

public class BadType extends InvalidImageException {

	private static final long serialVersionUID = -6563511935559512399L;

	public BadType(String msgSuffix) {
		super("Invalid PSS image info type" + ": " + msgSuffix);
	}

	public BadType(int type) {
		this(Integer.toString(type));
	}

}
