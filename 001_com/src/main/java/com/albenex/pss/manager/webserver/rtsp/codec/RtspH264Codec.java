/*
 * Converts H.264 video between the server's length-prefixed access units and RTP packets. The
 * packetizer splits each frame into NAL units. It drops SEI and adds SPS/PPS from the extra data
 * before IDR slices unless the frame carries its own. It then sends the units as single-NAL,
 * STAP-A or FU-A packets no larger than maxRtpPacketSize. The depacketizer reverses this: it
 * rebuilds FU-A fragments, splits STAP-A packets, folds SPS/PPS into its extra data, and joins
 * slices that share an RTP timestamp into one access unit for decodedFrame. Each path retains the
 * Netty buffers it forwards and releases the ones it drops.
 */
package com.albenex.pss.manager.webserver.rtsp.codec;

import com.albenex.pss.avstream.timing.DiscardOutOfSequenceFrame;
import com.albenex.pss.avstream.timing.StreamSynchronizationLost;
import com.albenex.pss.avstream.timing.StreamTimestampConditioner;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.manager.webserver.rtsp.RtpDepacketizer;
import com.albenex.pss.manager.webserver.rtsp.RtpFormatInfo;
import com.albenex.pss.manager.webserver.rtsp.RtpPacketizer;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.sdp.DynamicFormatAllocator;
import com.albenex.pss.manager.webserver.rtsp.sdp.SdpFormatInfo;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.h264.H264ExtraData;
import com.albenex.pss.util.h264.H264Util;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.util.ReferenceCounted;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class RtspH264Codec extends RtspCodec {

	public static final RtspH264Codec INSTANCE = new RtspH264Codec();
	
	private static final Log LOG = Log.makeLog();
	
	private static final String H264_NAME = "H264";
	
	private RtspH264Codec() {
		
	}

	@Override
	public RtpFormatInfo getFormatInfo(VideoStreamMetadata videoMeta, DynamicFormatAllocator dfa) {
		// Any codec other than H.264 gets null. The format uses the 90 kHz video clock, and
		// packetization-mode=1 is the non-interleaved mode that allows the STAP-A and FU-A packets
		// built below.
		if (videoMeta.codec == Codec.H264) {
			H264ExtraData extraData = H264ExtraData.fromCodecExtraData(videoMeta.codecData);
			// When the codec data does not parse as H.264 extra data, the packetizer factory is
			// null.
			return new RtpFormatInfo(Codec.H264, dfa.allocDynamicFormat(), H264_NAME,
					"packetization-mode=1", null, 90000,
					extraData == null ? null : () -> new Packetizer(extraData));
		}
		return null;
	}
		
	@Override
	public RtspVideoStreamMetadata getVideoStreamMetadata(SdpFormatInfo fi, VideoDar dar) {
		// Formats are matched by their dynamic profile name, not by payload id.
		if (!StringUtil.areEqual(fi.dynProfileName, H264_NAME)) {
			return null;
		}
		
		try {
			H264ExtraData extraData = fi.toH264ExtraData();
			VideoStreamMetadata vsm = H264Util.extraDataToVideoMetadata(extraData, dar);
			return new RtspVideoStreamMetadata(vsm, fi.clock,
					tscond -> new Depacketizer(fi.formatId, tscond, vsm));
		}
		catch (Throwable t) {
			LOG.error(t, "Error decoding Rtsp H264 format info");
		}
		
		return null;
	}
	
	private static class Packetizer extends RtpPacketizer {

		/**
		 * These are built from the extra data and are only ever added to a frame's NAL list ahead
		 * of an IDR slice.
		 */
		private List<ByteBuf> extraDataPps;
		private ByteBuf extraDataSps;
		
		public Packetizer(H264ExtraData extraData) {
			updateExtraData(extraData);
		}
		
		@Override
		public void setVideoCodecData(byte[] codecData) {
			updateExtraData(H264ExtraData.fromCodecExtraData(codecData));
		}
		
		private void updateExtraData(H264ExtraData extraData) {
			// Unparseable codec data leaves the previous SPS/PPS in place.
			if (extraData != null) {
				extraDataPps = extraData.getPpses().stream().map(Unpooled::wrappedBuffer).collect(Collectors.toList());
				extraDataSps = extraData.getSps() == null ? null : Unpooled.wrappedBuffer(extraData.getSps());
			}
		}
		
		@Override
		public ChannelFuture sendFrame(AtomicInteger seqNoGenerator, int timestamp, long ntpTimestamp, int accessUnitFlags, ByteBuf data) {
			// The input is a sequence of 4-byte big-endian lengths, each followed by its NAL unit;
			// the method returns the future of the last packet sent, or null if the frame held no
			// NAL units.
			ChannelFuture sentFuture = null;
			
			ArrayList<ByteBuf> nals = new ArrayList<>();
			
			int position = data.readerIndex();
			boolean spsPrepended = false;
			boolean ppsPrepended = false;
			// The loop runs only while 4 bytes remain for a length field. For example, with 20
			// readable bytes and a first length of 10, the next length is read at offset 14.
			for (int nalLength; position <= data.writerIndex() - 4; position += 4 + nalLength) {
				nalLength = data.getInt(position);
				// The low five bits of the NAL header give the type: 5 is an IDR slice, 6 is SEI,
				// 7 is SPS and 8 is PPS.
				int nalType = data.getByte(position + 4) & 0x1F;
				boolean sendNal = true;
				switch (nalType) {
					case 5:
						// prepend PPS and SPS from extra data
						if (!spsPrepended && extraDataSps != null) {
							nals.add(extraDataSps);
							spsPrepended = true;
						}
						if (!ppsPrepended) {
							nals.addAll(extraDataPps);
							ppsPrepended = true;
						}
						break;
						
					case 6:
						// drop SEI
						sendNal = false;
						break;
						
					case 7:
						// stream carries its own SPS; don't prepend the one from extra data
						spsPrepended = true;
						break;
						
					case 8:
						// stream carries its own PPS; don't prepend the ones from extra data
						ppsPrepended = true;
						break;
				}
				
				if (sendNal) {
					// A length that runs past the end of the buffer is clipped to the bytes
					// actually present.
					ByteBuf nal = data.slice(position + 4, Math.min(data.writerIndex() - position - 4, nalLength));
					nals.add(nal);
				}
			}
			
			// aggFirstNal is the index of the first NAL in the pending STAP-A. aggNalTotalLength
			// is that packet's projected size (RTP header, 1 STAP-A byte, then 2 length bytes plus
			// payload per NAL), and 0 means nothing is pending.
			int aggFirstNal = 0;
			int aggNalTotalLength = 0;
			for (int i=0; i<nals.size(); i++) {
				ByteBuf nal = nals.get(i);
				int unitLength = nal.readableBytes();
				
				// check whether we already have multiple NALs that won't fit with this one
				if (aggNalTotalLength > 0 && aggNalTotalLength + 2 + unitLength > maxRtpPacketSize) {
					// A group of one is sent as a plain single-NAL packet.
					if (i == aggFirstNal + 1) {
						sentFuture = sendNalUnfragmented(seqNoGenerator, timestamp, ntpTimestamp, accessUnitFlags, nals.get(i - 1), false);
					}
					else {
						sentFuture = sendMultiNalPacket(seqNoGenerator, timestamp, ntpTimestamp, accessUnitFlags, nals.subList(aggFirstNal, i), false);
					}
					aggNalTotalLength = 0;
				}
				
				// check whether this NAL must be sent alone because other ones have left over or it's too large
				boolean lastNal = i == nals.size() - 1;
				// This reads as (nothing pending and last) or (too big to join the group). A lone
				// final NAL is never wrapped in a STAP-A. In the example above the 1500-byte NAL
				// then exceeds 12+1500, so it is fragmented and carries the marker.
				if (aggNalTotalLength <= 0 && lastNal || aggNalTotalLength + 2 + unitLength > maxRtpPacketSize) {
					if (getRtpHeaderSize() + unitLength <= maxRtpPacketSize) {
						sentFuture = sendNalUnfragmented(seqNoGenerator, timestamp, ntpTimestamp, accessUnitFlags, nal, lastNal);
					}
					else {
						sentFuture = sendNalFragmented(seqNoGenerator, timestamp, ntpTimestamp, accessUnitFlags, nal, lastNal);
					}
				}
				else {
					// This starts a new group at the RTP header plus the 1-byte STAP-A header.
					if (aggNalTotalLength == 0) {
						// make space for aggregation header
						aggFirstNal = i;
						aggNalTotalLength = getRtpHeaderSize() + 1;
					}
					// add space for length
					aggNalTotalLength += 2 + unitLength;
					// Sending is deferred until the group is full or the NALs run out.
					continue;
				}
			}
			
			// check whether we ended up with an aggregation
			if (aggNalTotalLength > 0) {
				sentFuture = sendMultiNalPacket(seqNoGenerator, timestamp, ntpTimestamp, accessUnitFlags, nals.subList(aggFirstNal, nals.size()), true);
			}
			
			return sentFuture;
		}
		
		/**
		 * The marker bit is set only for the frame's last NAL. The NAL is retained because the
		 * composite buffer releases its parts once it has been sent.
		 */
		ChannelFuture sendNalUnfragmented(AtomicInteger seqNoGenerator, int timestamp, long ntpTimestamp, int accessUnitFlags, ByteBuf nal, boolean lastNal) {
			ByteBuf hdr = Unpooled.buffer(getRtpHeaderSize());
			fillStandardHeader(hdr, lastNal, seqNoGenerator.getAndIncrement(), timestamp, ntpTimestamp, accessUnitFlags);
			ByteBuf rtpPacket = Unpooled.wrappedBuffer(hdr, nal.retain());
			return sendBuf.apply(rtpPacket);
		}
		
		ChannelFuture sendNalFragmented(AtomicInteger seqNoGenerator, int timestamp, long ntpTimestamp, int accessUnitFlags, ByteBuf nal, boolean lastNal) {
			// This consumes the NAL header, so the fragments carry only the bytes after it.
			byte nalHeader = nal.readByte();
			
			// The FU indicator keeps the original NRI bits and uses type 28, which is FU-A.
			byte fuIndicator = (byte)((nalHeader & 0x60) | 28);
			// The FU header carries the original NAL type with the start bit 0x80 set.
			byte fuHeader = (byte)((nalHeader & 0x1F) | 0x80);
			
			int headerSize = getRtpHeaderSize() + 2;
			// Example: max 1400 and header 12 give 1386 payload bytes, so a 3000-byte NAL (2999
			// after its header) goes out as fragments of 1386, 1386 and 227 bytes.
			int maxPayloadSize = maxRtpPacketSize - headerSize;
			
			ChannelFuture sentFuture = null;
			
			boolean lastFragment = false;
			while (nal != null) {
				ByteBuf thisData;
				// The final fragment sets the end bit 0x40. It carries the marker only if this NAL
				// ends the frame.
				if (nal.readableBytes() <= maxPayloadSize) {
					thisData = nal;
					nal = null;
					lastFragment = lastNal;
					fuHeader |= 0x40;
				}
				else {
					// Each slice shares the NAL's reference count and is retained for its own
					// packet.
					thisData = nal.slice();
					thisData.writerIndex(maxPayloadSize);
					nal.readerIndex(nal.readerIndex() + maxPayloadSize);
				}
				
				ByteBuf hdr = Unpooled.buffer(headerSize);
				fillStandardHeader(hdr, lastFragment, seqNoGenerator.getAndIncrement(), timestamp, ntpTimestamp, accessUnitFlags);
				hdr.writeByte(fuIndicator);
				hdr.writeByte(fuHeader);
				ByteBuf rtpPacket = Unpooled.wrappedBuffer(hdr, thisData.retain());
				sentFuture = sendBuf.apply(rtpPacket);
				
				// The start bit is cleared so that only the first fragment carries it.
				fuHeader &= 0x7F;
			}
			
			return sentFuture;
		}
		
		ChannelFuture sendMultiNalPacket(AtomicInteger seqNoGenerator, int timestamp, long ntpTimestamp, int accessUnitFlags, List<ByteBuf> nals, boolean lastNal) {
			// The STAP-A header takes the highest NRI among the aggregated NALs.
			int nri = 0;
			for (ByteBuf nal : nals) {
				nri = Math.max(nri, nal.getByte(nal.readerIndex()) & 0x60);
			}

			// The buffer array holds one header slot, plus a 2-byte length and a NAL for each
			// aggregated unit.
			ByteBuf[] bufs = new ByteBuf[1 + 2 * nals.size()];
			int inal = 0;
			
			ByteBuf hdr = Unpooled.buffer(getRtpHeaderSize() + 1);
			fillStandardHeader(hdr, lastNal, seqNoGenerator.getAndIncrement(), timestamp, ntpTimestamp, accessUnitFlags);
			hdr.writeByte((byte)(nri | 24));
			bufs[inal++] = hdr;

			for (ByteBuf nal : nals) {
				ByteBuf nalHdr = Unpooled.buffer(2);
				// Lengths fit in 16 bits because sendFrame only aggregates NALs small enough to
				// fit in one packet.
				nalHdr.writeShort(nal.readableBytes());
				bufs[inal++] = nalHdr;
				bufs[inal++] = nal.retain();
			}
			
			ByteBuf rtpPacket = Unpooled.wrappedBuffer(bufs);
			return sendBuf.apply(rtpPacket);
		}
	}
	
	private static class Depacketizer extends RtpDepacketizer {

		private final String name;
		
		/**
		 * This holds the payload slices of the FU-A in progress; a fragmentsLength of 0 means no
		 * FU-A is in progress.
		 */
		private final ArrayList<ByteBuf> fragments = new ArrayList<>();
		private int fragmentsLength;

		private VideoStreamMetadata reportedMetadata;
		private H264ExtraData extraData;
		/**
		 * When true, every I-frame access unit gets all known PPSes prepended. It is set when the
		 * initial extra data lacks SPS or PPS, or when a PPS changes later.
		 */
		private boolean variantPps;
		
		private boolean accessUnitIframe;
		private long nalTimestamp;
		private long accessUnitTimestamp;
		/**
		 * This gathers the length-prefixed NALs that share accessUnitTimestamp until the marker or
		 * a timestamp change flushes them.
		 */
		private ByteBuf accessUnitBuffer;
		
		/**
		 * When set, continuation packets are ignored until the next FU-A start, after a broken
		 * fragment sequence.
		 */
		private boolean droppingFuaTail;

		public Depacketizer(int payloadId, StreamTimestampConditioner tscond, VideoStreamMetadata reportedMetadata) {
			super(payloadId, tscond);
			
			this.name = tscond.getName();
			
			this.reportedMetadata = reportedMetadata;
			
			extraData = H264ExtraData.fromCodecExtraData(reportedMetadata.codecData).duplicate();
			variantPps = !extraData.hasSpsAndPps();
		}

		@Override
		protected void handleRtpPacket(boolean marker, boolean lostPacket, 
				long timestamp, ByteBuf packet) throws StreamSynchronizationLost {
			if (packet.readableBytes() < 1) {
				LOG.trace("%s: short RTP packet received", name);
				return;
			}
			
			// This reads the NAL header, or the STAP-A/FU indicator, and advances past it.
			int nalType = packet.readUnsignedByte();
			switch (nalType & 0x1F) {
				// STAP-A aggregation
				case 24:
					if (lostPacket) {
						if (fragmentsLength == 0) {
							LOG.trace("%s: lost packet before STAP_A", name);
						}
						else {
							LOG.trace("%s: lost packet before STAP_A; discarded %s bytes", name, fragmentsLength);
						}
						discardFragments();
					}
					else if (fragmentsLength > 0) {
						LOG.trace("%s: unexpected discarded %s bytes before STAP_A", name, fragmentsLength);
						discardFragments();
					}

					List<ByteBuf> nals = new ArrayList<>();

					// Each entry is a 2-byte length followed by that many bytes. Parsing stops at
					// a truncated entry, or once 2 or fewer bytes remain.
					while (packet.readableBytes() > 2) {
						int nalLength = packet.readUnsignedShort();
						if (nalLength > packet.readableBytes()) {
							break;
						}
						ByteBuf nal = packet.slice(packet.readerIndex(), nalLength);
						// Each slice is retained separately because handleNal releases or takes
						// over every NAL it is given.
						nal.retain();
						nals.add(nal);
						packet.skipBytes(nalLength);
					}
					
					for (int i=0; i<nals.size(); i++) {
						// Only the last NAL of the aggregate inherits the RTP marker.
						handleNal(marker && i + 1 == nals.size(), timestamp, nals.get(i), false);
					}
					break;
					
				// FU-A fragmentation
				case 28:
					if (packet.readableBytes() < 1) {
						LOG.trace("%s: short FU_A packet received", name);
						return;
					}
					
					int fuHeader = packet.readUnsignedByte();
					if ((fuHeader & 0x80) != 0) {
						// FU Start
						if (lostPacket) {
							if (fragmentsLength == 0) {
								LOG.trace("%s: lost packet before FU_A", name);
							}
							else {
								LOG.trace("%s: lost packet before FU_A; discarded %s bytes", name, fragmentsLength);
							}
							discardFragments();
						}
						else if (fragmentsLength > 0) {
							LOG.trace("%s: unexpected discarded %s bytes before FU_A", name, fragmentsLength);
							discardFragments();
						}
						
						// The FU header byte is rewritten in place into the rebuilt NAL header,
						// and reading is rewound to it. Example: indicator 0x7C and FU header 0x85
						// give 0x65, an IDR slice with NRI 0x60.
						int nalStart = packet.readerIndex() - 1;
						nalTimestamp = timestamp;
						droppingFuaTail = false;
						packet.readerIndex(nalStart);
						packet.setByte(nalStart, (fuHeader & 0x1F) | (nalType & 0x60));
					}
					else {
						// FU Continuation or End
						if (droppingFuaTail) {
							return;
						}

						// A continuation with no start is dropped, together with the rest of that
						// fragmented NAL.
						if (fragmentsLength == 0) {
							if (lostPacket) {
								LOG.trace("%s: lost packet; missed start of FU_A; discarding %s bytes", name, packet.readableBytes());
							}
							else {
								LOG.trace("%s: unexpected start of FU_A missing; discarding %s bytes", name, packet.readableBytes());
							}
							droppingFuaTail = true;
							return;
						}
						
						if (lostPacket) {
							LOG.trace("%s: lost packet; lost part of FU_A; discarding %s bytes", name, packet.readableBytes());
							droppingFuaTail = true;
							discardFragments();
							return;
						}
						
						// Every fragment of one NAL must carry the start packet's timestamp.
						if (timestamp != nalTimestamp) {
							LOG.trace("%s: unexpected time step within FU_A; discarding %s bytes", name, packet.readableBytes());
							droppingFuaTail = true;
							discardFragments();
							return;
						}
					}
					
					if (packet.readableBytes() > 0) {
						// The packet is retained once for the slice kept in fragments.
						// discardFragments, or the composite built below, releases it.
						packet.retain();
						fragments.add(packet.slice());
						fragmentsLength += packet.readableBytes();
					}
					
					// The end bit joins the fragments without copying, into a composite of up to
					// 1024 components.
					if (fragmentsLength > 0 && (fuHeader & 0x40) != 0) {
						ByteBuf nal = Unpooled.wrappedBuffer(1024, fragments.toArray(new ByteBuf[fragments.size()]));
						fragmentsLength = 0;
						fragments.clear();
						handleNal(marker, timestamp, nal, true);
					}
					break;
					
				default:
					if (lostPacket) {
						if (fragmentsLength == 0) {
							LOG.trace("%s: lost packet before NAL", name);
						}
						else {
							LOG.trace("%s: lost packet before NAL; discarded %s bytes", name, fragmentsLength);
						}
						discardFragments();
					}
					else if (fragmentsLength > 0) {
						LOG.trace("%s: unexpected discarded %s bytes before NAL", name, fragmentsLength);
						discardFragments();
					}

					// Reading is rewound one byte so the NAL header stays part of the NAL.
					packet.readerIndex(packet.readerIndex() - 1);
					handleNal(marker, timestamp, retain(packet), true);
					break;
			}
		}
		
		private void handleNal(boolean isLastNalOfAccessUnit, long timestamp, ByteBuf nalUnit, boolean hasSpaceToPrependLength) throws StreamSynchronizationLost {
			if (nalUnit.isReadable()) {
				int nalType = nalUnit.getByte(nalUnit.readerIndex()) & 0x1F;
				// SEI is dropped, and SPS/PPS are absorbed into extraData instead of being
				// forwarded. Only slice and other NAL types reach an access unit.
				switch (nalType) {
					default:
						decodedNal(isLastNalOfAccessUnit, false, timestamp, nalUnit, hasSpaceToPrependLength);
						break;
						
					case 5:
						decodedNal(isLastNalOfAccessUnit, true, timestamp, nalUnit, hasSpaceToPrependLength);
						break;
						
					case 6:
						nalUnit.release();
						break;
						
					case 7:
						extraData.updateSps(nalUnit.nioBuffer());
						nalUnit.release();
						break;
						
					case 8:
						boolean hadFullData = extraData.hasSpsAndPps();
						// When updatePps reports true, a PPS that completes SPS+PPS for the first
						// time publishes new metadata. If both were already present, the PPS is
						// marked as varying.
						if (extraData.updatePps(nalUnit.nioBuffer())) {
							if (!hadFullData) {
								if (extraData.hasSpsAndPps()) {
									updateMetadata();
								}
							}
							else {
								variantPps = true;
							}
						}
						nalUnit.release();
						break;
				}
			}
			else {
				LOG.trace("%s: unexpected empty NAL", name);
				nalUnit.release();
			}
		}
		
		private void decodedNal(boolean isLastNalOfAccessUnit, boolean iframe, long timestamp, ByteBuf nalUnit, boolean hasSpaceToPrependLength) throws StreamSynchronizationLost {
			ByteBuf nalUnitWithLengthPrefix;
			int nalLength = nalUnit.readableBytes();
			// The 4 bytes before the NAL are overwritten with its length so no copy is needed.
			// Those bytes have already been read, for example the RTP header of a single-NAL
			// packet.
			if (hasSpaceToPrependLength && nalUnit.readerIndex() >= 4) {
				nalUnit.readerIndex(nalUnit.readerIndex() - 4);
				nalUnit.setInt(nalUnit.readerIndex(), nalLength);
				nalUnitWithLengthPrefix = nalUnit;
			}
			else {
				ByteBuf nalLengthBuf = Unpooled.buffer(4);
				nalLengthBuf.writeInt(nalLength);
				nalUnitWithLengthPrefix = Unpooled.wrappedBuffer(nalLengthBuf, nalUnit);
			}
			
			// A new timestamp closes the previous access unit even if its marker was never seen.
			if (accessUnitTimestamp != timestamp && accessUnitBuffer != null) {
				pushDecodedAccessUnit();
			}
			
			// prepend all known PPSes to an I-frame when the PPS may vary
			if (iframe && variantPps && accessUnitBuffer == null) {
				List<ByteBuffer> ppses = extraData.getPpses();
				int totalLength = ppses.size() * 4 + ppses.stream().mapToInt(pps -> pps.remaining()).sum();
				ByteBuf prefix = Unpooled.buffer(totalLength);
				ppses.forEach(bb -> {
					prefix.writeInt(bb.remaining());
					prefix.writeBytes(bb.duplicate());
				});
				nalUnitWithLengthPrefix = Unpooled.wrappedBuffer(prefix, nalUnitWithLengthPrefix);
			}

			accessUnitBuffer = accessUnitBuffer == null ? nalUnitWithLengthPrefix : Unpooled.wrappedBuffer(accessUnitBuffer, nalUnitWithLengthPrefix);
			accessUnitTimestamp = timestamp;
			// The I-frame flag reflects the most recently added NAL.
			accessUnitIframe = iframe;
			
			if (isLastNalOfAccessUnit) {
				pushDecodedAccessUnit();
			}
		}

		private void pushDecodedAccessUnit() throws StreamSynchronizationLost {
			try {
				// conditionTimestamp may reject the frame as out of order. Otherwise the frame's
				// release callback takes over the buffer's reference.
				long conditionedTimestamp = conditionTimestamp(accessUnitTimestamp);
				decodedFrame(new RtspFrameMeta(accessUnitIframe, conditionedTimestamp, ((ReferenceCounted)accessUnitBuffer)::release),
						accessUnitBuffer);
			}
			catch (DiscardOutOfSequenceFrame discard) {
				LOG.info("%s discarding out of order H.264 nal", tscond.getName());
				accessUnitBuffer.release();
			}
			
			accessUnitBuffer = null;
		}
		
		private void updateMetadata() {
			// The new metadata is rebuilt from the current extra data and keeps the display aspect
			// ratio already reported.
			reportedMetadata = H264Util.extraDataToVideoMetadata(extraData, reportedMetadata.dar);
			super.metadataUpdated(reportedMetadata, null);
		}
		
		private void discardFragments() {
			if (fragmentsLength > 0) {
				for (ByteBuf buf : fragments) {
					buf.release();
				}
				fragments.clear();
				fragmentsLength = 0;
			}
		}
		
		@Override
		public void release() {
			discardFragments();
			// An access unit still being assembled is released, along with any pending fragments.
			if (accessUnitBuffer != null) {
				accessUnitBuffer.release();
				accessUnitBuffer = null;
			}
			super.release();
		}
	}
}
