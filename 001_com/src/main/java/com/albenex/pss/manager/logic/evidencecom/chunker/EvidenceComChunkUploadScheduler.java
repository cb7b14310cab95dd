/*
 * Splits upload streams into fixed-size blocks and uploads them in parallel on a shared cached
 * thread pool. processUploadJob takes a job slot and hands the job to a reader task, which takes a
 * chunk slot for each block, reads it and puts it on a priority queue. run starts one loop that
 * takes blocks off the queue and submits each upload as its own task. A chunk slot comes back when
 * that block's upload finishes, so at most maxConcurrentChunks blocks are held at once. A job slot
 * comes back once the reader has waited for all of its blocks.
 */
package com.albenex.pss.manager.logic.evidencecom.chunker;

import com.albenex.pss.manager.logic.evidencecom.dto.ChunkUploadDto;
import com.albenex.pss.manager.logic.evidencecom.dto.FileBlockUploadDto;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.Semaphore;

public class EvidenceComChunkUploadScheduler {

    private static final Log LOG = Log.makeLog();

    /**
     * 32 MiB per block; one buffer of this size is allocated per chunk slot taken, so peak buffer
     * memory is about this times maxConcurrentChunks.
     */
    private static final long CHUNK_SIZE = 32 * 1024 * 1024;

    private final int maxConcurrentJobs;
    private final int maxConcurrentChunks;
    private final Logic logic;
    private final ExecutorService scheduler;
    private final PriorityBlockingQueue<Chunk> uploadQueue;
    /**
     * Limits how many reader tasks run at once; a permit is released in doProcessUploadJob's
     * finally.
     */
    public final Semaphore jobSemaphore;
    /**
     * Counts blocks that have been read but not finished; a permit is taken before each read and
     * released by Chunk.finish or on an early exit.
     */
    public final Semaphore chunkSemaphore;
    /**
     * Checked between blocks by the reader and queue loops; shutdown also interrupts pool threads
     * so that blocked waits end.
     */
    public boolean shutdown = false;

    public EvidenceComChunkUploadScheduler(final Logic logic, final int maxConcurrentJobs, final int maxConcurrentChunks) {
        this.logic = logic;
        this.maxConcurrentJobs = maxConcurrentJobs;
        this.maxConcurrentChunks = maxConcurrentChunks;
        // The pool grows as needed and is shared by reader tasks, the queue loop and the block
        // upload tasks.
        this.scheduler = Executors.newCachedThreadPool(new ThreadUtil.NamedThreadFactory(new ThreadUtil.FixedThreadNamer("ec_chunk_scheduler", false), true, 0));
        this.uploadQueue = new PriorityBlockingQueue<>();
        jobSemaphore = new Semaphore(maxConcurrentJobs);
        chunkSemaphore = new Semaphore(maxConcurrentChunks);
    }

    public void shutdown() {
        shutdown = true;
        scheduler.shutdownNow();
    }

    // Read chunks from upload stream and add to upload queue
    public void processUploadJob(final UploadJob job, final ResultHandler<Void> result) {

        try {
            LOG.info("Adding upload job: %s", job);
            // Blocks the caller until a job slot is free; if interrupted here no slot was taken,
            // so only the failure is reported.
            jobSemaphore.acquire();
            scheduler.execute(() -> doProcessUploadJob(job, result));
        } catch (InterruptedException e) {
            LOG.info("Upload job interrupted: %s", job);
            result.handle(AsyncResult.failedResult());
        }
    }

