/*
 * Immutable description of one RTP format, holding the codec, formatId, dynProfileName,
 * formatAttribute, a nullable audio channel count, the clock rate and a supplier of packetizers.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.manager.model.Codec;

import java.util.function.Supplier;

public class RtpFormatInfo {
	public final Codec codec;
	public final int formatId;
	public final String dynProfileName;
	public final String formatAttribute;
	public final Integer audioChannels;
	public final int clock;
	public final Supplier<RtpPacketizer> packetizerFactory;
	
	public RtpFormatInfo(Codec codec, int formatId, String dynProfileName, String formatAttribute, Integer audioChannels, int clock, Supplier<RtpPacketizer> packetizerFactory) {
		this.codec = codec;
		this.formatId = formatId;
		this.dynProfileName = dynProfileName;
		this.formatAttribute = formatAttribute;
		this.audioChannels = audioChannels;
		this.clock = clock;
		this.packetizerFactory = packetizerFactory;
	}
}
