package com.albenex.pss.manager.webserver.rtsp;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpObjectDecoder;
import io.netty.handler.codec.rtsp.RtspDecoder;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Subclass of RtspDecoder that is able to handle interleaved RTSP data ("$"-prefixed binary segments). It uses
 * reflection to read the HTTP decoder's internal state, so that interleaved data is only looked for where a new
 * message may start.
 */
public class RtspDecoderWithInterleave extends RtspDecoder {
    /**
     * Values of the private HttpObjectDecoder.State enum and its currentState field, found by
     * reflection, so decode can tell when a new message may begin.
     */
    private static final Object SKIP_CONTROL_CHARS;
    private static final Object READ_INITIAL;
    private static final Field currentStateField;

    static {
        try {
            final Class<?> stateClass = HttpObjectDecoder.class
                    .getClassLoader()
                    .loadClass("io.netty.handler.codec.http.HttpObjectDecoder$State");
            Object x = Enum.valueOf((Class)stateClass, "SKIP_CONTROL_CHARS");
            if (x == null) {
                throw new IOException("Failed to find SKIP_CONTROL_CHARS");
            }
            SKIP_CONTROL_CHARS = x;
            Object y = Enum.valueOf((Class)stateClass, "READ_INITIAL");
            if (y == null) {
                throw new IOException("Failed to find READ_INITIAL");
            }
            READ_INITIAL  = y;
            currentStateField = HttpObjectDecoder.class.getDeclaredField("currentState");
            currentStateField.setAccessible(true);
        }
        catch (Throwable t) {
            // Failing here makes the class fail to load, rather than misreading the decoder state
            // later.
            throw new Error(t);
        }
    }

    // =========================================================================================================================================================
    // Attributes
    // =========================================================================================================================================================

    private int currentMessageChannel;
    private int currentMessagePayloadSize;

    // =========================================================================================================================================================
    // RtspDecoder Methods
    // =========================================================================================================================================================

    @Override
    protected void decode(final ChannelHandlerContext ctx, final ByteBuf buffer, final List<Object> out) throws Exception {
        // The frame header has already been read; the payload is emitted only once it has fully
        // arrived.
        if (currentMessagePayloadSize > 0) {
            // We have some bytes to emit as an interleave message.
            if (!buffer.isReadable(currentMessagePayloadSize)) {
                return;
            }

            // retain() is needed because the slice shares the input buffer, which the decoder
            // releases after decoding.
            out.add(new RtspInterleavedMessage(currentMessageChannel, buffer.readSlice(currentMessagePayloadSize).retain()));
            currentMessagePayloadSize = 0;
            return;
        }

        // See if the HTTP decoder is set to skip control characters (i.e. is waiting for a HTTP response).
        Object httpState = getHttpDecoderState();
        if (httpState == SKIP_CONTROL_CHARS) {
            if (!skipControlCharacters(buffer)) {
                // Only control characters so far; wait for more data.
                return;
            }

            // After skipping, the HTTP decoder would move to READ_INITIAL itself, so it is treated
            // that way here to check for '$' first.
            httpState = READ_INITIAL;
        }

        // See if the HTTP decoder is going to read the initial line (i.e. is waiting for a HTTP response).
        if (httpState != READ_INITIAL) {
            // It isn't; let the HTTP decoder carry on.
            super.decode(ctx, buffer, out);
            return;
        }

        if (!buffer.isReadable()) {
            // We need to read the first byte to see what it is.
            return;
        }

        // If it's not a '$', just let the HTTP text decoder process it.
        final int rIdx = buffer.readerIndex();
        if (buffer.getByte(buffer.readerIndex()) != (byte)'$') {
            super.decode(ctx, buffer, out);
            return;
        }

        // Make sure we have enough bytes.
        final int wIdx = buffer.writerIndex();
        final int readableBytes = wIdx - rIdx;
        // A frame header is 4 bytes: '$', a channel byte and a 2-byte big-endian length. For
        // example, 24 01 00 0C is channel 1 with a 12-byte payload.
        if (readableBytes < 4) {
            return;
        }

        buffer.skipBytes(1);
        currentMessageChannel = buffer.readUnsignedByte();
        currentMessagePayloadSize = buffer.readUnsignedShort();
    }

    private static boolean skipControlCharacters(final ByteBuf buffer) {
        boolean skiped = false;
        final int wIdx = buffer.writerIndex();
        int rIdx = buffer.readerIndex();
        while (wIdx > rIdx) {
            final int c = buffer.getUnsignedByte(rIdx++);
            // Stops at the first byte that is neither a control character nor whitespace, leaves
            // the reader index on it, and returns true. When every byte is skipped it returns
            // false with the reader index at the writer index.
            if (!Character.isISOControl(c) && !Character.isWhitespace(c)) {
                rIdx--;
                skiped = true;
                break;
            }
        }
        buffer.readerIndex(rIdx);
        return skiped;
    }

    private Object getHttpDecoderState() {
        try {
            return currentStateField.get(this);
        }
        catch (IllegalArgumentException | IllegalAccessException e) {
            throw new Error(e);
        }
    }
}
