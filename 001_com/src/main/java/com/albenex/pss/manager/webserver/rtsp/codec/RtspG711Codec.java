/*
 * Handles G.711 A-law and µ-law audio over RTP in both directions. For sending, getFormatInfo
 * picks a static or dynamic payload type and supplies a Packetizer that splits sample buffers into
 * fragments, moving the RTP and NTP timestamps forward by each fragment's sample offset. For
 * receiving, getAudioStreamMetadata recognises the format from its SDP entry and fills in defaults
 * for rate and channels. It also supplies a Depacketizer that turns each RTP payload into one
 * audio frame.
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
import com.albenex.pss.util.StringUtil;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCounted;

public class RtspG711Codec extends RtspCodec {

	public static final RtspG711Codec INSTANCE=new RtspG711Codec();

	private static class Depacketizer extends RtpDepacketizer {

		public Depacketizer(int payloadId,StreamTimestampConditioner tscond) {
			super(payloadId,tscond);
		}

		@Override
		protected void handleRtpPacket(boolean marker,boolean lostPacket,long timestamp,ByteBuf rtpPayload) throws StreamSynchronizationLost {
			try {
				// An out-of-order timestamp throws DiscardOutOfSequenceFrame, which drops only
				// this packet; StreamSynchronizationLost is passed on to the caller.
				timestamp=conditionTimestamp(timestamp);
				// The frame's release callback frees the payload reference that is handed over
				// with it.
				decodedFrame(new RtspFrameMeta(false, timestamp,
						((ReferenceCounted)rtpPayload)::release
						),retain(rtpPayload));
			} catch (DiscardOutOfSequenceFrame discard) {
				LOG.info("%s discarding out of order pcm sample",tscond.getName());
			}
		}
	}

	private static class Packetizer extends RtpSimpleFragmentingPacketizer {

		private final int channels;
		private final int sampleRate;

		public Packetizer(int channels,int sampleRate) {
			this.channels=channels;
			this.sampleRate=sampleRate;
		}


		@Override
		protected void fillHeader(ByteBuf hdr,int fragmentFlag,int fragmentNumber,int fragmentOffset,int seqNo,int timestamp,long ntpTimestamp,int accessUnitFlags) {
			// G.711 uses one byte per sample per channel, so the byte offset divided by the
			// channel count is the sample offset; stereo at offset 320 gives 160.
			int relativeTimestamp=fragmentOffset/channels;
			timestamp += relativeTimestamp;
			// Adds the same offset in 32.32 NTP fixed point: (160<<32)/8000 adds 0.02 s.
			ntpTimestamp+=(((long)relativeTimestamp) << 32)/sampleRate;
			super.fillStandardHeader(hdr,false,seqNo,timestamp,ntpTimestamp,accessUnitFlags);
		}
	}
	private RtspG711Codec() {}

	@Override
	public RtpFormatInfo getFormatInfo(AudioStreamMetadata audioMeta,DynamicFormatAllocator dfa) {
		if (audioMeta.codec==Codec.ALAW || audioMeta.codec==Codec.ULAW) {
			int formatId;
			// Static payload types 8 (PCMA) and 0 (PCMU) cover only 8 kHz mono, so any other rate
			// or channel count needs a dynamic id.
			if (audioMeta.sampleRate==8000 && audioMeta.channels==1) {
				formatId=audioMeta.codec==Codec.ALAW ? 8 : 0;
			} else {
				formatId=dfa.allocDynamicFormat();
			}
			// The format parameters carry the real rate and channel count, for example
			// "rate=16000;channels=2", because a dynamic id has no fixed values.
			RtpFormatInfo formatInfo=new RtpFormatInfo(audioMeta.codec,formatId,audioMeta.codec==Codec.ALAW ? "PCMA" : "PCMU","rate="+audioMeta.sampleRate+";channels="+audioMeta.channels,audioMeta.channels,audioMeta.sampleRate,
					()->new Packetizer(audioMeta.channels, audioMeta.sampleRate));
			return formatInfo;
		} else {
			return null;
		}
	}

	@Override
	public RtspAudioStreamMetadata getAudioStreamMetadata(SdpFormatInfo fi) {
		if (fi.formatId==8 || fi.formatId==0
				|| StringUtil.areEqual(fi.dynProfileName,"PCMA")
				|| StringUtil.areEqual(fi.dynProfileName,"PCMU")) {
			// A missing clock defaults to 8000 and is written back into fi.
			if (fi.clock==0) {
				fi.clock=8000;
			}
			// A rate attribute overrides the clock.
			int rate=fi.getAttribute("rate")!=null ?
					Integer.parseInt(fi.getAttribute("rate")) : fi.clock;
			// The channel count comes from the channels attribute, then from the SDP channel
			// count, and otherwise defaults to 1.
			int channels=fi.getAttribute("channels")!=null ?
					Integer.parseInt(fi.getAttribute("channels")) :
						fi.audioChannelCount!=null ? fi.audioChannelCount : 1;
					// Only format 0 or the name PCMU selects µ-law; static 8 or a dynamic PCMA
					// gives A-law, with eight bits per sample.
					return new RtspAudioStreamMetadata(new AudioStreamMetadata(fi.formatId!=0 &&
							!StringUtil.areEqual(fi.dynProfileName,"PCMU") ? Codec.ALAW : Codec.ULAW,rate,8,channels,null,null),
							fi.clock,tscond->new Depacketizer(fi.formatId,tscond));
		} else {
			return null;
		}
	}

}
