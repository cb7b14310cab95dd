/*
 * Uploads files in fixed-size pieces under two limits. processUploadJob blocks until a job permit
 * is free, then a pool task cuts the file into chunks, takes a chunk permit for each one and puts
 * them on a priority queue. The consumer loop started by run takes chunks in queue order and hands
 * each to its own pool task, which hashes the range and sends it. The chunk's finish returns the
 * chunk permit and updates the job. The job task waits until all chunks are done or one fails,
 * frees the job permit and reports to the result handler.
 */
package com.albenex.pss.manager.logic.justizbox.chunker;

import com.albenex.pss.manager.logic.justizbox.dto.ChunkUploadDto;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.Semaphore;

import org.apache.commons.net.util.Base64;

public class JustizboxChunkUploadScheduler {
    private static final Log LOG = Log.makeLog();

    private final int maxConcurrentJobs;
    private final int maxConcurrentChunks;
    private final Logic logic;
    private final ExecutorService scheduler;
    /**
     * Shared by all jobs and ordered by Chunk.compareTo, so chunks of the session created first
     * are taken first.
     */
    private final PriorityBlockingQueue<Chunk> uploadQueue;
    public final Semaphore jobSemaphore;
    /**
     * Counts chunks that are queued or in flight across all jobs. A permit is taken before a chunk
     * is created and given back by the chunk's completion callback.
     */
    public final Semaphore chunkSemaphore;
    public boolean shutdown = false;

    public JustizboxChunkUploadScheduler(Logic logic, int maxConcurrentJobs, int maxConcurrentChunks) {
        this.logic = logic;
        this.maxConcurrentJobs = maxConcurrentJobs;
        this.maxConcurrentChunks = maxConcurrentChunks;
        this.scheduler = Executors.newCachedThreadPool(new ThreadUtil.NamedThreadFactory(new ThreadUtil.FixedThreadNamer("jb_chunk_scheduler", false), true, 0L));
        this.uploadQueue = new PriorityBlockingQueue<>();
        this.jobSemaphore = new Semaphore(maxConcurrentJobs);
        this.chunkSemaphore = new Semaphore(maxConcurrentChunks);
    }

    /**
     * shutdownNow interrupts pool threads, which ends the consumer loop's blocking take and any
     * job task waiting on a permit or on its chunks.
     */
    public void shutdown() {
        shutdown = true;
        scheduler.shutdownNow();
    }

    public void processUploadJob(UploadJob job, ResultHandler<Void> result) {
        try {
            LOG.info("Adding upload job: %s", job);
            // Blocks the calling thread until fewer than maxConcurrentJobs jobs are running;
            // doProcessUploadJob gives the permit back in its finally block.
            jobSemaphore.acquire();
            scheduler.execute(() -> doProcessUploadJob(job, result));
        } catch (InterruptedException e) {
            LOG.info("Upload job interrupted: %s", job);
            result.handle(AsyncResult.failedResult());
        }
    }

    void doProcessUploadJob(UploadJob job, ResultHandler<Void> result) {
        LOG.info("Processing upload job: %s", job);
        try {
            // Chunk indices start at 1.
            var chunkIndex = 1;
            var chunkSize = job.getChunkSize();
            var fileSize = job.getSize();
            var offset = 0L;

            while (!shutdown && !job.isFailed()) {
                LOG.info("Acquiring chunk: %s index: %s", job, chunkIndex);
                chunkSemaphore.acquire();
                LOG.info("Loading chunk: %s index: %s", job, chunkIndex);
                // create chunk for upload
                var size = Math.min(chunkSize, fileSize - offset);
                var chunk = new Chunk(chunkIndex++, offset, size, job, chunkSemaphore::release);
                // The job may have failed while this thread waited for a permit. This chunk is
                // never queued, so its callback would never return the permit.
                if (job.isFailed()) {
                    // release permit if job failed
                    chunkSemaphore.release();
                    break;
                }
                // Registered with the job before it is queued, so the job's remaining count
                // already includes it when a worker finishes it.
                job.addChunk(chunk);
                uploadQueue.add(chunk);
                offset += (size);
                if (offset >= fileSize) {
                    break;
                }
            }
            LOG.info("Upload job chunks queued: %s", job);
            // chunk scheduling has finished
            job.waitForChunks();
            if (job.isFailed()) {
                LOG.error("Upload job failed: %s", job);
                result.handle(AsyncResult.failedResult(new Error(job.getError())));
                return;
            }
            LOG.info("Upload job completed: %s", job);
        } catch (InterruptedException e) {
            var message = "Upload job interrupted: " + job;
            LOG.warn(message);
            result.handle(AsyncResult.failedResult(new Error(message)));
            return;
        } catch (Throwable e) {
            var message = "Error during upload: " + job;
            LOG.error(e, message);
            result.handle(AsyncResult.failedResult(new Error(message)));
            return;
        } finally {
            // Runs on every path, including failures, so a caller blocked in processUploadJob can
            // go on.
            jobSemaphore.release();
        }
        result.handle(AsyncResult.succeededResult());
    }

    /**
     * Must be called once to start the consumer. Until then, chunks from jobs submitted earlier
     * wait in the queue.
     */
    public void run() {
        scheduler.execute(this::doRun);
    }

    void doRun() {
        try {
            while (!shutdown) {
                // Blocks while the queue is empty. The loop itself sets no limit on concurrency;
                // the chunk permits taken when chunks are created do.
                var chunk = uploadQueue.take();
                LOG.info("Uploading chunk: %s", chunk);
                uploadChunk(chunk);
            }
        } catch (InterruptedException e) {
            LOG.info("Chunk upload scheduler interrupted");
        }
    }

    void uploadChunk(Chunk chunk) {
        scheduler.execute(() -> doUploadChunk(chunk));
    }

    void doUploadChunk(Chunk chunk) {
        try {
            // calculate and encode chunk hash
            var hash = calculateHash(chunk);
            var uploadMeta = new ChunkUploadDto(chunk, hash);

            // Records the job's start time when its first chunk starts.
            chunk.start();
            logic.justizboxLogic().uploadChunk(chunk.getSession(), uploadMeta, 0, res -> {
                // chunk complete
                try {
                    if (res.failed()) {
                        LOG.error(res.cause(), "Chunk upload failed: %s", chunk);
                    } else {
                        LOG.info("Chunk upload succeeded: %s", chunk);
                    }
                    // Null on success. On failure the cause's message marks the whole job as
                    // failed.
                    chunk.finish(res.failed() ? res.cause().getMessage() : null);
                } catch (InterruptedException e) {
                    LOG.warn("Chunk upload interrupted: %s", chunk);
                }
            });
        } catch (Throwable e) {
            LOG.error(e, "Failed to upload chunk: %s", chunk);
            try {
                chunk.finish("Failed to upload chunk: " + e.getMessage());
            } catch (InterruptedException ie) {
                LOG.warn("Chunk upload interrupted: %s", chunk);
            }
        }
    }

    String calculateHash(Chunk chunk) throws IOException {
        return Base64.encodeBase64StringUnChunked(StringUtil.toHex(DigestController.createDigestData(chunk.getFile(), chunk.getStartOffset(), chunk.getSize(),
            Digest.DigestType.MD5).digest).getBytes(StandardCharsets.UTF_8));
    }

    public int getMaxConcurrentJobs() {
        return maxConcurrentJobs;
    }

    public int getMaxConcurrentChunks() {
        return maxConcurrentChunks;
    }
}
