/*
 * Base class for RTP receivers. handleData checks the fixed header, filters by payload type and
 * SSRC, strips padding and CSRC entries, tracks sequence numbers and rebases timestamps before
 * handing the payload to the subclass's handleRtpPacket. Subclasses report results through
 * decodedFrame and metadataUpdated, which forward to the listener. The adapter from
 * createNettyChannelAdapter feeds each datagram in and calls release when the channel is
 * unregistered; the fields carry state from one packet to the next.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.avstream.timing.DiscardOutOfSequenceFrame;
import com.albenex.pss.avstream.timing.StreamSynchronizationLost;
import com.albenex.pss.avstream.timing.StreamTimestampConditioner;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.socket.DatagramPacket;

public abstract class RtpDepacketizer {
	/**
	 * Amount moved from the int timestamp into the long base once an adjusted timestamp exceeds
	 * twice this value.
	 */
	private static final int TIMESTAMP_STEP = 100000000;
	protected static Log LOG = Log.makeLog();

	private int expectedPayloadId;
	protected StreamTimestampConditioner tscond;

	private Integer expectedSsrc;
	/**
	 * -1 means no sequence number is expected yet.
	 */
	private int expectedSeqNo = -1;

	private int timestampAdjust;
	private boolean setTimestampAdjust;
	private long baseReportedTimestamp;

	private RtpDepacketizerListener listener;
	private boolean firedError;
	
	public RtpDepacketizer(int payloadId, StreamTimestampConditioner tscond) {
		this.expectedPayloadId = payloadId;
		this.tscond = tscond;
	}
	
	public void release() {
	}

	public ChannelInboundHandlerAdapter createNettyChannelAdapter() {
		return new ChannelInboundHandlerAdapter() {
			@Override
			public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
				if(msg instanceof DatagramPacket) {
					DatagramPacket pkt = (DatagramPacket) msg;
					try {
						handleData(pkt.content());
					} finally {
						// The datagram is released after handling, so a subclass that keeps
						// payload bytes must retain them first.
						pkt.release();
					}
				} else {
					ctx.fireChannelRead(msg);
				}
			}

			@Override
			public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
				release();
				super.channelUnregistered(ctx);
			}
		};
	}

	public void setListener(RtpDepacketizerListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Only effective before the first packet; later calls are ignored.
	 */
	public void setInitialSeqNo(int seqNo) {
		if(expectedSeqNo == -1) {
			expectedSeqNo = seqNo;
		}
	}

	/**
	 * Setting this explicitly turns off the automatic rebasing done on the first packet.
	 */
	public void setTimestampAdjust(int timestampAdjust) {
		this.setTimestampAdjust = true;
		this.timestampAdjust = timestampAdjust;
	}

	public void setExpectedSsrc(Integer expectedSsrc) {
		this.expectedSsrc = expectedSsrc;
	}

	public void handleData(ByteBuf bb) {
		// Shorter than the fixed RTP header
		if(bb.readableBytes() < 12) {
			LOG.info("Ignored RTP packet with length: %s", bb.readableBytes());
			return;
		}

		// Version must be 2 and the header extension bit clear
		short b1 = bb.readUnsignedByte();
		if((b1 & 0xD0) != 0x80) {
			LOG.info("Ignored RTP packet with invalid first byte: %x", b1 & 0xFF);
			return;
		}

		if((b1 & 0x20) != 0) {
			// Example: a 20-byte packet leaves 19 readable bytes here, so the limit is 8; a
			// padding count of 8 is rejected, while 7 is trimmed off the end and leaves 1 payload
			// byte.
			int paddingCount = bb.getUnsignedByte(bb.writerIndex() - 1);
			if(paddingCount >= bb.readableBytes() - 11) {
				LOG.info("Ignored RTP packet with excessive padding: %s of %s", paddingCount, bb.readableBytes());
				return;
			}
			bb.writerIndex(bb.writerIndex() - paddingCount);
		}

		// The low four bits give 0 to 15 CSRC entries of 4 bytes each.
		int csrcCount = b1 & 0xF;
		short b2 = bb.readUnsignedByte();
		boolean marker = (b2 & 0x80) != 0;
		int pt = (b2 & 0x7F);

		if(pt != expectedPayloadId) {
			LOG.info("Ignored RTP packet with payload %s (expected %s)", pt, expectedPayloadId);
			return;
		}

		int seqNo = bb.readUnsignedShort();
		int timestamp = bb.readInt();
		int ssrc = bb.readInt();
		
		// Example: a first RTP timestamp of 5,000,000 with an initial frame timestamp of 1,000
		// gives an adjust of -4,999,000, so that packet reports 1,000; if synchronization is lost,
		// the first packet reports 0 instead.
		if(!setTimestampAdjust) {
			setTimestampAdjust = true;
			timestampAdjust = -timestamp;

			try {
				timestampAdjust += tscond.getUnsyncedInitialFrameTimestamp();
			} catch(StreamSynchronizationLost lost) {}
		}

		timestamp += timestampAdjust;
		// Example: an adjusted 200,000,001 becomes 100,000,001 and the base grows by 100,000,000,
		// leaving the reported sum unchanged; at most one step is moved per packet.
		if(timestamp > TIMESTAMP_STEP * 2) {
			// Move part of the adjusted timestamp into the long base
			// so the int value stays small.
			timestamp -= TIMESTAMP_STEP;
			timestampAdjust -= TIMESTAMP_STEP;
			baseReportedTimestamp += TIMESTAMP_STEP;
		}

		// A null expected SSRC accepts any source.
		if((expectedSsrc != null) && expectedSsrc != ssrc) {
			LOG.info("Ignored RTP packet with ssrc %s (expected %s)", ssrc, expectedSsrc);
			return;
		}

		int csrcSkip = (csrcCount * 4);
		if(bb.readableBytes() < csrcSkip) {
			LOG.info("Ignored RTP packet with payload - csrc: %s (expected at least %s)", bb.readableBytes(), csrcSkip);
			return;
		}

		bb.skipBytes(csrcSkip);

		// Any gap, duplicate or reorder marks the packet as a skip. The first packet counts as a
		// skip unless an initial sequence number was set. 65535 is followed by an expected 0,
		// so wraparound is not flagged.
		boolean packetSkip = (seqNo != expectedSeqNo);
		// Masking to 16 bits follows the RTP sequence number wraparound.
		expectedSeqNo = (seqNo + 1) & 0xFFFF;

		try {
			handleRtpPacket(marker, packetSkip, baseReportedTimestamp + timestamp, bb);
		} catch(StreamSynchronizationLost e) {
			// Only the first loss reaches the listener; later losses are dropped silently.
			if(!firedError) {
				firedError = true;
				listener.streamSyncLost(e.getMessage());
			}
		}
	}

	protected abstract void handleRtpPacket(boolean marker, boolean packetSkip, long timestamp, ByteBuf bb) throws StreamSynchronizationLost;

	/**
	 * Delegates to the conditioner, which may throw DiscardOutOfSequenceFrame so the subclass can
	 * drop the frame.
	 */
	protected long conditionTimestamp(long reportedTimestamp) throws StreamSynchronizationLost, DiscardOutOfSequenceFrame {
		return tscond.getFrameTimestamp(reportedTimestamp);
	}

	protected void decodedFrame(RtspFrameMeta meta, ByteBuf frame) {
		if(listener != null) {
			listener.receiveFrame(meta, frame);
		} else {
			// With no listener to take the frame, its metadata is released here.
			meta.release();
		}
	}

	protected void metadataUpdated(VideoStreamMetadata videoMeta, AudioStreamMetadata audioMeta) {
		if(listener != null) {
			listener.metadataUpdated(videoMeta, audioMeta);
		}
	}

	/**
	 * Adds a reference so the payload survives the datagram release in the Netty adapter.
	 */
	protected static ByteBuf retain(ByteBuf bb) {
		bb.retain();
		return bb;
	}
}
