/*
 * Splits one frame into RTP packets no larger than maxRtpPacketSize and passes each to sendBuf.
 * Each packet is a new header buffer plus a slice of the frame, so the frame bytes are not copied.
 * Subclasses can reserve extra header bytes through getExtraHeaderSize and write them in
 * fillHeader, which receives the first/last flags, the fragment index and the byte offset.
 */
package com.albenex.pss.manager.webserver.rtsp;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class RtpSimpleFragmentingPacketizer extends RtpPacketizer {

    protected static final int FIRST_FRAGMENT = 1;
    protected static final int LAST_FRAGMENT = 2;

    @Override
    public ChannelFuture sendFrame(AtomicInteger seqNoGenerator, int timestamp, long ntpTimestamp, int accessUnitFlags, ByteBuf data) {
        ChannelFuture sentFuture = null;
        int headerSize = getRtpHeaderSize() + getExtraHeaderSize();
        // Example: a 1400-byte limit with a 12-byte standard header and no extra header leaves
        // 1388 payload bytes, so a 3000-byte frame goes out as 1388, 1388 and 224 bytes.
        int maxPayloadSize = maxRtpPacketSize - headerSize;
        int fragmentFlag = FIRST_FRAGMENT;
        int fragmentNumber = 0;
        int fragmentOffset = 0;

        int position = data.readerIndex();
        int limit = data.writerIndex();

        // The loop ends only when data is set to null on the last fragment, so it runs at least
        // once; an empty frame still sends one packet flagged both first and last.
        while(data != null) {
            ByteBuf thisData;

            if(limit - position <= maxPayloadSize) {
                // Last fragment, or no fragmentation required.
                thisData = data.slice(position, limit - position);
                data = null;
                // A frame that fits in one packet gets FIRST_FRAGMENT | LAST_FRAGMENT = 3.
                fragmentFlag |= LAST_FRAGMENT;
            } else {
                thisData = data.slice(position, maxPayloadSize);
                position += maxPayloadSize;
            }

            int thisDataLen = thisData.readableBytes();

            // Make the RTP packet.
            ByteBuf hdr = Unpooled.buffer(headerSize);
            // Each packet takes the next number from the shared generator, so fragments of one
            // frame carry consecutive sequence numbers.
            int seqNo = seqNoGenerator.getAndIncrement();
            fillHeader(hdr, fragmentFlag, fragmentNumber, fragmentOffset, seqNo, timestamp, ntpTimestamp, accessUnitFlags);

            // The slice shares the frame's reference count, so retain keeps the frame alive until
            // the sent packet is released, while the caller keeps its own reference.
            ByteBuf rtpPacket = Unpooled.wrappedBuffer(new ByteBuf[] { hdr, thisData.retain() });

            // Send it.
            sentFuture = sendBuf.apply(rtpPacket);

            // Only the first packet carries FIRST_FRAGMENT.
            fragmentFlag = 0;
            fragmentNumber++;
            fragmentOffset += thisDataLen;
        }

        // Only the future of the last packet is returned; it is never null, because the loop
        // always sends at least one packet.
        return sentFuture;
    }

    protected int getExtraHeaderSize() {
        return 0;
    }

    protected abstract void fillHeader(ByteBuf hdr, int fragmentFlag, int fragmentNumber, int fragmentOffset, int seqNo, int timestamp, long ntpTimestamp, int accessUnitFlags);
}