    // Run on thread for input stream read
    void doProcessUploadJob(final UploadJob job, final ResultHandler<Void> result) {

        LOG.info("Processing upload job: %s", job);
        int index = 0;

        try (InputStream inputStream = job.getInputStream()) {

            while (!shutdown && !job.isFailed()) {

                LOG.info("Acquiring chunk: %s index: %s", job, index);
                // Taken before the buffer is allocated, so no more than maxConcurrentChunks
                // buffers exist at a time.
                chunkSemaphore.acquire();
                byte[] buffer = new byte[(int)(CHUNK_SIZE)];

                LOG.info("Reading chunk: %s index: %s", job, index);
                final int readBytes;
                try {
                    readBytes = readFully(inputStream, buffer);
                } catch (IOException e) {
                    // No Chunk will carry this permit, so it is returned here before the error
                    // propagates.
                    chunkSemaphore.release();
                    throw e;
                }

                // Zero bytes means the stream ended on a block boundary, e.g. a 64 MiB file gives
                // two full blocks and then this empty read.
                if (readBytes <= 0)
                {
                    chunkSemaphore.release();
                    break;
                }

                // Example: a 40 MiB stream gives block 0 as the full 32 MiB buffer, then block 1
                // trimmed to 8 MiB so its length and hash match the real bytes.
                final byte[] data = (readBytes < CHUNK_SIZE) ? Arrays.copyOf(buffer, readBytes) : buffer;
                // Chunk.finish runs this release, so the permit now belongs to the chunk.
                final Chunk chunk = new Chunk(index++, data, job, chunkSemaphore::release);

                LOG.info("Chunk read: %s", chunk);

                // A block that failed while this one was being read ends the loop; this block is
                // never queued, so its permit is freed here.
                if (job.isFailed()) {
                    chunkSemaphore.release();
                    break;
                }

                // Registered with the job before queueing, so the job's count already includes the
                // block even if its upload finishes at once.
                job.addChunk(chunk);
                uploadQueue.add(chunk);

                // A short read means the stream is exhausted, so there is no further empty read.
                if (readBytes < CHUNK_SIZE)
                    break;
            }

            LOG.info("Upload job chunks queued: %s", job);
            // Returns when every queued block has finished or one has failed; try-with-resources
            // closes the stream only after this.
            job.waitForChunks();

            if (job.isFailed()) {
                LOG.error("Upload job failed: %s", job);
                result.handle(AsyncResult.failedResult());
                return;
            }

            LOG.info("Upload job completed: %s", job);

        } catch (IOException e) {
            LOG.error(e, "Error processing input stream: %s", job);
            result.handle(AsyncResult.failedResult());
            return;
        } catch (InterruptedException e) {
            LOG.warn("Upload job interrupted: %s", job);
            result.handle(AsyncResult.failedResult());
            return;
        } finally {
            // Frees the job slot on every path; on success this happens before the result handler
            // at the end runs.
            jobSemaphore.release();
        }

        result.handle(AsyncResult.succeededResult());
    }

    // Reads until the buffer is full or the stream returns no more data
    int readFully(final InputStream stream, final byte[] buffer) throws IOException {
        int total = 0;
        while (total < buffer.length) {
            final int numRead = stream.read(buffer, total, buffer.length - total);
            if (numRead == -1 || numRead == 0) {
                break;
            }
            total += numRead;
        }
        return total;
    }

    // Uploads blocks
    public void run() {
        scheduler.execute(this::doRun);
    }

    // Run on thread for chunk upload queue
    void doRun() {

        try {
            while (!shutdown) {
                final Chunk chunk = uploadQueue.take();
                LOG.info("Uploading chunk: %s", chunk);
                uploadChunk(chunk);
            }
        } catch (InterruptedException e) {
            LOG.info("Chunk upload scheduler interrupted");
        }
    }

    void uploadChunk(final Chunk chunk) {
        scheduler.execute(() -> doUploadChunk(chunk));
    }

    /**
     * Hashes the block, builds metadata from file id, index, length and hash, marks the job as
     * started, then sends; the callback ends the block with the upload's outcome.
     */
    void doUploadChunk(final Chunk chunk) {

        try {
            final String hash = calculateHash(chunk.getData());
            final ChunkUploadDto uploadMeta = new ChunkUploadDto(chunk.getFileId(), new FileBlockUploadDto(chunk.getIndex(), chunk.getData().length, hash), chunk.getData());

            chunk.start();

            logic.evidenceComLogic().uploadChunk(chunk.getSession(), chunk.getEvidenceId(), uploadMeta, 0, res -> {
                try {
                    if (res.failed()) {
                        LOG.error(res.cause(),"Chunk upload failed: %s", chunk);
                    } else {
                        LOG.info("Chunk upload succeeded: %s", chunk);
                    }
                    chunk.finish(res.failed());
                } catch (InterruptedException e) {
                    LOG.warn("Chunk upload interrupted: %s", chunk);
                }
            });

        } catch (Throwable e) {
            // Any error before or while starting the upload ends the block as failed, which frees
            // its chunk slot and fails the whole job.
            LOG.error(e,"Failed to upload chunk: %s", chunk);
            try {
                chunk.finish(true);
            } catch (InterruptedException ie) {
                LOG.warn("Chunk upload interrupted: %s", chunk);
            }
        }
    }

    // Create sha256 hash of the data
    String calculateHash(final byte[] data) {
        return DigestController.createSha256Digest(data);
    }

    public int getMaxConcurrentJobs() {
        return maxConcurrentJobs;
    }

    public int getMaxConcurrentChunks() {
      return maxConcurrentChunks;
    }
}
