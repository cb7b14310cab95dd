/*
 * One stream endpoint: URL, rank, encoding, frame rate, bitrate and a VMS-interface flag.
 */
package com.albenex.pss.manager.logic.ccaware.model.command;

public class StreamInfoAdto {
	public String unicastURL;
	public DataInterfaceRank rank;
	public String encoding;
	public float framerate;
	public int bitrate;
	public boolean isVmsDataInterface;
}
