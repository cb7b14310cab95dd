/*
 * Maps MPEG audio layers 2 and 3 between stream metadata and RTP/SDP descriptions on the fixed
 * payload type 14, with a 90000 clock. Outgoing frames go through a Packetizer that adds a 4-byte
 * header to each packet. Incoming packets go through a Depacketizer that drops that header, splits
 * the payload into whole audio frames and gives each frame its own timestamp.
 */
package com.albenex.pss.manager.webserver.rtsp.codec;

import com.albenex.pss.avstream.timing.DiscardOutOfSequenceFrame;
import com.albenex.pss.avstream.timing.StreamSynchronizationLost;
import com.albenex.pss.avstream.timing.StreamTimestampConditioner;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.webserver.rtsp.RtpDepacketizer;
import com.albenex.pss.manager.webserver.rtsp.RtpFormatInfo;
import com.albenex.pss.manager.webserver.rtsp.RtpSimpleFragmentingPacketizer;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.sdp.DynamicFormatAllocator;
import com.albenex.pss.manager.webserver.rtsp.sdp.SdpFormatInfo;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.mp3.MpegAudioFrameInfo;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCounted;

public class RtspMpegAudioCodec extends RtspCodec{
	private static final Log LOG = Log.makeLog();
	public static final RtspMpegAudioCodec INSTANCE = new RtspMpegAudioCodec();

	private RtspMpegAudioCodec() {}

	@Override
	public RtpFormatInfo getFormatInfo(AudioStreamMetadata audioMeta, DynamicFormatAllocator dfa) {
		if (!(audioMeta.codec == Codec.MP2 || audioMeta.codec == Codec.MP3)) {
			return null;
		}
		// Layer is 2 for MP2 and 3 for MP3, so an MP3 stream at 44100 Hz yields
		// layer=3;samplerate=44100.
		String attr = "layer="+(audioMeta.codec == Codec.MP2 ? "2" : "3")+";samplerate="+audioMeta.sampleRate;
		RtpFormatInfo formatInfo = new RtpFormatInfo(
				audioMeta.codec,
				14,
				"MPA",
				attr,
				audioMeta.channels,
				90000,
				()->{return new Packetizer();});
		return formatInfo;
	}

	@Override
	public RtspAudioStreamMetadata getAudioStreamMetadata(SdpFormatInfo fi) {
		// Matches either the static payload type 14 or the name MPA. A missing layer defaults to
		// 2, a missing sample rate to 48000 and missing channels to 1, and any layer other than 3
		// maps to MP2.
		if (fi.formatId == 14 || StringUtil.areEqual(fi.dynProfileName,"MPA")) {
			String layerStr = fi.getAttribute("layer");
			int layer = layerStr == null ? 2 : Integer.parseInt(layerStr);
			String sampleRateStr = fi.getAttribute("samplerate");
			int sampleRate = sampleRateStr == null ? 48000 : Integer.parseInt(sampleRateStr);
			if (layerStr == null || sampleRateStr == null) {
				LOG.warn("SDP doesn't include all MPEG audio information; assuming layer %s, sample rate %s",layer,sampleRate);
			}
			int channels = fi.audioChannelCount != null ? fi.audioChannelCount : 1;
			return new RtspAudioStreamMetadata(
					new AudioStreamMetadata(layer == 3 ? Codec.MP3 : Codec.MP2, sampleRate, 16, channels, null, null),
					90000,
					(tscond)->{return new Depacketizer(fi.formatId,tscond, 90000);});
		}else {
			return super.getAudioStreamMetadata(fi);
		}
	}

	private static class Packetizer extends RtpSimpleFragmentingPacketizer {
		/**
		 * Is true only until the first header is filled, so only the first packet of the stream
		 * gets true as the marker argument.
		 */
		private boolean firstFrame = true;

		@Override
		protected int getExtraHeaderSize() {
			return 4;
		}

		@Override
		protected void fillHeader(
				ByteBuf hdr, int fragmentFlag, int fragmentNumber,
				int fragmentOffset, int seqNo, int timestamp, long ntpTimestamp, int accessUnitFlags) {
			fillStandardHeader(hdr, firstFrame, seqNo, timestamp, ntpTimestamp, accessUnitFlags);
			firstFrame = false;
			// These are the 4 extra bytes declared above: a zero 16-bit word followed by the
			// fragment's byte offset within the frame.
			hdr.writeShort(0);
			hdr.writeShort(fragmentOffset);
		}
	}

	private static class Depacketizer extends RtpDepacketizer{
		private final int clock;
		private final MpegAudioFrameInfo parser = new MpegAudioFrameInfo();
		public Depacketizer(int payloadId,StreamTimestampConditioner tscond,int clock) {
			super(payloadId, tscond);
			this.clock = clock;
		}

		@Override
		protected void handleRtpPacket(boolean marker, boolean lostPacket, long timestamp, ByteBuf rtpPayload) throws StreamSynchronizationLost {
			if (rtpPayload.readableBytes() <= 4) {
				return;// empty frame; ignore lost packet and other flags
			}
			// These match the 4 bytes the Packetizer writes after the standard header.
			rtpPayload.skipBytes(4);//TODO : find out why format is different than in other codecs
			while (rtpPayload.readableBytes() > 10) {
				// Peeks at the 32-bit frame header without moving the reader index. Splitting
				// stops at the first header that fails to parse or whose frame is not wholly in
				// the payload.
				int word = rtpPayload.getInt(rtpPayload.readerIndex());
				if (!parser.parse(word) || rtpPayload.readableBytes() < parser.frameSize) {
					LOG.warn("Failed to decode Mpeg audio frame (%s bytes)", rtpPayload.readableBytes());
					return;
				}
				try {
					// Conditioning runs before the slice is retained, so a discarded frame leaves
					// no extra reference behind.
					long conditionedTimestamp = conditionTimestamp(timestamp);
					ByteBuf frame = rtpPayload.slice(rtpPayload.readerIndex(), parser.frameSize);
					frame.retain();// the slice above doesn't increment the reference count, so retain it for the release() in RtspFrameMeta
					decodedFrame(
							new RtspFrameMeta(
									false,
									conditionedTimestamp,
									((ReferenceCounted) frame)::release),
							frame);
				}catch (DiscardOutOfSequenceFrame discard) {
					LOG.info("%s discarding out of order audio data",tscond.getName());
				}
				// Runs even when the frame was discarded, so the next frame is still found.
				rtpPayload.skipBytes(parser.frameSize);
				// Moves the timestamp on by the frame's duration in clock ticks. For example, 1152
				// samples at 44100 Hz on a 90000 clock adds 1152*90000/44100 = 2351 after integer
				// division.
				timestamp += (long) parser.samplesPerFrame * clock / parser.sampleRate;
			}
		}
	}
}
