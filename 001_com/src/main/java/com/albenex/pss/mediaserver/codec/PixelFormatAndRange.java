/*
 * Pairs a pixel format with its colour range so that both can be passed or returned as one value.
 */
package com.albenex.pss.mediaserver.codec;

import com.albenex.codecserver.ColourRange;
import com.albenex.codecserver.PixelFormat;

public class PixelFormatAndRange {
	
	public final PixelFormat pixelFormat;
	public final ColourRange range;
	
	public PixelFormatAndRange(PixelFormat pixelFormat, ColourRange range) {
		this.pixelFormat = pixelFormat;
		this.range = range;
	}
}
