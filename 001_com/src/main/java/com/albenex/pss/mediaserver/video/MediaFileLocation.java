package com.albenex.pss.mediaserver.video;

/**
 * A run of bytes in a media file, such as one frame of a GIF or the thumbnail inside a JPEG: where
 * it starts and how long it is.
 */
public class MediaFileLocation {

	public final long offset;
	public final int length;

	public MediaFileLocation(long offset, int length) {
		this.offset = offset;
		this.length = length;
	}

	/**
	 * The offset just past the last byte.
	 */
	public long getEnd() {
		// Offset 100 and length 20 give 120, the first byte after the run; the sum is done in
		// long.
		return offset + length;
	}

	@Override
	public String toString() {
		return "MediaFileLocation[offset=" + offset + ", length=" + length + "]";
	}
}
