/*
 * Serves mp4parser reads from bytes in memory. A slice taken at construction gives the view, and
 * its position is the one cursor shared by read and both position methods. transferTo and map work
 * on duplicates and leave that cursor where it is.
 */
package com.albenex.pss.util.mp4;

import com.googlecode.mp4parser.DataSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * An mp4parser data source over bytes in memory. Unlike mp4parser's MemoryDataSourceImpl it works
 * on any buffer (a slice, a direct buffer), reading from its position to its limit, and never
 * touches the caller's buffer position.
 */
public class MyMemoryDataSourceImpl implements DataSource {

    /**
     * Index 0 of this slice is the caller's position at construction. The slice shares content
     * with the caller's buffer, so byte changes made there show here.
     */
    private final ByteBuffer data;

    public MyMemoryDataSourceImpl(byte[] data) {
        this(ByteBuffer.wrap(data));
    }

    public MyMemoryDataSourceImpl(ByteBuffer data) {
        this.data = data.slice();
    }

    @Override
    public int read(ByteBuffer target) throws IOException {
        if (!data.hasRemaining()) {
            // At the end, -1 is returned only when the target has room. An empty target gets 0,
            // which is not taken as end of data.
            return target.hasRemaining() ? -1 : 0;
        }
        int n = Math.min(target.remaining(), data.remaining());
        // The duplicate limited to n bytes copies exactly n without changing data's limit. For
        // example, with 10 bytes remaining and room for 4, 4 are copied and the cursor moves by 4.
        ByteBuffer src = data.duplicate();
        src.limit(src.position() + n);
        target.put(src);
        data.position(data.position() + n);
        return n;
    }

    @Override
    public long size() {
        // The limit of the slice is its whole length, whatever the cursor.
        return data.limit();
    }

    @Override
    public long position() {
        return data.position();
    }

    @Override
    public void position(long position) {
        // A position beyond int range throws ArithmeticException. One beyond the limit throws
        // IllegalArgumentException.
        data.position(Math.toIntExact(position));
    }

    @Override
    public long transferTo(long startPosition, long count, WritableByteChannel target) throws IOException {
        ByteBuffer src = data.duplicate();
        // Start and end are clamped to the limit, so for 100 bytes, start 90 and count 20 write
        // 10. The loop repeats because a channel may take fewer bytes than offered.
        src.position(Math.toIntExact(Math.min(startPosition, data.limit())));
        src.limit(Math.toIntExact(Math.min(startPosition + count, data.limit())));
        long written = 0;
        while (src.hasRemaining()) {
            written += target.write(src);
        }
        return written;
    }

    @Override
    public ByteBuffer map(long startPosition, long size) {
        ByteBuffer d = data.duplicate();
        d.position(Math.toIntExact(startPosition));
        // This range is not clamped, so one past the end throws. The returned slice shares content
        // with this source.
        d.limit(Math.toIntExact(startPosition + size));
        return d.slice();
    }

    @Override
    public void close() {
    }
}
