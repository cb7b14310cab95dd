/*
 * Reads the chunks of an upload as one continuous stream, in the order of the upload file's chunk
 * list. Only one chunk is open at a time: its locked store file and stream are closed before the
 * next chunk is opened. Reaching the end of the last chunk leaves currentStream null, which each
 * read then reports as end of stream.
 */
package com.albenex.pss.manager.logic.attachment;

import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.model.Logic;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public class ChunkedAttachmentInputStream extends InputStream {

    private final Logic logic;
    private final Iterator<AttachmentChunk> chunkIterator;

    private LockedFileStoreFile currentFile;
    private InputStream currentStream;

    public ChunkedAttachmentInputStream(Logic logic, ChunkedAttachmentUploadFile uploadFile) throws IOException {
        this.logic = logic;
        this.chunkIterator = uploadFile.getChunks().iterator();
        // Opening the first chunk here means an upload with no chunks is at end of stream from the
        // start.
        openNextChunkStream();
    }

    void openNextChunkStream() throws IOException {
        if (currentStream != null) {
            currentStream.close();
            currentFile.close();
        }
        if (chunkIterator.hasNext()) {
            AttachmentChunk nextChunk = chunkIterator.next();
            currentFile = logic.getLockedFileStoreFile(nextChunk.getChunkAttachedFile());
            currentStream = currentFile.read();
        } else {
            currentStream = null;
        }
    }

    @Override
    public int read() throws IOException {
        if (currentStream == null) {
            return -1;
        }
        int b = currentStream.read();
        if (b == -1) {
            openNextChunkStream();
            // Moves on to the next chunk and reads again, so the end of a chunk yields -1 only
            // when it was the last one.
            return read();
        }
        return b;
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        if (currentStream == null) {
            return -1;
        }
        int totalRead = 0;
        // Keeps reading across chunk boundaries until len bytes are in buf or the chunks run out.
        // For example, with 3 bytes left in one chunk and len 5, 3 bytes come from that chunk and
        // 2 from the next.
        while (len > 0) {
            int bytesRead = currentStream.read(buf, off, len);
            if (bytesRead == -1) {
                openNextChunkStream();
                if (currentStream == null) {
                    break;
                }
            } else {
                totalRead += bytesRead;
                off += bytesRead;
                len -= bytesRead;
            }
        }
        // -1 is returned only when no byte was read, so a final partial read still returns its
        // count.
        return totalRead == 0 ? -1 : totalRead;
    }

    @Override
    public void close() throws IOException {
        if (currentStream != null) {
            currentStream.close();
            currentFile.close();
        }
        super.close();
    }
}
