/*
 * Walks a PNG byte stream that may arrive in pieces of any size, keeping its place in a state
 * machine across calls: the signature, then for each chunk a 4-byte big-endian length, a 4-byte
 * type, the payload and a 4-byte CRC. PngChunkParser decides which chunk types are wanted. For
 * those, the payload is read and a CRC32 over type and payload is checked; other payloads are
 * skipped and their CRC bytes are read but not checked. Only the IHDR payload is kept and passed
 * on, while other wanted chunks are passed with an empty buffer, so only their type and order
 * count. Parsing stops for good after a decoded IEND, a bad signature or an oversized length,
 * which wantData reports.
 */
package com.albenex.pss.util.png;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.jpeg.ExifDataReceiver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * hacked together png parser - very simple logic to only parse the one image, walking its chunks
 * and handing the ones needed for basic metadata to the chunk parser until the IEND chunk
 */
public class PngParser {
    /**
     * MAGIC reads the 8-byte signature; CHUNK_LEN, CHUNK_TYPE and CHUNK_CRC each gather 4 bytes
     * using offset; the two payload states read or skip the remaining bytes; IGNORE_ALL is final.
     */
    private enum ParseState {
        MAGIC, CHUNK_LEN, CHUNK_TYPE, CHUNK_PAYLOAD_CAPTURE, CHUNK_PAYLOAD_IGNORE, CHUNK_CRC, IGNORE_ALL
    }

    private static final Log LOG = Log.makeLog();

    /**
     * The standard 8-byte PNG file signature, compared one byte per loop pass.
     */
    private static int[] PNG_MAGIC = new int[]{0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1a, 0xa};
    private static final int IHDR_LENGTH = 13;
    private ParseState state = ParseState.MAGIC;
    /**
     * Index in the whole stream of the byte being handled; the loop adds one after each pass.
     */
    private long fileOffset;
    /**
     * Position inside the field being assembled, reset to 0 whenever the state moves to a new
     * field.
     */
    private int offset;
    /**
     * The chunk length while it is being assembled, then the payload bytes still to read.
     */
    private long remaining;
    private String chunkType;
    /**
     * Holds the IHDR payload, or serves as scratch space for other wanted payloads; it is reused
     * across chunks and only ever grows.
     */
    private byte[] capture;
    private int captureLen;
    /**
     * True only for IHDR, whose bytes must last until decodeChunk; other payloads are read only to
     * feed the CRC.
     */
    private boolean retainPayload;
    private long chunkFileOffset;
    private long chunkCrc;
    private Checksum checksum;
    private PngChunkParser chunkParser;

    public PngParser(final BasicPngDataReceiver basicReceiver, final ExifDataReceiver exifReceiver) {
        chunkParser = new PngChunkParser(basicReceiver, exifReceiver);
    }

    public boolean wantData() {
        return state != ParseState.IGNORE_ALL;
    }

    public void parse(final ByteBuffer bb) throws InvalidFormatException {
        if (bb != null) {
            doParse(bb, null, bb.remaining());
        }
    }

    public void parse(final byte[] data) throws InvalidFormatException {
        if (data != null && data.length > 0) {
            doParse(null, data, data.length);
        }
    }

