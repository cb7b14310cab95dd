/*
 * Maps MPEG-4 Part 2 video between stream metadata and RTP/SDP format descriptions in both
 * directions, through one shared instance. For sending, the codec data is advertised as a hex
 * config parameter, and a Packetizer prepends that same data to I-frames before fragmenting them.
 * For receiving, metadata is rebuilt from the config parameter, and a Depacketizer reassembles
 * frames from RTP packets. Both sides use isIframe.
 */
package com.albenex.pss.manager.webserver.rtsp.codec;

import com.coremedia.iso.Hex;
import com.albenex.pss.avstream.timing.StreamSynchronizationLost;
import com.albenex.pss.avstream.timing.StreamTimestampConditioner;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.manager.webserver.rtsp.RtpFormatInfo;
import com.albenex.pss.manager.webserver.rtsp.RtpReassemblingDepacketizer;
import com.albenex.pss.manager.webserver.rtsp.RtpSimpleFragmentingPacketizer;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.sdp.DynamicFormatAllocator;
import com.albenex.pss.manager.webserver.rtsp.sdp.SdpFormatInfo;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.mpeg4part2.Mpeg4Part2ExtraData;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;

import java.awt.Dimension;
import java.util.concurrent.atomic.AtomicInteger;

public class RtspMpeg4Part2Codec extends RtspCodec{
	private static final Log LOG = Log.makeLog();
	public static final RtspMpeg4Part2Codec INSTANCE = new RtspMpeg4Part2Codec();
	private static final String SDP_NAME = "MP4V-ES";
	private static final int MAX_NAL_PROBE_LENGTH = 64;
	
	private RtspMpeg4Part2Codec() {}
	
	@Override
	public RtpFormatInfo getFormatInfo(VideoStreamMetadata videoMeta, DynamicFormatAllocator dfa) {
		if (videoMeta.codec == Codec.MPEG4) {
			RtpFormatInfo formatInfo = new RtpFormatInfo(
					Codec.MPEG4,
					dfa.allocDynamicFormat(),
					SDP_NAME,
					"profile-level-id=3;config="+Hex.encodeHex(videoMeta.codecData),
					null,
					90000,
					() -> new Packetizer(videoMeta.codecData));
			return formatInfo;
		}
		return null;
	}
	
	@Override
	public RtspVideoStreamMetadata getVideoStreamMetadata(SdpFormatInfo fi, VideoDar dar) {
		// Returns null when the SDP format name is not MP4V-ES, when the config parameter is
		// missing, or when no VOL header parses from it; the last two cases are logged. The VOL
		// header supplies the dimensions, and the raw config bytes become the codec data.
		if (StringUtil.areEqual(fi.dynProfileName, SDP_NAME)) {
			String extraDataStr = fi.getAttribute("config");
			if (extraDataStr != null) {
				byte[] extraDataBytes = Hex.decodeHex(extraDataStr);
				Mpeg4Part2ExtraData extraData = new Mpeg4Part2ExtraData(extraDataBytes);
				if (extraData.volHeader != null) {
					VideoStreamMetadata vsm = new VideoStreamMetadata(
							Codec.MPEG4,// TODO: is it possible to guess Divx version from this?
							new Dimension(extraData.volHeader.width,extraData.volHeader.height), 
							dar, 
							25.0, // TODO: find a way to detect this value
							extraDataBytes);
					return new RtspVideoStreamMetadata(vsm, fi.clock, (tscond)->{return new Depacketizer(fi.formatId, tscond);});
				}else LOG.info("Cannot convert RTSP stream to VideoStreamMetadata: failed to parse VOL header");
			}else LOG.info("Cannot convert RTSP stream to VideoStreamMetadata: no config param");
		}
		return null;
	}
	
	/**
	 * Scans at most the first 64 readable bytes for two or more zero bytes followed by 0x01 and
	 * the type byte 0xb6. The top two bits of the next byte give the VOP coding type, and only
	 * type 0 returns true. For example, 00 00 01 B6 10 gives (0x10 & 0xc0) >> 6 = 0, which is
	 * true, while 00 00 01 B6 50 gives 1, which is false. Both indices are restored in finally, so
	 * the caller's buffer is left as it was.
	 */
	public static boolean isIframe(ByteBuf assembledBuffer) {
		int oldRi = assembledBuffer.readerIndex();
		int oldWi = assembledBuffer.writerIndex();
		try {
			assembledBuffer.writerIndex(Math.min(oldWi, oldRi + MAX_NAL_PROBE_LENGTH));
			int zeroCount = 0;
			// Requiring three readable bytes before each read means that once 0x01 is consumed,
			// the type byte and the byte after it are still there to read.
			while (assembledBuffer.readableBytes() >= 3) {
				switch (assembledBuffer.readUnsignedByte()) {
				case 0:
					zeroCount++;
					break;
				case 1:
					if (zeroCount >= 2) {
						int nalType = assembledBuffer.readUnsignedByte();
						if (nalType == 0xb6) {
							int firstByte = assembledBuffer.readUnsignedByte(); 
							int vopCodingType = (firstByte & 0xc0) >> 6;
							return vopCodingType == 0;
						}
						zeroCount = 0;
					}
					break;
				default:
					zeroCount = 0;
					break;
				}
			}
			return false;
		} finally {
			assembledBuffer.readerIndex(oldRi);
			assembledBuffer.writerIndex(oldWi);	
		}
	}


	private static class Packetizer extends RtpSimpleFragmentingPacketizer {
		private byte[] codecData;
		
		protected Packetizer(byte[] codecData) {
			setVideoCodecData(codecData);
		}
		
		@Override
		public void setVideoCodecData(byte[] codecData) {
			this.codecData = codecData;
		}
		
		@Override
		protected void fillHeader(ByteBuf hdr, int fragmentFlag, int fragmentNumber, int fragmentOffset,
				int seqNo, int timestamp, long ntpTimestamp, int accessUnitFlags) {
			// Bit 1 of fragmentFlag becomes the marker argument of the standard header.
			fillStandardHeader(hdr, (fragmentFlag & 0x2) != 0, seqNo, timestamp, ntpTimestamp, accessUnitFlags);
		}
		
		@Override
		public ChannelFuture sendFrame(AtomicInteger seqNoGenerator, int timestamp, long ntpTimestamp, int accessUnitFlags, ByteBuf data) {
			// Each I-frame is sent with the codec data in front of it, the same bytes advertised
			// in the SDP config parameter; other frames are sent unchanged.
			if (RtspMpeg4Part2Codec.isIframe(data)) {
				data = Unpooled.wrappedBuffer(Unpooled.wrappedBuffer(codecData), data);
			}
			return super.sendFrame(seqNoGenerator, timestamp, ntpTimestamp, accessUnitFlags, data);
		}
	}

	private static class Depacketizer extends RtpReassemblingDepacketizer {
		public Depacketizer(int payloadId, StreamTimestampConditioner tscond) {
			super(payloadId, tscond);
		}

		@Override
		protected void handleRtpPacket(
				boolean marker, 
				boolean lostPacket,
				long timestamp, 
				ByteBuf rtpPayload) throws StreamSynchronizationLost {
			// Reassembly is keyed on the RTP timestamp, with the lost flag and marker passed
			// through.
			super.reassemble(timestamp, rtpPayload, lostPacket, marker);
		}

		@Override
		protected boolean isIframe(ByteBuf assembledBuffer) {
			return RtspMpeg4Part2Codec.isIframe(assembledBuffer);
		}
	}
}
