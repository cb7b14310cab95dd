package com.albenex.pss.util.jpeg;

import com.albenex.pss.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A parser for JPEG files, which will work incrementally.
 *
 * The idea is you will feed arbitrary chunks of bytes to this class and it
 * will parse them, call you back with the characteristics of the JPEG file
 * and any EXIF metadata in it.
 *
 * It will work on an incremental basis so you can feed it multiple chunks
 * of data.
 *
 * The design is for this class to have an instance per file parsed.  To reuse,
 * create a new parser.
 */
public class JpegParser {

    private static final Log LOG = Log.makeLog();

    private enum ParseState {
        MAGIC1,             // looking for magic number 1 0xff
        MAGIC2,             // looking for magic number 2 0xd8
        SEG_SEARCH,         // looking for the start of the next segment
        SEG_TYPE,           // looking for the segment type (next byte usually)
        SEG_LEN1,           // looking for the high byte of segment length
        SEG_LEN2,           // looking for the low byte of segment length
        SEG_PAYLOAD_CAPTURE,// capturing the payload into the capture array
        SEG_PAYLOAD_IGNORE, // ignoring the payload
        IGNORE_ALL          // ignoring all further input
    }

    /** The current state of the parser */
    private ParseState state = ParseState.MAGIC1;

    /** The current segment type of JPEG we are in, if any */
    private int segmentType;

    /** The current number of bytes remaining in the segment */
    private int remaining;

    /** The buffer that will capture a segment payload */
    private byte[] capture;

    /** The current amount of bytes used in the capture buffer */
    private int captureLen;

    /** The current file offset in the JPEG of the data we are parsing */
    private long fileOffset;

    /** The current file offset of the start of a segment */
    private long segmentFileOffset;

    /** A parser for segment types */
    private JpegSegmentParser segmentParser;

    public JpegParser(BasicJpegDataReceiver basicReceiver,
            ExifDataReceiver exifReceiver)
    {
        segmentParser = new JpegSegmentParser(basicReceiver, exifReceiver);
    }

    /**
     * @return true if we want more data, false otherwise.
     */
    public boolean wantData() {
        return state != ParseState.IGNORE_ALL;
    }

    public void parse(ByteBuffer bb) {
        if (bb == null) {
            return;
        }

        // The buffer's position advances as it is read, so the caller sees it consumed.
        doParse(bb, null, bb.remaining());
    }

    public void parse(byte[] data) {
        if (data == null || data.length <= 0) {
            return;
        }

        doParse(null, data, data.length);
    }

