/*
 * Wraps one block of an upload job's bytes with its position in the stream, gives a priority queue
 * an order across jobs, and reports the start and end of the block's upload back to its job.
 */
package com.albenex.pss.manager.logic.evidencecom.chunker;

import com.albenex.pss.manager.logic.evidencecom.EvidenceComSession;

public class Chunk implements Comparable<Chunk> {
    private final int index;
    private final byte[] data;
    private final UploadJob job;
    private final TaskComplete taskComplete;

    public interface TaskComplete extends Runnable {}

    public Chunk(final int index, final byte[] data, final UploadJob job, final TaskComplete taskComplete) {
        this.index = index;
        this.data = data;
        this.job = job;
        this.taskComplete = taskComplete;
    }

    public int getIndex() {
        return index;
    }

    public byte[] getData() {
        return data;
    }

    public EvidenceComSession getSession() {
        return job.getSession();
    }

    public String getFileId() {
        return job.getFileId();
    }

    public String getEvidenceId() {
        return job.getEvidenceId();
    }

    /**
     * Runs the completion callback first and then tells the job in finally, even if the callback
     * throws; the scheduler passes a semaphore release as the callback, so the slot is free before
     * the job can wake its waiter.
     */
    public void finish(final boolean withError) throws InterruptedException {

        try {
            if (taskComplete != null) {
                taskComplete.run();
            }
        } finally {
            job.chunkFinished(index, withError);
        }
    }

    /**
     * Example: two chunks with equal session priority and creation time fall through to index, so
     * chunk 3 is taken before chunk 5.
     */
    @Override
    public int compareTo(final Chunk other) {
        // Sort by descending priority (higher priority first)
        int cmp = other.getSession().getPriority().compareTo(job.getSession().getPriority());
        if (cmp != 0) return cmp;

        // Favor older jobs over newer jobs
        cmp = job.getSession().getCreationTimestamp().compareTo(other.getSession().getCreationTimestamp());
        if (cmp != 0) return cmp;

        // Sort by index within the same job
        return Integer.compare(index, other.index);
    }

    @Override
    public String toString() {
        return String.format("Chunk %d (%s bytes) for job %s", index, data.length, job);
    }

    public void start() {
        job.chunkStarted();
    }
}
