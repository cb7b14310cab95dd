/*
 * Describes one byte range of an upload job's file; it is what the scheduler's priority queue
 * orders and uploads. Its file, session and ids are read through the owning UploadJob, and finish
 * reports the outcome back to that job after running an optional completion callback.
 */
package com.albenex.pss.manager.logic.justizbox.chunker;

import com.albenex.pss.manager.logic.justizbox.JustizboxSession;

import java.io.File;

public class Chunk implements Comparable<Chunk> {

    public interface TaskComplete extends Runnable {}

    private final int index;
    private long startOffset;
    private long size;
    private final UploadJob job;
    private final TaskComplete taskComplete;

    public Chunk(int index, long startOffset, long size, UploadJob job, TaskComplete taskComplete) {
        this.index = index;
        this.startOffset = startOffset;
        this.size = size;
        this.job = job;
        this.taskComplete = taskComplete;
    }

    public int getIndex() {
        return index;
    }

    public File getFile() {
        return job.getFile();
    }

    public long getStartOffset() {
        return startOffset;
    }

    public long getSize() {
        return size;
    }

    public JustizboxSession getSession() {
        return job.getSession();
    }

    public String getFileId() {
        return job.getFileId();
    }

    public String getTransferId() {
        return job.getTransferId();
    }

    /**
     * Runs the completion callback first, which in the scheduler releases the chunk permit. The
     * finally block makes sure the job is still told if that callback throws. A null error counts
     * as success.
     */
    public void finish(String error) throws InterruptedException {
        try {
            if (taskComplete != null) {
                taskComplete.run();
            }
        } finally {
            job.chunkFinished(index, error);
        }
    }

    /**
     * Orders chunks of earlier-created sessions first and then by index, so chunk 1 of a session
     * comes before chunk 2.
     */
    @Override
    public int compareTo(Chunk other) {
        var cmp = job.getSession().getCreationTimestamp().compareTo(other.getSession().getCreationTimestamp());
        if (cmp != 0) {
            return cmp;
        }
        return Integer.compare(index, other.index);
    }

    @Override
    public String toString() {
        return String.format("Chunk %d (%s bytes) for job %s", index, size, job);
    }

    public void start() {
        job.chunkStarted();
    }
}
