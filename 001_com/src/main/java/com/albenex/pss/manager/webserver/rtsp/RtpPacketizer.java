/*
 * Builds RTP headers for one payload format and hands finished packets to the send callback given
 * to init. init must run before any header is written, because it fixes the header size and the
 * first header byte for the chosen mode. Subclasses implement sendFrame: they use getRtpHeaderSize
 * to size a header buffer and fillStandardHeader to fill it. In ONVIF_PLAYBACK mode a 16-byte
 * extension follows the 12-byte header, carrying the NTP time, the access-unit flags and the low
 * byte of the cseq set through setPlaybackCseq.
 */
package com.albenex.pss.manager.webserver.rtsp;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
* A packetizer responsible for datagram generation and transmission for a single format.
*/
public abstract class RtpPacketizer {

    /**
     * Operating modes.
     */
    public static enum RtpMode {
        /** IETF standard */
        NORMAL,
        /** Onvif extensions appended to the standard header - for playback only */
        ONVIF_PLAYBACK
    };

    /**
     * Bit values for the accessUnitFlags byte, which is written only into the ONVIF playback
     * extension.
     */
    public static int FLAG_SYNC_POINT = 0x80;
    public static int FLAG_END_OF_RECORDING = 0x40;
    public static int FLAG_END_OF_PLAYBACK = 0x10;

    private static final int RTP_HEADER_SIZE = 12;
    private static final int ONVIF_PLAYBACK_HEADER_SIZE = 16;

    protected int formatId;
    protected int ssrc;
    protected int maxRtpPacketSize;
    protected Function<ByteBuf, ChannelFuture> sendBuf;

    private RtpMode mode;
    private int headerSize;
	/**
	 * flagsByte is the first header byte and is computed once in init; only the low 8 bits of cseq
	 * are ever written.
	 */
	private int flagsByte, cseq;

    public void init(int formatId, int ssrc, int maxRtpPacketSize, RtpMode mode, Function<ByteBuf, ChannelFuture> sendBuf) {
        this.formatId = formatId;
        this.ssrc = ssrc;
        this.maxRtpPacketSize = maxRtpPacketSize;
        this.mode = mode;
        headerSize = RTP_HEADER_SIZE;
        this.sendBuf = sendBuf;

		// In ONVIF mode this becomes 0x90 and headerSize becomes 12 + 16 = 28.
		flagsByte = 0x80; // RTP version 2; the extension bit is added in ONVIF mode

        switch(mode) {
        	case NORMAL:
        		break;
          case ONVIF_PLAYBACK:
	        	headerSize += ONVIF_PLAYBACK_HEADER_SIZE;
        		flagsByte |= 0x10;
        		break;
        }
    }

	public void setPlaybackCseq(int cseq) {
		this.cseq = cseq;
	}

	public void setVideoCodecData(byte[] codecData) {
		// Default: NOP.
	}

    public abstract ChannelFuture sendFrame(AtomicInteger seqNoGenerator, int timestamp, long ntpTimestamp, int accessUnitFlags, ByteBuf data);
	
	protected int getRtpHeaderSize() {
        return headerSize;
	}
    
	protected void fillStandardHeader(ByteBuf hdr, boolean marker, int seqNo, int timestamp, long ntpTimestamp, int accessUnitFlags) {
        hdr.writeByte(flagsByte);
        // The payload type goes in the low bits and the marker in the top bit; for example
        // formatId 96 with marker set gives 0xE0.
        hdr.writeByte(formatId | (marker ? 0x80 : 0));
        hdr.writeShort(seqNo);
        hdr.writeInt(timestamp);
		hdr.writeInt(ssrc);
        switch(mode) {
        	case NORMAL:
        		break;
        	case ONVIF_PLAYBACK:
        		// The words written in this branch total 4 + 4 + 4 + 1 + 1 + 2 = 16 bytes, which
        		// matches ONVIF_PLAYBACK_HEADER_SIZE, so getRtpHeaderSize agrees with what is
        		// written.
        		hdr.writeInt(0xabac0003); // ONVIF header extension id and length
        		hdr.writeInt((int)(ntpTimestamp >> 32)); // NTP Timestamp
        		hdr.writeInt((int)ntpTimestamp);
        		hdr.writeByte(accessUnitFlags); // AU flags
        		hdr.writeByte(cseq & 0xff);
        		hdr.writeShort(0); // Reserved
        		break;
        }
	}
}
