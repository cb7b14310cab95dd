package com.albenex.pss.manager.webserver.rtsp.codec;

import com.albenex.pss.avstream.timing.DiscardOutOfSequenceFrame;
import com.albenex.pss.avstream.timing.StreamSynchronizationLost;
import com.albenex.pss.avstream.timing.StreamTimestampConditioner;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.webserver.rtsp.RtpDepacketizer;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.awt.Dimension;
import java.util.ArrayList;

import javax.imageio.plugins.jpeg.JPEGHuffmanTable;
import javax.imageio.plugins.jpeg.JPEGQTable;

/**
 * Rebuilds JPEG frames from RTP packets as RFC 2435 sends them: each packet carries the main JPEG
 * header (type, quality, size), restart marker and quantization table headers where present, and
 * a fragment of the scan data. On the last packet of a frame (RTP marker) the JPEG headers that
 * the sender stripped (DQT, SOF0, DRI, DHT with the standard tables, SOS) are put back in front of
 * the scan data.
 */
public class JpegDepacketizer extends RtpDepacketizer {

	/** Natural-order index of each zig-zag position (ITU T.81 figure A.6). */
	private static final int[] ZIGZAG = {
			0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
			12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
			35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
			58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63 };

	private final String name;
	private VideoStreamMetadata reportedMetadata;

	/**
	 * Retained slices of the scan data of the frame being gathered, in order; discard releases
	 * them.
	 */
	private final ArrayList<ByteBuf> fragments = new ArrayList<>();
	private int nextOffset;
	/**
	 * Set after a loss or an unusable frame start; packets are skipped until the next packet with
	 * offset 0.
	 */
	private boolean dropping;

	private int type;
	private int q;
	private int width;
	private int height;
	private int restartInterval;
	private byte[] frameQTables;
	/** In-band tables of the last frame, per Q value 128-255, for frames that send none. */
	private final byte[][] dynamicQTables = new byte[128][];

	public JpegDepacketizer(VideoStreamMetadata reportedMetadata, StreamTimestampConditioner tscond) {
		super(RtspJpegCodec.JPEG_ID, tscond);
		this.name = tscond.getName();
		this.reportedMetadata = reportedMetadata;
	}

	@Override
	public void release() {
		discard();
	}

	private void discard() {
		for (ByteBuf buf : fragments) {
			buf.release();
		}
		fragments.clear();
		nextOffset = 0;
	}

