/*
 * Streams a byte range of a file as a Jetty request body. The constructor checks the file and
 * clamps the offset and length against its current size. Each iterator then opens its own read
 * channel on the first call to next, seeks to the offset, and hands out chunks of at most
 * bufferSize bytes until the range is used up. The channel closes when the range is exhausted or a
 * read fails. Cancellation calls only log at info level.
 */
package com.albenex.pss.discovery.util.jetty;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.eclipse.jetty.client.util.AbstractTypedContentProvider;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class PathRangeContentProvider extends AbstractTypedContentProvider implements CancellableContentProvider {
    private static final Logger LOG = Log.getLogger(PathRangeContentProvider.class);

    private final Path filePath;
    private final int bufferSize;
    private final long offset;
    private final long length;

    public PathRangeContentProvider(Path filePath, long offset, Long length) throws IOException {
        this(filePath, offset, length, 4096);
    }

    public PathRangeContentProvider(Path filePath, long offset, Long length, int bufferSize) throws IOException {
        this("application/octet-stream", filePath, offset, length, bufferSize);
    }

    public PathRangeContentProvider(String contentType, long offset, Long length, Path filePath) throws IOException {
        this(contentType, filePath, offset, length, 4096);
    }

    /**
     * The file must exist as a regular file and be readable. Otherwise this throws
     * NoSuchFileException or AccessDeniedException with the path, before the size is read.
     */
    public PathRangeContentProvider(String contentType, Path filePath, long offset, Long length, int bufferSize) throws IOException {
        super(contentType);
        if(!Files.isRegularFile(filePath))
            throw new NoSuchFileException(filePath.toString());

        if(!Files.isReadable(filePath))
            throw new AccessDeniedException(filePath.toString());

        this.filePath = filePath;

        long fileLength = Files.size(filePath);

        // For a 100-byte file, offset 30 with length 50 gives min(70, 50) = 50 bytes. Offset 150
        // clamps to 100 and gives length 0.
        offset = Math.min(offset, fileLength);
        this.offset = offset;
        long actualLength = fileLength - offset;
        // A null length means reading through to the end of the file.
        if (length != null)
            actualLength = Math.min(actualLength, length);
        this.length = actualLength;

        this.bufferSize = bufferSize;
    }

    @Override
    public long getLength() {
        return length;
    }

    @Override
    public Iterator<ByteBuffer> iterator() {
        return new PathIterator();
    }

    /**
     * Reuses one direct buffer for every chunk, so a returned buffer is valid only until the next
     * call to next.
     */
    private class PathIterator implements Iterator<ByteBuffer>, Closeable {
        private final ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);
        private SeekableByteChannel channel;
        /**
         * With a zero-length range, hasNext is false at once and the channel is never opened.
         */
        private long remaining = length;

        public boolean hasNext() {
            return remaining > 0;
        }

        public ByteBuffer next() {
            try {

                // The channel is opened lazily, so creating an iterator does no I/O.
                if(channel == null) {
                    channel = Files.newByteChannel(filePath, StandardOpenOption.READ);
                    if(offset > 0) {
                        channel.position(offset);
                    }
                    if (LOG.isDebugEnabled())
                        LOG.debug("Opened file {}", filePath);
                }

                buffer.clear();
                // Caps the last read at the bytes still owed, for example a limit of 1000 when
                // bufferSize is 4096 and 1000 remain.
                if(buffer.remaining() > remaining)
                    buffer.limit((int)remaining);

                // A read may return fewer bytes than the limit. A result of -1 means the file
                // ended before the range did.
                int read = channel.read(buffer);
                if (read < 0)
                    throw new NoSuchElementException();

                if (LOG.isDebugEnabled())
                    LOG.debug("Read {} bytes from {}", read, filePath);

                remaining -= read;

                // Closes the channel as soon as the range is fully read, before the last chunk is
                // returned.
                if(!hasNext())
                    close();

                // Flips the buffer so its position and limit cover just the bytes read.
                buffer.flip();
                return buffer;

            } catch (NoSuchElementException x) {
                close();
                throw x;
            } catch (Exception x) {
                close();
                throw (NoSuchElementException)new NoSuchElementException().initCause(x);
            }
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        public void close() {
            try {
                if (channel != null)
                    channel.close();
            } catch (Exception x) {
                // Failures while closing are ignored through the Jetty logger.
                LOG.ignore(x);
            }
        }
    }

    @Override
    public void onCancel(Runnable onCancel) {
        LOG.info("onCancel method not implemented");
    }

    @Override
    public void cancel() {
        LOG.info("cancel method not implemented");
    }

    @Override
    public boolean isFailed() {
        return false;
    }
}
