/*
 * Writes a file through a driver's stream while tracking the current position and the highest
 * position reached, so consumed space can be worked out through the owner without asking the
 * store. Each IOException from the wrapped stream goes through owner.handleError before it is
 * rethrown. As a SeekableByteChannel it seeks by flushing and moving the wrapped stream's channel
 * when IoUtil reports it seekable, while reading and truncation throw.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.MaybeSeekableByteChannel;
import com.albenex.pss.util.OutputStreamWithCommitControl;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

/**
 * A stream writing a file through a driver. It counts the bytes written, maps errors through its
 * owner, and offers seeking when the driver's stream can seek.
 */
public class FileStoreOutputStream extends OutputStream implements MaybeSeekableByteChannel, OutputStreamWithCommitControl {

    /**
     * What the stream needs from the file space that it writes to.
     */
    public interface FileStoreOutputStreamDriver {
        /**
         * Space that a file of this size takes, rounded up to whole clusters.
         */
        long getSpaceConsumed(long fileSize);

        /**
         * Rethrows the error, mapped to what it means for the file space.
         */
        void handleError(FileStoreDriver driver, IOException e, String fileName) throws IOException;
    }

    private final OutputStream os;
    private final FileStoreDriver driver;
    private final FileStoreOutputStreamDriver owner;
    private final String name;
    /**
     * Obtained from the wrapped stream on the first real seek and reused for later seeks.
     */
    private SeekableByteChannel channel;
    private boolean open = true;
    private long position;
    /**
     * Size is the highest position written, not the current one. Writing 100 bytes, seeking to 10
     * and writing 5 leaves position 15 and size 100.
     */
    private long size;

    FileStoreOutputStream(OutputStream os, FileStoreDriver driver, FileStoreOutputStreamDriver owner, String name) {
        this.os = os;
        this.driver = driver;
        this.owner = owner;
        this.name = name;
    }

    /**
     * Returns e so callers can write throw error(e). If handleError throws its own exception, that
     * one propagates instead.
     */
    private IOException error(IOException e) throws IOException {
        owner.handleError(driver, e, name);
        return e;
    }

    /**
     * Called only after a successful write, so failed bytes are never counted.
     */
    private void advance(long n) {
        position += n;
        size = Math.max(size, position);
    }

    @Override
    public void write(int b) throws IOException {
        try {
            os.write(b);
        } catch (IOException e) {
            throw error(e);
        }
        advance(1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        try {
            os.write(b, off, len);
        } catch (IOException e) {
            throw error(e);
        }
        advance(len);
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        int len = src.remaining();
        try {
            // A wrapped stream that is also a channel is written directly. The loop is needed
            // because one channel write may take fewer bytes than remain.
            if (os instanceof SeekableByteChannel) {
                while (src.hasRemaining()) {
                    ((SeekableByteChannel) os).write(src);
                }
            } else if (src.hasArray()) {
                // An array-backed buffer is written from its backing array without copying, then
                // marked consumed by moving its position to its limit.
                os.write(src.array(), src.arrayOffset() + src.position(), len);
                src.position(src.limit());
            } else {
                // A direct buffer has no accessible array, so its bytes are copied first.
                byte[] b = new byte[len];
                src.get(b);
                os.write(b);
            }
        } catch (IOException e) {
            throw error(e);
        }
        // Uses the length taken before writing, because the buffer has nothing remaining by now.
        advance(len);
        return len;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        throw new IOException("FileStore write OutputStream cannot be readable");
    }

    @Override
    public void flush() throws IOException {
        try {
            os.flush();
        } catch (IOException e) {
            throw error(e);
        }
    }

    @Override
    public void close() throws IOException {
        if (!open) {
            return;
        }
        // Cleared before closing, so a second close does nothing even when the first one failed.
        open = false;
        try {
            os.close();
        } catch (IOException e) {
            throw error(e);
        }
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void setCommitOnClose(boolean commitOnClose) {
        // Ignored when the wrapped stream has no commit control.
        if (os instanceof OutputStreamWithCommitControl) {
            ((OutputStreamWithCommitControl) os).setCommitOnClose(commitOnClose);
        }
    }

    @Override
    public boolean supportsSeek() {
        return IoUtil.isSeekable(os);
    }

    @Override
    public long position() {
        return position;
    }

    @Override
    public SeekableByteChannel position(long newPosition) throws IOException {
        // Moving to the current position does nothing, even when the stream cannot seek.
        if (newPosition != position) {
            if (!supportsSeek()) {
                throw new IOException("Cannot seek in " + name);
            }
            if (channel == null) {
                channel = IoUtil.getSeekableChannel(os);
            }
            try {
                // Flushing first makes buffered bytes land at the old position before the channel
                // moves.
                os.flush();
                channel.position(newPosition);
            } catch (IOException e) {
                throw error(e);
            }
            // Seeking never changes size; only writes past the highest position grow it.
            position = newPosition;
        }
        return this;
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public SeekableByteChannel truncate(long size) throws IOException {
        throw new IOException("Truncate output stream not supported");
    }

    /**
     * The space taken by what has been written so far.
     */
    public long getSpaceConsumed() {
        // Computed from the highest position reached, not from the current position.
        return owner.getSpaceConsumed(size);
    }

    public FileSpaceFileSize getFileSpaceFileSize() {
        return new FileSpaceFileSize(size, owner.getSpaceConsumed(size));
    }

    @Override
    public String toString() {
        return owner + "/" + name;
    }
}