	@Override
	protected void handleRtpPacket(boolean marker, boolean lostPacket, long timestamp, ByteBuf packet) throws StreamSynchronizationLost {
		// A loss spoils the frame being gathered, so its rest is skipped until a new frame starts.
		if (lostPacket) {
			discard();
			dropping = true;
		}
		if (packet.readableBytes() < 8) {
			LOG.trace("%s: short JPEG RTP packet", name);
			return;
		}
		packet.skipBytes(1); // type-specific
		int offset = packet.readUnsignedMedium();
		int pktType = packet.readUnsignedByte();
		int pktQ = packet.readUnsignedByte();
		// Width and height come in units of 8 pixels: 80 gives 640.
		int pktWidth = packet.readUnsignedByte() * 8;
		int pktHeight = packet.readUnsignedByte() * 8;

		int pktRestartInterval = 0;
		// Types 64 to 127 carry a 4-byte restart marker header after the main header.
		if (pktType >= 64 && pktType <= 127) {
			if (packet.readableBytes() < 4) {
				return;
			}
			pktRestartInterval = packet.readUnsignedShort();
			packet.skipBytes(2); // F, L and restart count: whole frames are rebuilt here
		}

		if (offset == 0) {
			// A frame starts: a partly gathered one is incomplete.
			discard();
			dropping = false;
			byte[] tables;
			// Q 128 to 255 means a quantization table header follows in the first packet.
			if (pktQ >= 128) {
				if (packet.readableBytes() < 4) {
					return;
				}
				packet.skipBytes(1); // MBZ
				int precision = packet.readUnsignedByte();
				int length = packet.readUnsignedShort();
				if (length > 0) {
					// Only 8-bit tables (precision 0) of 64 bytes each are taken.
					if (precision != 0 || packet.readableBytes() < length || length % 64 != 0) {
						LOG.trace("%s: unsupported JPEG quantization tables (precision %s, length %s)", name, precision, length);
						dropping = true;
						return;
					}
					tables = new byte[length];
					packet.readBytes(tables);
					dynamicQTables[pktQ - 128] = tables;
				} else {
					// Length 0 reuses the tables last sent in-band with the same Q.
					tables = dynamicQTables[pktQ - 128];
				}
				if (tables == null) {
					LOG.trace("%s: JPEG frame without quantization tables", name);
					dropping = true;
					return;
				}
			} else {
				tables = makeTables(pktQ);
			}
			type = pktType;
			q = pktQ;
			width = pktWidth;
			height = pktHeight;
			restartInterval = pktRestartInterval;
			frameQTables = tables;
		} else if (dropping || offset != nextOffset || pktType != type || pktQ != q) {
			// A fragment of a frame whose start or a middle part was lost.
			discard();
			dropping = true;
			return;
		}

		if (dropping) {
			return;
		}

		int length = packet.readableBytes();
		// retainedSlice keeps the bytes alive beyond this call; discard or the emitted frame
		// releases them.
		fragments.add(packet.retainedSlice());
		nextOffset = offset + length;

		if (marker) {
			emitFrame(timestamp);
		}
	}

	private void emitFrame(long timestamp) throws StreamSynchronizationLost {
		// Bit 64 only flags restart markers: type 65 builds like type 1.
		int baseType = type & ~64;
		if (baseType > 1 || width == 0 || height == 0) {
			LOG.trace("%s: unsupported JPEG type %s (%sx%s)", name, type, width, height);
			discard();
			return;
		}

		// Metadata is reported again only when the frame size changes; 25 fps is assumed when none
		// was reported.
		if (reportedMetadata == null || reportedMetadata.frameSize == null ||
				reportedMetadata.frameSize.width != width || reportedMetadata.frameSize.height != height) {
			VideoStreamMetadata old = reportedMetadata;
			reportedMetadata = new VideoStreamMetadata(Codec.JPEG, new Dimension(width, height),
					old == null ? null : old.dar, old == null ? 25.0 : old.fps, null);
			metadataUpdated(reportedMetadata, null);
		}

		ByteBuf header = Unpooled.wrappedBuffer(makeHeaders(baseType, width, height, frameQTables, restartInterval));
		ByteBuf[] parts = new ByteBuf[fragments.size() + 2];
		parts[0] = header;
		for (int i = 0; i < fragments.size(); i++) {
			parts[i + 1] = fragments.get(i);
		}
		parts[parts.length - 1] = Unpooled.wrappedBuffer(new byte[]{(byte) 0xFF, (byte) 0xD9});
		// The fragments now belong to frame, so they are cleared here without being released.
		fragments.clear();
		nextOffset = 0;
		ByteBuf frame = Unpooled.wrappedBuffer(parts);

		try {
			long conditionedTimestamp = conditionTimestamp(timestamp);
			// The frame is released through the meta's callback, or below when it is out of
			// sequence.
			decodedFrame(new RtspFrameMeta(true, conditionedTimestamp, frame::release), frame);
		} catch (DiscardOutOfSequenceFrame ex) {
			frame.release();
		}
	}

