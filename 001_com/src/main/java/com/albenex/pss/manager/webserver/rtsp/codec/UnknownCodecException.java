/*
 * A checked exception whose message names the codec as an unknown RTSP codec.
 */
package com.albenex.pss.manager.webserver.rtsp.codec;

import com.albenex.pss.manager.model.Codec;

public class UnknownCodecException extends Exception{
	private static final long serialVersionUID = 1L;
	
	public UnknownCodecException(Codec c) {
		super("Unknown RTSP codec "+c);
	}
}