    /**
     * State is kept between calls, so a field or payload split across two inputs picks up where
     * the previous call stopped.
     */
    private void doParse(final ByteBuffer bb0, final byte[] data, final int length) throws InvalidFormatException {
        if (state == ParseState.IGNORE_ALL) {
            return;
        }

        // Fast path when the whole input lies inside a skipped payload: the counters move by its
        // length, and the bytes are not wrapped or read, so a ByteBuffer's position is left as it
        // was.
        if (state == ParseState.CHUNK_PAYLOAD_IGNORE && length <= remaining) {
            remaining -= length;
            fileOffset += length;
            if (remaining == 0) {
                offset = 0;
                state = ParseState.CHUNK_CRC;
            }
            return;
        }

        final ByteBuffer bb = bb0 != null ? bb0 : ByteBuffer.wrap(data);

        bb.order(ByteOrder.BIG_ENDIAN);

        while (bb.hasRemaining()) {
            switch (state) {
                case MAGIC:
                    final int b = bb.get() & 0xff;
                    // IGNORE_ALL is set before throwing, so later calls return at once instead of
                    // reading the signature again.
                    if (b != PNG_MAGIC[offset++]) {
                        LOG.info("Ignoring PNG with %d magic %02x", offset - 1, b);
                        state = ParseState.IGNORE_ALL;
                        throw new InvalidFormatException("Invalid signature");
                    }
                    if (offset == PNG_MAGIC.length) {
                        state = ParseState.CHUNK_LEN;
                        remaining = 0;
                        offset = 0;
                    }
                    break;
                case CHUNK_LEN:
                    long v = bb.get() & 0xff;
                    // Big-endian assembly: byte k is shifted by 8*(3-k), so 00 00 00 0D gives 13.
                    v <<= 8 * (3 - offset++);
                    remaining += v;
                    // For example, a first length byte of 0x80 gives 0x80000000, which ends all
                    // further parsing.
                    if (remaining >= 0x7fffffffL) {
                        state = ParseState.IGNORE_ALL;
                    }
                    if (offset == 4) {
                        state = ParseState.CHUNK_TYPE;
                        chunkType = "";
                        offset = 0;
                    }
                    break;
                case CHUNK_TYPE:
                    int t = bb.get() & 0xff;
                    chunkType += (char) t;
                    offset++;
                    if (offset == 4) {
                        if (chunkParser.shouldDecodeChunk(chunkType)) {
                            LOG.trace("Capturing chunk %s len %s", chunkType, remaining);
                            state = ParseState.CHUNK_PAYLOAD_CAPTURE;
                            // While the fourth type byte is read, fileOffset points at that byte,
                            // so +1 is where the payload starts.
                            chunkFileOffset = fileOffset + 1;
                            retainPayload = StringUtil.areEqual(PngChunkTypes.CHUNK_TYPE_IHDR, chunkType);
                            // The IHDR length is checked here, as well as in decodeChunk, so that
                            // capture is sized to exactly the 13 bytes before any are copied.
                            if (retainPayload && remaining != IHDR_LENGTH) {
                                throw new InvalidFormatException("Invalid IHDR length");
                            }
                            final int captureSize = retainPayload ? (int) remaining : 0;
                            if (capture == null || capture.length < captureSize) {
                                capture = new byte[captureSize];
                            }
                            captureLen = 0;
                            checksum = new CRC32();
                            // The PNG CRC covers the type bytes and the payload, not the length.
                            checksum.update(chunkType.getBytes(StandardCharsets.US_ASCII), 0, 4);
                        } else {
                            LOG.trace("Ignoring chunk %s len %s", chunkType, remaining);
                            checksum = null;
                            // IEND only gets here when it is not wanted (no receiver), so nothing
                            // after it is read.
                            if (StringUtil.areEqual(PngChunkTypes.CHUNK_TYPE_IEND, chunkType)) {
                                state = ParseState.IGNORE_ALL;
                            } else {
                                state = ParseState.CHUNK_PAYLOAD_IGNORE;
                            }
                        }
                    }
                    break;
                case CHUNK_PAYLOAD_CAPTURE:
                    final int captureCount = Math.min((int) remaining, bb.remaining());
                    if (captureCount > 0) {
                        if (retainPayload) {
                            bb.get(capture, captureLen, captureCount);
                            checksum.update(capture, captureLen, captureCount);
                            captureLen += captureCount;
                        } else {
                            // Other wanted payloads go through capture as scratch space for the
                            // CRC; captureLen stays 0 for them.
                            if (capture.length < captureCount) {
                                capture = new byte[captureCount];
                            }
                            bb.get(capture, 0, captureCount);
                            checksum.update(capture, 0, captureCount);
                        }
                        remaining -= captureCount;
                    }
                    // The -1 cancels the loop's fileOffset++, so the net change is captureCount.
                    // For a zero-length chunk such as IEND, this pass reads no byte and only
                    // triggers decodeChunk.
                    fileOffset += captureCount - 1;
                    if (remaining == 0) {
                        // captureLen is 13 for IHDR and 0 otherwise, so decodeChunk sees a payload
                        // only for IHDR.
                        chunkParser.decodeChunk(chunkType, ByteBuffer.wrap(capture, 0, captureLen), chunkFileOffset);
                        state = ParseState.CHUNK_CRC;
                        offset = 0;
                        chunkCrc = 0;
                    }
                    break;
                case CHUNK_PAYLOAD_IGNORE:
                    final int ic = Math.min((int) remaining, bb.remaining());
                    bb.position(bb.position() + ic);
                    fileOffset += ic - 1;
                    remaining -= ic;
                    if (remaining == 0) {
                        offset = 0;
                        state = ParseState.CHUNK_CRC;
                    }
                    break;
                case CHUNK_CRC:
                    long c = bb.get() & 0xff;
                    // Assembled big-endian in the same way as the length.
                    c <<= 8 * (3 - offset++);
                    chunkCrc += c;
                    if (offset == 4) {
                        // checksum is null for skipped chunks, so their CRC is read but not
                        // compared.
                        if (checksum != null && checksum.getValue() != chunkCrc) {
                            throw new InvalidFormatException("Invalid CRC - " + checksum.getValue() + " : " + chunkCrc);
                        }

                        chunkCrc = 0;
                        checksum = null;

                        // After IEND is decoded, the remaining bytes are not needed, so the parser
                        // stops here.
                        if ((chunkParser.getChunkState() & PngChunkParser.STATE_IEND) > 0) {
                            state = ParseState.IGNORE_ALL;
                        } else {
                            state = ParseState.CHUNK_LEN;
                        }

                        offset = 0;
                        remaining = 0;
                    }
                    break;
                case IGNORE_ALL:
                    return;
            }
            fileOffset++;
        }
    }
}