	/**
	 * The luma and chroma tables (zig-zag order) of a quality factor Q from 1 to 99, scaled from
	 * the example tables of ITU T.81 annex K (RFC 2435 appendix A).
	 */
	static byte[] makeTables(int q) {
		int factor = Math.max(1, Math.min(99, q));
		// Q 50 keeps the example tables (scale 100), Q 25 doubles them (200), Q 75 halves them
		// (50).
		int scale = factor < 50 ? 5000 / factor : 200 - factor * 2;
		int[] luma = JPEGQTable.K1Luminance.getTable();
		int[] chroma = JPEGQTable.K2Chrominance.getTable();
		byte[] tables = new byte[128];
		for (int i = 0; i < 64; i++) {
			// getTable gives natural order, so ZIGZAG writes zig-zag order as DQT wants; each
			// entry is rounded and kept within 1..255.
			tables[i] = (byte) Math.max(1, Math.min(255, (luma[ZIGZAG[i]] * scale + 50) / 100));
			tables[64 + i] = (byte) Math.max(1, Math.min(255, (chroma[ZIGZAG[i]] * scale + 50) / 100));
		}
		return tables;
	}

	/**
	 * SOI to SOS of a baseline YUV JPEG: type 0 is 4:2:2 and type 1 is 4:2:0 (two horizontal,
	 * two vertical luma samples per chroma sample).
	 */
	static byte[] makeHeaders(int type, int width, int height, byte[] qTables, int restartInterval) {
		ByteBuf b = Unpooled.buffer(700);
		b.writeShort(0xFFD8); // SOI

		// 128 bytes give two tables, luma 0 and chroma 1; 64 bytes give one that all components
		// share.
		int tableCount = qTables.length / 64;
		for (int t = 0; t < tableCount; t++) {
			b.writeShort(0xFFDB); // DQT
			// 67 = 2 length bytes + 1 precision and id byte + 64 values.
			b.writeShort(2 + 1 + 64);
			b.writeByte(t);
			b.writeBytes(qTables, t * 64, 64);
		}

		if (restartInterval != 0) {
			b.writeShort(0xFFDD); // DRI
			b.writeShort(4);
			b.writeShort(restartInterval);
		}

		b.writeShort(0xFFC0); // SOF0
		// 17 = 2 length + 1 precision + 2 height + 2 width + 1 count + 3 components × 3.
		b.writeShort(17);
		b.writeByte(8);
		b.writeShort(height);
		b.writeShort(width);
		b.writeByte(3);
		int chromaTable = tableCount > 1 ? 1 : 0;
		// 0x21 is 2 horizontal by 1 vertical luma samples; 0x22 is 2 by 2.
		b.writeByte(1).writeByte(type == 0 ? 0x21 : 0x22).writeByte(0);
		b.writeByte(2).writeByte(0x11).writeByte(chromaTable);
		b.writeByte(3).writeByte(0x11).writeByte(chromaTable);

		writeHuffmanTable(b, 0x00, JPEGHuffmanTable.StdDCLuminance);
		writeHuffmanTable(b, 0x10, JPEGHuffmanTable.StdACLuminance);
		writeHuffmanTable(b, 0x01, JPEGHuffmanTable.StdDCChrominance);
		writeHuffmanTable(b, 0x11, JPEGHuffmanTable.StdACChrominance);

		b.writeShort(0xFFDA); // SOS
		b.writeShort(12);
		b.writeByte(3);
		b.writeByte(1).writeByte(0x00);
		b.writeByte(2).writeByte(0x11);
		b.writeByte(3).writeByte(0x11);
		// Spectral selection 0 to 63 with no approximation: a full baseline scan.
		b.writeByte(0).writeByte(63).writeByte(0);

		byte[] headers = new byte[b.readableBytes()];
		b.readBytes(headers);
		b.release();
		return headers;
	}

	private static void writeHuffmanTable(ByteBuf b, int classAndId, JPEGHuffmanTable table) {
		short[] lengths = table.getLengths();
		short[] values = table.getValues();
		b.writeShort(0xFFC4); // DHT
		b.writeShort(2 + 1 + 16 + values.length);
		b.writeByte(classAndId);
		for (int i = 0; i < 16; i++) {
			b.writeByte(i < lengths.length ? lengths[i] : 0);
		}
		for (short v : values) {
			b.writeByte(v);
		}
	}
}
