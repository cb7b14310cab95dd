/*
 * Describes AAC audio for RTSP as an mpeg4-generic RTP format and sends each AAC frame in a single
 * RTP packet. getFormatInfo builds the SDP format parameters from the stream's codec data and
 * returns a factory for Packetizer. Packetizer.sendFrame puts a standard RTP header and a 4-byte
 * AU header section in front of every frame.
 */
package com.albenex.pss.manager.webserver.rtsp.codec;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.webserver.rtsp.RtpFormatInfo;
import com.albenex.pss.manager.webserver.rtsp.RtpPacketizer;
import com.albenex.pss.manager.webserver.rtsp.sdp.DynamicFormatAllocator;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;

import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.util.encoders.Hex;

public class RtspAacCodec extends RtspCodec {

	public static final RtspAacCodec INSTANCE=new RtspAacCodec();

	private static class Packetizer extends RtpPacketizer {

		@Override
		public ChannelFuture sendFrame(AtomicInteger seqNoGenerator,int timestamp,long ntpTimestamp,int flags,ByteBuf data) {
			ByteBuf hdr=Unpooled.buffer(getRtpHeaderSize()+4);
			super.fillStandardHeader(hdr,true,seqNoGenerator.getAndIncrement(),timestamp,ntpTimestamp,flags);
			// Sixteen bits of AU headers follow, which is exactly one 16-bit AU header per packet.
			hdr.writeShort(0x0010); // AU headers length
			// The frame size goes in the top 13 bits and leaves a 3-bit index of zero; a 100-byte
			// frame gives 800, which is 0x0320.
			hdr.writeShort(data.readableBytes()<<3);
			// The composite buffer owns the extra reference, so the caller still holds its own
			// reference and must release it.
			return sendBuf.apply(Unpooled.wrappedBuffer(hdr,data.retain()));
		}
	}

	private RtspAacCodec() {
		// no instances
	}

	@Override
	public RtpFormatInfo getFormatInfo(AudioStreamMetadata audioMeta,DynamicFormatAllocator dfa) {
		if (audioMeta.codec==Codec.AAC) {
			StringBuilder formatAttribute=new StringBuilder();
			formatAttribute.append("streamtype=5;mode=AAC-hbr;sizeLength=13;indexLength=3;indexDeltaLength=3;constantDuration=1024");
			if (audioMeta.codecData!=null && audioMeta.codecData.length>0) {
				// Takes the top five bits of the first codec data byte; 0x12 gives 2.
				int profileLevel=(audioMeta.codecData[0] & 0xf8)>>>3;
				formatAttribute.append(";profile-level-id=").append(profileLevel);
				formatAttribute.append(";config=").append(Hex.toHexString(audioMeta.codecData));
			}
			// Advertised as mpeg4-generic with a freshly allocated dynamic payload type.
			return new RtpFormatInfo(Codec.AAC,dfa.allocDynamicFormat(),"mpeg4-generic",formatAttribute.toString(),
					audioMeta.channels,audioMeta.sampleRate,Packetizer::new);
		} else {
			return null;
		}
	}

}