    /**
     * Kick off parsing on a buffer or a data array.
     *
     * @param bb the buffer
     * @param data the data: Not used if the buffer is not null
     * @param length the length to read
     */
    private void doParse(ByteBuffer bb, byte[] data, int length) {

        // If ignoring all then get out of here ASAP.
        if (state == ParseState.IGNORE_ALL) {
            return;
        }

        // If ignoring the payload then we can ignore all but the file offset
        // if the remaining is less than the length
        if (state == ParseState.SEG_PAYLOAD_IGNORE && length <= remaining) {
            // The whole chunk lies inside the skipped payload, so it is consumed without wrapping
            // it; offset and remaining still advance so later chunks resume at the right place.
            remaining -= length;
            fileOffset += length;
            if (bb != null) {
                bb.position(bb.position() + length);
            }
            if (remaining == 0) {
                state = ParseState.SEG_SEARCH;
            }
            return;
        }

        if (bb == null) {
            bb = ByteBuffer.wrap(data);
        }

        bb.order(ByteOrder.BIG_ENDIAN);

        // One byte is handled per iteration except in the payload states, which take up to the
        // rest of the buffer at once.
        while (bb.hasRemaining()) {

            switch (state) {
                case MAGIC1: {
                    int b = bb.get() & 0xff;
                    if( b == 0xff) {
                        state = ParseState.MAGIC2;
                    } else {
                        // Not a JPEG: Stop here
                        LOG.info("Ignoring JPEG with first magic %02x", b);
                        state = ParseState.IGNORE_ALL;
                    }
                }
                break;

                case MAGIC2: {
                    int b = bb.get() & 0xff;
                    if (b == 0xd8) {
                        // That's the magic number: Now go on and parse the segment
                        state = ParseState.SEG_SEARCH;
                    } else {
                        // Not a JPEG: Stop here
                        LOG.info("Ignoring JPEG with second magic %02x", b);
                        state = ParseState.IGNORE_ALL;
                    }
                }
                break;

                // All of these require a single look at the byte and we get
                // no gain from break out to this, but it makes it more readable.
                case SEG_SEARCH: {
                    int b = bb.get() & 0xff;
                    if( b == 0xff) {
                        state = ParseState.SEG_TYPE;
                    }
                }
                break;
                case SEG_TYPE: {
                    int b = bb.get() & 0xff;
                    // Repeated 0xff bytes before a marker are fill and are skipped without leaving
                    // this state.
                    if (b == 0xff) {
                        // This is valid: It can be 0xff padding
                        // so you don't have to trap it each time you see this
                        // and stay in this state to read further
                        state = ParseState.SEG_TYPE;
                    } else if (b == 0) {
                        // This is invalid
                        state = ParseState.SEG_SEARCH;
                    } else if (b == 0xda || b == 0xd9) {
                        // Start of scan or End of image
                        // We are done: ignore all remaining data
                        state = ParseState.IGNORE_ALL;
                    } else {
                        // We have the segment type: Now get the length
                        segmentType = b;
                        state = ParseState.SEG_LEN1;
                    }
                }
                break;
                case SEG_LEN1: {
                    // High byte of the segment length
                    remaining = (bb.get() & 0xff) << 8;
                    state = ParseState.SEG_LEN2;
                }
                break;
                case SEG_LEN2: {

                    // Low byte of the segment length
                    // We are now in the segment data
                    remaining |= (bb.get() & 0xff);

                    // The segment length includes the length of the length bytes
                    remaining -= 2;

                    if (remaining < 0) {
                        // Invalid segment length: Stop here
                        LOG.info("Ignoring JPEG with segment %02x length %s", segmentType, remaining + 2);
                        state = ParseState.IGNORE_ALL;
                        break;
                    }

                    if (segmentParser.shouldDecodeSegment(segmentType)) {
                        LOG.trace("Capturing segment %02x len %s", segmentType, remaining);
                        state = ParseState.SEG_PAYLOAD_CAPTURE;
                        // fileOffset still points at the low length byte because the loop has not
                        // yet incremented it, so the payload starts one byte later.
                        segmentFileOffset = fileOffset + 1;
                        // The capture buffer is reused across segments and only grown, so
                        // captureLen, not capture.length, bounds the valid data.
                        if (capture == null || capture.length < remaining) {
                            capture = new byte[remaining];
                        }
                        captureLen = 0;
                    } else {
                        LOG.trace("Ignoring segment %02x len %s", segmentType, remaining);
                        // If we have a SOF segment then we are now trying to
                        // skip the *next* section of data.  If it turns out to
                        // be JPEG encoded segments then we can get a lot more
                        // info from it.  But for now just stop here to keep
                        // it all simpler
                        if (JpegSegmentTypes.isSofSegment(segmentType)) {
                            state = ParseState.IGNORE_ALL;
                        } else {
                            state = ParseState.SEG_PAYLOAD_IGNORE;
                        }
                    }
                }
                break;
                case SEG_PAYLOAD_CAPTURE: {
                    int captureCount = Math.min(remaining, bb.remaining());
                    bb.get(capture, captureLen, captureCount);
                    // The -1 is because it's about to get an unilateral
                    // 'fileOffset++'
                    fileOffset += captureCount - 1;
                    captureLen += captureCount;
                    remaining -= captureCount;
                    if (remaining == 0) {
                        segmentParser.decodeSegment(segmentType,
                            ByteBuffer.wrap(capture, 0, captureLen), segmentFileOffset);
                        if (JpegSegmentTypes.isSofSegment(segmentType)) {
                            state = ParseState.IGNORE_ALL;
                        } else {
                            state = ParseState.SEG_SEARCH;
                        }
                    }
                }
                break;

                case SEG_PAYLOAD_IGNORE: {
                    int captureCount = Math.min(remaining, bb.remaining());
                    bb.position(bb.position() + captureCount);
                    // The -1 is because it's about to get an unilateral
                    // 'fileOffset++'
                    fileOffset += captureCount - 1;
                    remaining -= captureCount;
                    if (remaining == 0) {
                        state = ParseState.SEG_SEARCH;
                    }
                }
                break;

                case IGNORE_ALL: {
                    // abort here: The outer loop should not have called here
                    // if we are ignoring all...
                    return;
                }
            }

            fileOffset++;
        }
    }
}
