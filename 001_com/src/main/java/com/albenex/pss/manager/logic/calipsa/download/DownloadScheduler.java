/*
 * Queues Downloader objects and starts them one at a time from a single background poller thread,
 * which needs a permit from a semaphore sized to the configured maximum before each start.
 * addDownload registers a downloader under its project id and appends it to a blocking deque. The
 * poller takes each entry in order, acquires a permit, and passes the semaphore and this scheduler
 * to the downloader's run. isDownloading and cancelDownload consult the registry map. shutdown
 * sets a flag, interrupts the poller, drains free permits and shuts down each registered
 * downloader.
 */
package com.albenex.pss.manager.logic.calipsa.download;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;

public class DownloadScheduler {

    private static final Log LOG = Log.makeLog();

    /**
     * First-in, first-out; take blocks the poller while it is empty.
     */
    private final LinkedBlockingDeque<Downloader> downloadQueue = new LinkedBlockingDeque<>();
    /**
     * Keyed by project id, so a second downloader for the same project replaces the map entry
     * while both remain in the queue.
     */
    private final Map<Long, Downloader> registeredDownloaders = new ConcurrentHashMap<>();
    private final ExecutorService queuePoller;
    private final int maxConcurrentDownloads;
    private final Semaphore downloadSemaphore;
    /**
     * Written by shutdown and read by the poller thread, hence volatile; nothing resets it to
     * false.
     */
    private volatile boolean shutdown;

    public DownloadScheduler(Logic logic) {
        // The same configured value sets both the reported maximum and the semaphore's initial
        // permits.
        this(ThreadUtil.newSingleThreadScheduledExecutor("redaction-download-scheduler", 0L, true, false),
                logic.getInitSettings().getCalipsaRedactionConfigurationMaxConcurrentDownloads(),
                new Semaphore(logic.getInitSettings().getCalipsaRedactionConfigurationMaxConcurrentDownloads()));
    }

    public DownloadScheduler(ExecutorService queuePoller, int maxConcurrentDownloads, Semaphore downloadSemaphore) {
        this.queuePoller = queuePoller;
        this.maxConcurrentDownloads = maxConcurrentDownloads;
        this.downloadSemaphore = downloadSemaphore;
    }

    public void run() {
        queuePoller.submit(() -> {
            // Each pass handles one queue entry; failures are logged unless shutdown is set, so
            // the interrupt from shutdownNow ends the loop without an error log.
            while (!shutdown) {
                try {
                    processDownloadQueue();
                } catch (Exception ex) {
                    if (!shutdown) {
                        LOG.error(ex, "Error while processing download queue");
                    }

                    if (ex instanceof InterruptedException) {
                        // Catching InterruptedException clears the thread's interrupt status, so
                        // it is set again here.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        });
    }

    void processDownloadQueue() throws InterruptedException {
        Downloader downloader = downloadQueue.take();
        // A downloader taken after shutdown is dropped without being run.
        if (shutdown) {
            return;
        }

        // Logs only when no permit is free; acquire then blocks until one is released.
        if (downloadSemaphore.availablePermits() == 0) {
            LOG.info("Waiting for download slot for project %s -> %s", downloader.getProject().getId(), downloader.getExportId());
        }

        downloadSemaphore.acquire();
        downloader.run(downloadSemaphore, this);
    }

    public void shutdown() {
        if (!shutdown) {
            shutdown = true;
            queuePoller.shutdownNow();
            // Takes all currently free permits, so getAvailableDownloadSlots reports zero unless
            // permits are released later.
            downloadSemaphore.drainPermits();
            registeredDownloaders.values().forEach(Downloader::shutdown);
        }
    }

    public void addDownload(Downloader downloader) {
        if (!shutdown) {
            LOG.info("Adding download for project: %s -> %s", downloader.getProject().getId(), downloader.getExportId());
            // Registered before being queued, so isDownloading is already true while the download
            // waits.
            registeredDownloaders.put(downloader.getProject().getId(), downloader);
            downloadQueue.add(downloader);
        }
    }

    public void removeDownload(RedactionProject project) {
        // After shutdown removals are ignored, so entries remain in the map.
        if (!shutdown) {
            registeredDownloaders.remove(project.getId());
        }
    }

    public void remove(Downloader downloader) {
        removeDownload(downloader.getProject());
    }

    public boolean isDownloading(RedactionProject project) {
        return registeredDownloaders.containsKey(project.getId());
    }

    public int getMaxConcurrentDownloads() {
        return maxConcurrentDownloads;
    }

    public int getAvailableDownloadSlots() {
        return downloadSemaphore.availablePermits();
    }

    public void cancelDownload(RedactionProject project) {
        // Cancelling only shuts the downloader down; its map entry and any queued copy are left in
        // place.
        Downloader downloader = registeredDownloaders.get(project.getId());
        if (downloader != null) {
            downloader.shutdown();
        }
    }
}
