/*
 * Tracks one file upload split into chunks. The scheduler registers each chunk with addChunk,
 * chunk completions report through chunkFinished, and waitForChunks blocks the job task until the
 * outstanding count reaches zero or an error is recorded. The first chunkStarted and the return
 * from waitForChunks mark the start and end times used by uploadSpeed, which toString includes.
 */
package com.albenex.pss.manager.logic.justizbox.chunker;

import com.albenex.pss.manager.logic.justizbox.JustizboxSession;
import com.albenex.pss.manager.logic.justizbox.JustizboxUpload;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Upload job holding a JustizboxUpload and tracking the state of its file chunks.
 */
public class UploadJob implements Closeable {
    private static final Log LOG = Log.makeLog();

    private final UUID id;
    private final JustizboxSession session;
    private final String fileId;
    private final List<UploadChunk> chunks = new ArrayList<>();
    /**
     * Guards chunks and chunksRemaining, and is the monitor that waitForChunks waits on.
     */
    private final Object lock = new Object();
    private int chunksRemaining;
    private boolean failed;
    private String error;
    private final String transferId;
    private final JustizboxUpload upload;
    private Instant startTimestamp;
    private Instant endTimestamp;

    public UploadJob(JustizboxSession session, String transferId, String fileId, JustizboxUpload upload) throws IOException {
        this.id = UUID.randomUUID();
        this.session = session;
        this.upload = upload;
        this.fileId = fileId;
        this.transferId = transferId;
    }

    public JustizboxSession getSession() {
        return session;
    }

    public File getFile() {
        return upload.getFile();
    }

    public long getSize() {
        return upload.getSize();
    }

    public String getFilename() {
        return upload.getTargetFileName();
    }

    public String getFileId() { return fileId; }

    public String getTransferId() {
        return transferId;
    }

    public long getChunkSize() { return upload.getChunkSize(); }

    @Override
    public void close() throws IOException {
    }

    public void addChunk(Chunk chunk) {
        synchronized (lock) {
            chunks.add(new UploadChunk(chunk.getIndex()));
            chunksRemaining++;
        }
    }

    /**
     * An error records the failure and sets the remaining count to zero, so waitForChunks returns
     * at once. Otherwise the chunk is removed by index. For example, with three chunks added,
     * finishing 1, 2 and 3 takes the count to 2, 1 and 0, and only the last call wakes the waiter.
     */
    public void chunkFinished(int index, String error) throws InterruptedException {
        if (error != null) {
            failed = true;
            this.error = error;
            synchronized (lock) {
                chunksRemaining = 0;
                lock.notifyAll();
            }
            return;
        }
        synchronized (lock) {
            // Remove the chunk matching this index
            if (!chunks.removeIf(chunk -> chunk.index == index)) {
                LOG.warn("Chunk %s not found in job %s", index, this);
            }
            chunksRemaining--;
            // The count can reach zero between addChunk calls if early chunks finish first. The
            // scheduler calls waitForChunks only after adding the last chunk, so nothing is
            // waiting at that point.
            if (chunksRemaining == 0) {
                lock.notifyAll();
            }
        }
    }

    public void waitForChunks() throws InterruptedException {
        synchronized (lock) {
            while (chunksRemaining > 0 && !failed) {
                lock.wait();
            }
        }
        // The end time is set however the wait ended, including on failure.
        endTimestamp = DateUtil.getInstant();
    }

    public boolean isFailed() {
        return failed;
    }

    public String getError() {
        return error;
    }

    @Override
    public String toString() {
        return "UploadJob{" +
            "id=" + id +
            ", size=" + upload.getSize() +
            ", filename='" + upload.getTargetFileName() + '\'' +
            ", fileId='" + fileId + '\'' +
            (failed ? ", failed='" + error + '\'' : "") +
            (uploadSpeed() != null ? ", uploadSpeed=" + uploadSpeed() : "") +
            '}';
    }

    /**
     * Synchronized on the job itself, so concurrent chunks set the start time only once.
     */
    public synchronized void chunkStarted() {
        if (startTimestamp == null) {
            startTimestamp = DateUtil.getInstant();
        }
    }

    /**
     * Gives the average rate from the first chunk's start to the end of the wait: 10,000,000 bytes
     * over 4 seconds gives 2,500,000 bytes/s. Returns null until both times are set.
     */
    public String uploadSpeed() {
        if (startTimestamp != null && endTimestamp != null) {
            var durationInSeconds = Duration.between(startTimestamp, endTimestamp).toMillis() / 1_000.0;
            if (durationInSeconds <= 1) {
                // at most one second: report the whole size as the rate
                return upload.getSize() + " bytes/s";
            }
            var bytesPerSecond = (long) (upload.getSize() / durationInSeconds);
            return bytesPerSecond + " bytes/s";
        }
        return null;
    }
}
