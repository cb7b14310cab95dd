/*
 * Walks a stream of MP4 boxes that may arrive split across any number of apply calls, keeping
 * header and position state between calls. For each complete header, the subclass's startBox
 * chooses what happens next. OPEN_CONTAINER descends into the box's children, a consumer receives
 * the body bytes as slices it may overwrite in place, and null skips the body. Lengths are checked
 * against the enclosing containers, and any error makes the rest of the input pass through
 * untouched. The same buffer is returned, so edits land in the caller's data.
 */
package com.albenex.pss.util.mp4;

import com.albenex.pss.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.function.Function;

public abstract class Mp4DataTransformer implements Function<ByteBuffer,ByteBuffer>{
    private Log LOG = Log.makeLog();

    /**
     * Compared by identity, so only this exact instance marks a container; an equivalent lambda
     * would be treated as a body processor.
     */
    protected static final Consumer<ByteBuffer> OPEN_CONTAINER = (bb) -> {};

    /**
     * Bytes of the current box consumed so far, header included, so that a header can span two
     * buffers.
     */
    private int boxPos = 0;
    private int boxHdrLen = 8;
    private long boxLen;
    private final byte[] cc = new byte[4];

    protected final Stack<Container> outerContainers = new Stack<>();
    private Consumer<ByteBuffer> boxProcessor;
    protected Container container;

    protected static class Container {
        public final String cc;
        /**
         * Content bytes not yet claimed by child boxes.
         */
        public int remaining;

        private Container(String cc, int remaining) {
            this.cc = cc;
            this.remaining = remaining;
        }
    }

    @Override
    public ByteBuffer apply(ByteBuffer bb) {
        int pos = bb.position(), limit = bb.limit();
        while (pos < limit) {
            if (boxPos < boxHdrLen) {
                if (boxPos < 4) {
                    if (boxPos==0) boxLen = 0;
                    // Builds the 32-bit length big-endian. For example, bytes 00 00 01 00 give
                    // 256.
                    boxLen |= (bb.get(pos) & 0xffL) << (24-boxPos*8);
                } else if (boxPos < 8) {
                    cc[boxPos-4] = bb.get(pos);
                    // A length of 1 means a 64-bit length follows the box type
                    if (boxPos == 7 && boxLen == 1) {
                        // The 64-bit form is only taken if the container has room for a 16-byte
                        // header. Otherwise boxLen stays 1 and is rejected once the header is
                        // complete.
                        if (container == null || container.remaining >= 16) {
                            boxLen = 0;
                            boxHdrLen = 16;
                        }
                    }
                } else {
                    // Header bytes 8 to 15 form the 64-bit length, also big-endian.
                    boxLen |= ((long) bb.get(pos) & 0xff) << (56-(boxPos-8)*8);
                }
                pos++;
                boxPos++;
                if (boxPos == boxHdrLen) {
                    String ccCode = new String(cc, StandardCharsets.ISO_8859_1);
                    if (container != null && (boxLen == 1 || boxLen > container.remaining)) {
                        parseError("Box " + ccCode + " len " + boxLen + " does not fit inside "
                                   + container.cc + '[' + container.remaining + ']');
                    } else if (boxLen < boxPos) {
                        parseError("Box " + ccCode + " len " + boxLen
                                   + " is less than box header " + boxPos);
                    } else if (boxLen > Integer.MAX_VALUE) {
                        parseError("Box " + ccCode + " len " + boxLen + " is too big to parse");
                    } else {
                        if (container != null) {
                            // The whole child box, header included, is charged to the parent
                            // before its body is read.
                            container.remaining -= boxLen;
                        }
                        Consumer<ByteBuffer> processor = startBox(ccCode);
                        if (processor == OPEN_CONTAINER) {
                            if (container != null) {
                                outerContainers.push(container);
                            }
                            // The child's content excludes its header. For example, a moov of
                            // length 1000 with an 8-byte header gets 992.
                            container = new Container(ccCode, (int) boxLen - boxPos);
                            if (container.remaining == 0) {
                                // An empty container ends at once, so the next header belongs to
                                // its parent.
                                endOfBox();
                            } else {
                                startBoxParse();
                            }
                        } else {
                            boxProcessor = processor;
                        }
                    }
                }
            } else {
                // The int cast holds because larger lengths were rejected. After parseError, this
                // step passes over up to Integer.MAX_VALUE bytes, so the rest of the input goes
                // through unprocessed.
                int skip = Math.min((int) boxLen - boxPos, limit-pos);
                if (boxProcessor != null) {
                    // The duplicate shares content with bb, so a processor's writes change bb
                    // while bb's own position and limit are left alone.
                    ByteBuffer process = bb.duplicate();
                    process.position(pos);
                    process.limit(pos + skip);
                    boxProcessor.accept(process.slice());
                }
                pos += skip;
                boxPos += skip;
                if (boxPos >= boxLen) {
                    endOfBox();
                }
            }
        }
        return bb;
    }

    private void endOfBox() {
        boxProcessor = null;
        // Pops every container that has just been filled, so one box can close several levels at
        // once.
        while(container != null && container.remaining == 0) {
            container = outerContainers.isEmpty() ? null : outerContainers.pop();
        }
        // Too little left in the container for a box header: skip it as padding
        if (container!= null && container.remaining <= 8) {
            // A header length of 0 makes the leftover bytes a body with no processor. When it
            // ends, parsing resumes in the next outer container.
            boxPos = 0;
            boxHdrLen = 0;
            boxLen = container.remaining;
            container = outerContainers.isEmpty() ? null : outerContainers.pop();
        } else {
            startBoxParse();
        }
    }

    private void startBoxParse() {
        boxPos = 0;
        boxHdrLen = 8;
    }

    protected void parseError(String error) {
        LOG.info("Error transforming box: %s", error);
        boxProcessor = null;
        // An error discards the current processor and makes the current box appear endless.
        boxLen = Integer.MAX_VALUE;
    }

    protected abstract Consumer<ByteBuffer> startBox(String boxType);

    /**
     * Overwrites the body bytes from offset start onward with substitute, even when the body
     * arrives in several slices. pos tracks the body offset across calls, and the bytes after the
     * substituted range are left as they are.
     */
    public static class RangeSplicer implements Consumer<ByteBuffer> {
        private final int start;
        private final byte[] substitute;
        private int pos;


        public RangeSplicer(int start, byte[] substitute) {
            this.start = start;
            this.substitute = substitute;
        }

        public void accept(ByteBuffer t) {
            if (pos < start) {
                // Moves past body bytes before start. If the slice ends first, pos records how far
                // it got for the next call.
                int skip = Math.min(t.remaining(), start-pos);
                pos += skip;
                t.position(t.position()+skip);
            }

            if (t.hasRemaining() && pos >= start && pos < start+substitute.length) {
                int dataOffset = pos - start;
                // Writes only the part of substitute that fits in this slice. The rest follows in
                // later calls from dataOffset.
                int dataCount = Math.min(t.remaining(), substitute.length - dataOffset);
                t.put(substitute, dataOffset, dataCount);
                pos += dataCount;
            }
        }
     }
}
