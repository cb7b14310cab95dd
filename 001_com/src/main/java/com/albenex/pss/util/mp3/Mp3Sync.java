package com.albenex.pss.util.mp3;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Auxiliary logic for synchronising on MP3 stream */
public class Mp3Sync {
    public enum FrameType {
        NONE, MP3, ID3
    };

    private FrameType state = FrameType.NONE;

    private short dt1;
    private long dt2;
    private MpegAudioFrameInfo mp3Header = new MpegAudioFrameInfo();
    private Id3FrameInfo id3Header = new Id3FrameInfo();
    private Id3Parser id3Parser = new Id3Parser();
    
    private int bytesRemaining;

    /** Parses as much of the data in the input buffer as possible.
     * @return <code>true</code> if synchronisation has been obtained, or
     *         <code>false</code> to require more data
     */
    public boolean parse(ByteBuffer data) {
        while (data.remaining() > 0) {
            switch (state) {
            case NONE: // Look for MP3 or ID3 sync
                // dt1 and dt2 together form a ten-byte sliding window; the byte shifted out of dt2
                // moves into dt1.
                dt1 = (short)(dt1 << 8 | (int)(dt2 >>> 56));
                dt2 = dt2 << 8 | data.get() & 0xff;
                if (mp3Header.parse((int)dt2)) {
                    // The four header bytes are already consumed, so only the rest of the frame is
                    // left to skip.
                    bytesRemaining = mp3Header.frameSize - 4; // Don't need rest of header
                    state = FrameType.MP3;
                    // Returns at the first MP3 header so the caller can use it; the rest of the
                    // buffer stays unread.
                    return true;
                } else if (id3Header.parse(dt1, dt2)) {
                    // ID3 has been found - need to switch to ID3 state:
                    id3Parser.start(id3Header);
                    state = FrameType.ID3;
                }
                break;

            case MP3: // In MP3 - skipping bytes till next frame (or ID3)
                int skip = Math.min(data.remaining(), bytesRemaining);
                data.position(data.position() + skip);
                bytesRemaining -= skip;
                if (bytesRemaining == 0) {
                    // Back to sync state:
                    state = FrameType.NONE;
                }
                break;

            case ID3: // Saw an ID3 header - want the remainder of its bytes
                id3Parser.parse(data);
                if (!id3Parser.wantBytes()) {
                    // Back to sync state:
                    state = FrameType.NONE;
                }
                break;
            }
        }
        return false;
    }
    
    /** Writes the Mp3 header to the specified buffer */
    public void writeMp3Header(ByteBuffer bb) {
        bb.order(ByteOrder.BIG_ENDIAN);
        // Writes the last four bytes read, which are the header that produced the MP3 match.
        bb.putInt((int)dt2);
    }
    
    public MpegAudioFrameInfo getMp3Header() {
        return mp3Header;
    }

    /** Number of bytes to skip to get to the next frame */
    public int getSkipFrameBytes() {
        switch (state) {
        case MP3:
            // Remaining bytes of the current frame, or of the ID3 tag; 0 while still searching for
            // sync.
            return bytesRemaining;
        case ID3:
            return id3Parser.getBytesRemaining();
        default:
            return 0;
        }
    }

    /** Tells this parser that the rest of the current frame has been
     * skipped, so synchronisation must start again.
     */
    public void skippedFrame() {
        // Re-sync
        state = FrameType.NONE;
        // Clears the sliding window so stale bytes cannot form a false sync after the skip.
        dt1 = 0;
        dt2 = 0;
    }
}
