/*
 * Serves an in-memory byte buffer as a media stream, answering batched reads with slices that
 * share the buffer's bytes. Each multiRead batch is queued in a linked list, so when calls overlap
 * across threads only one thread delivers receiver callbacks at a time, and batches finish in
 * arrival order, possibly on another caller's thread. Stream reads go through StreamReadAdapter.
 * The reported size is the bytes remaining in the buffer at construction.
 */
package com.albenex.pss.mediaserver.video.dash;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.stream.MultiReadReceiver;
import com.albenex.pss.mediaserver.stream.StreamReadAdapter;
import com.albenex.pss.mediaserver.stream.StreamReadReceiver;
import com.albenex.pss.mediaserver.stream.StreamSizeReceiver;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

public class DashSubsegmentMediaServerStream implements MediaServerStream {

    String name;
    Executor executor;
    ByteBuffer bb;
    int bblen;
    /**
     * Tail of the pending read queue; null means no drain loop is running.
     */
    ReadOperation last;

    public DashSubsegmentMediaServerStream(Executor executor, String name, ByteBuffer bb) {
        assert (bb != null);
        this.executor = executor;
        this.name = name;
        // slice() makes offset 0 the caller's current position and ignores the caller's later
        // position changes, while still sharing the bytes.
        this.bb = bb.slice();
        this.bblen = bb.remaining();
    }

    @Override
    public void close() {
    }

    @Override
    public void multiRead( //
            long[] startOffsets, //
            int[] lengths, //
            int numReads, //
            int baseReadIndex, //
            MultiReadReceiver receiver, //
            boolean canSkipOutOfDateCallback, //
            Metrics metrics) {
        // Queue the operation to make the calls to the caller synchronous.
        ReadOperation op = new ReadOperation(startOffsets, lengths, numReads, baseReadIndex, receiver);
        boolean runNow = false;
        synchronized (this) {
            // An empty queue means this caller drains it; otherwise the op is appended and the
            // running drain picks it up.
            if (last == null) {
                runNow = true;
            } else {
                last.next = op;
            }
            last = op;
        }
        if (runNow) {
            run(op);
        }
    }

    /**
     * Ops run outside the lock, so callbacks never hold this monitor. Last is cleared in the same
     * block that finds no next op, so a concurrent append is either drained here or starts its own
     * loop.
     */
    private void run(ReadOperation op) {
        while (op != null) {
            op.run();
            synchronized (this) {
                op = op.next;
                if (op == null) {
                    last = null;
                }
            }
        }
    }

    private class ReadOperation {

        long[] startOffsets;
        int[] lengths;
        int numReads;
        int baseReadIndex;
        MultiReadReceiver receiver;
        ReadOperation next;

        public ReadOperation(//
                long[] startOffsets, //
                int[] lengths, //
                int numReads, //
                int baseReadIndex, //
                MultiReadReceiver receiver) {
            this.startOffsets = startOffsets;
            this.lengths = lengths;
            this.numReads = numReads;
            this.baseReadIndex = baseReadIndex;
            this.receiver = receiver;
        }


        public void run() {

            for (int i = 0; i < numReads; ++i) {
                int offset = (int)startOffsets[i];
                int length = lengths[i];

                boolean isShort = false;
                // A read that starts past the end yields an empty result flagged short.
                if (offset >= bblen) {
                    receiver.dataRead(i + baseReadIndex, ByteBuffer.allocate(0), true, null);
                    continue;
                }

                // Clamp to the end: bblen 100, offset 90 and length 20 give 10 bytes flagged
                // short.
                if (offset + length > bblen) {
                    length = bblen - offset;
                    isShort = true;
                }

                // Duplicate so that position and limit changes never touch the shared buffer.
                ByteBuffer data = bb.duplicate();
                data.position(offset);
                data.limit(offset + length);

                receiver.dataRead(i + baseReadIndex, data.slice(), isShort, null);
            }
        }
    }

    @Override
    public void streamRead(long startOffset, Long endOffset, StreamReadReceiver receiver, Metrics metrics) {
        StreamReadAdapter adapter = new StreamReadAdapter(this, startOffset, endOffset, receiver, metrics);
        adapter.readMore();
    }

    @Override
    public String getHashKey() {
        return name;
    }

    @Override
    public Executor getExecutor() {
        return executor;
    }

    @Override
    public void streamSize(StreamSizeReceiver receiver, Metrics metrics) {
        receiver.getSize((long) bblen);
    }
}
