/*
 * Reports a sub-image whose offset and length do not fit the file, formatted as offset/length
 * [fileLength].
 */
package com.albenex.pss.manager.model.deviceImages;

public class BadOffset extends InvalidImageException {

	private static final long serialVersionUID = -2566239383304873742L;

	public BadOffset(long offset, long length, long fileLength) {
		super("Invalid PSS sub-image offset" + ": " + offset + "/" + length + " [" + fileLength + "]");
	}

}
