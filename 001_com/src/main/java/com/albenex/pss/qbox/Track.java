/*
 * Holds one track's settings as public fields; only a type of "burn" makes a burn track.
 */
package com.albenex.pss.qbox;

public class Track {
	public String type;
	public Integer num;
	public String input;
	public String format;
	public String channels;
	public String flags;
	public Integer fieldOffsetsGolombM;
	
	public boolean isBurnTrack() {
		return "burn".equals(type);
	}
}
