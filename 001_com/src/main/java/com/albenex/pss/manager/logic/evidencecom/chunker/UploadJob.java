/*
 * Tracks one file upload: its source stream, how many of its blocks are queued but not yet
 * finished, whether any failed, and timing used for speed and log lines. The reader calls addChunk
 * for each queued block and then waitForChunks. Upload callbacks call chunkStarted and
 * chunkFinished from other threads. chunkFinished wakes the waiter when the count reaches zero or
 * a block fails. close only closes streams that were opened here from a file.
 */
package com.albenex.pss.manager.logic.evidencecom.chunker;

import com.albenex.pss.manager.logic.evidencecom.EvidenceComSession;
import com.albenex.pss.manager.logic.evidencecom.EvidenceComUpload;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UploadJob implements Closeable {

    private static final Log LOG = Log.makeLog();

    private final UUID id;
    private final EvidenceComSession session;
    private final InputStream inputStream;
    private final long size;
    private final String filename;
    private final boolean closeStream;
    private final String fileId;
    /**
     * Indexes of pending blocks; guarded by lock.
     */
    private final List<UploadChunk> chunks = new ArrayList<>();
    private final Object lock = new Object();
    /**
     * Pending count, guarded by lock; set to zero on any failure.
     */
    private int chunksRemaining;
    /**
     * Once set it is never reset; the reader loop and isFailed read it without taking lock.
     */
    private boolean failed;
    private final String evidenceId;
    private Instant startTimestamp;
    private Instant endTimestamp;

    public UploadJob(EvidenceComSession session, final String evidenceId, final String fileId, final EvidenceComUpload upload) throws IOException {
        this.id = UUID.randomUUID();
        this.session = session;
        // A file is opened here and owned by the job; a stream from the caller is used as it is
        // and left open by close.
        this.inputStream = (upload.file != null) ? new FileInputStream(upload.file) : upload.stream;
        this.size = upload.size;
        this.filename = upload.targetFileName;
        this.closeStream = upload.file != null;
        this.fileId = fileId;
        this.evidenceId = evidenceId;
    }

    public EvidenceComSession getSession() {
        return session;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public long getSize() {
        return size;
    }

    public String getFilename() {
        return filename;
    }

    public String getFileId() {
        return fileId;
    }

    public String getEvidenceId() {
        return evidenceId;
    }

    @Override
    public void close() throws IOException {
        if (closeStream)
            this.inputStream.close();
    }

    public void addChunk(final Chunk chunk) {
        synchronized (lock) {
            chunks.add(new UploadChunk(chunk.getIndex()));
            chunksRemaining++;
        }
    }

    /**
     * Example: three blocks queued and two finished leaves a count of 1, so the waiter sleeps; the
     * third brings the count to 0 and wakes it. An error instead zeroes the count at once without
     * touching the list.
     */
    public void chunkFinished(final int index, final boolean withError) throws InterruptedException {

        if (withError) {
            // Set before the wakeup so the woken waiter sees the failure.
            failed = true;
            synchronized (lock) {
                chunksRemaining = 0;
                lock.notifyAll();
            }
            return;
        }

        synchronized (lock) {
            // Remove chunk and complete
            if (!chunks.removeIf(c -> c.index == index))
                LOG.warn("Chunk %s not found in job %s", index, this);

            chunksRemaining--;
            if (chunksRemaining == 0) {
                lock.notifyAll();
            }
        }
    }

    public void waitForChunks() throws InterruptedException {

        synchronized (lock) {
            // The loop re-checks after each wakeup, and it returns at once if no block was ever
            // added.
            while (chunksRemaining > 0 && !failed) {
                lock.wait();
            }
        }

        // The end time is when the last block finished or the job failed.
        endTimestamp = DateUtil.getInstant();
    }

    public boolean isFailed() {
        return failed;
    }

    @Override
    public String toString() {
        return "UploadJob{" +
                "id=" + id +
                ", size=" + size +
                ", filename='" + filename + '\'' +
                ", fileId='" + fileId + '\'' +
                (failed ? ", failed" : "") +
                (uploadSpeed() != null ? ", uploadSpeed=" + uploadSpeed() : "") +
                '}';
    }

    /**
     * Keeps the first block's start time; later blocks leave it unchanged.
     */
    public synchronized void chunkStarted() {
        if (startTimestamp == null)
            startTimestamp = DateUtil.getInstant();
    }

    /**
     * Example: 100,000,000 bytes over 4 s gives 25,000,000 bytes/s; a duration of one second or
     * less reports the whole size as the rate.
     */
    public String uploadSpeed() {
      if (startTimestamp == null || endTimestamp == null)
          return null;
      double durationInSeconds = Duration.between(startTimestamp, endTimestamp).toMillis() / 1000.0;
      if (durationInSeconds <= 1.0)
          return size + " bytes/s";
      final long bytesPerSecond = (long)(size / durationInSeconds);
      return bytesPerSecond + " bytes/s";
    }

    /**
     * The success form uses both timestamps directly, so it expects the job to have started and
     * finished; the failure form shows n/a when no block started.
     */
    public String details(final String signature, final Throwable failure) {
        SimpleDateFormat isoDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (failure == null)
            return String.format("%s : %s : %s : %s : %s : %s bytes : %s : %s : %s (ms) : %s", session.getExportJob().getOwner().getUsername(), evidenceId, fileId, signature, filename, size, isoDateFormatter.format(DateUtil.toDate(startTimestamp)), isoDateFormatter.format(DateUtil.toDate(endTimestamp)), Duration.between(startTimestamp, endTimestamp).toMillis(), uploadSpeed());
        else
            return String.format("%s : %s : %s : %s : %s : %s bytes : %s : %s", session.getExportJob().getOwner().getUsername(), evidenceId, fileId, signature, filename, size, (startTimestamp != null) ? isoDateFormatter.format(DateUtil.toDate(startTimestamp)) : "n/a", failure.getMessage());
    }
}
