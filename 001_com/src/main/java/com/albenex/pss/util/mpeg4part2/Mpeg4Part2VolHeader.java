/*
 * Immutable pair of frame width and height, as read from a VOL header.
 */
package com.albenex.pss.util.mpeg4part2;

public class Mpeg4Part2VolHeader {
	public final int width; 
	public final int height;
	
	public Mpeg4Part2VolHeader(int width, int height) {
		this.width=width;
		this.height=height;
	}
	
}
