/*
 * Polls a CRS host on a single scheduler thread and turns each returned phone and radio call into
 * a download file on a queue that consumers drain. start schedules the first poll after one
 * minute. When a poll finds nothing, poll reschedules itself after the configured frequency. When
 * it finds calls, it fills the queue and does not reschedule; getNextFileToDownload schedules the
 * next poll when it hands out the last queued file. Queue filling and draining share the instance
 * lock.
 */
package com.albenex.pss.manager.logic.crs;

import com.albenex.pss.manager.logic.crs.model.CRSConfig;
import com.albenex.pss.manager.logic.crs.model.CRSMetadata;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;

import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.HttpClient;

public class CRSService {

    private static final Log LOG = Log.makeLog();
    /**
     * Delay before the first poll, read in minutes by start.
     */
    private static final int INITIAL_POLLING_DELAY = 1;
    /**
     * Used with DEFAULT_POLLING_FREQUENCY_UNIT when the poller config gives no frequency, so the
     * fallback interval is one minute.
     */
    private static final int DEFAULT_POLLING_FREQUENCY = 1;
    private static final TimeUnit DEFAULT_POLLING_FREQUENCY_UNIT = TimeUnit.MINUTES;

    private final ScheduledExecutorService executor;
    private final CRSClient crsClient;
    private final CRSConfig crsConfig;
    private final Queue<CRSPollerDownloadFile> downloadFileQueue;

    public CRSService(CRSConfig crsConfig, Logic logic, HttpClient httpClient) {

        // Any failure while building the client is logged and rethrown unchecked, so no service
        // exists without a client.
        try {
            this.crsClient = new CRSClient(httpClient, crsConfig, logic);
        } catch (Exception e) {
            LOG.error("Error while creating CRS client");
            throw new RuntimeException(e);
        }

        this.crsConfig = crsConfig;
        this.downloadFileQueue = new LinkedBlockingQueue<>();
        ThreadUtil.FixedThreadNamer threadNamer = new ThreadUtil.FixedThreadNamer("crs_service", false);
        ThreadUtil.NamedThreadFactory poolThreadFactory = new ThreadUtil.NamedThreadFactory(threadNamer, true,
                0L);
        // With one thread, scheduled polls and reschedules run one after another and never
        // overlap.
        executor = Executors.newScheduledThreadPool(1, poolThreadFactory);
    }
    public void start() {
        executor.schedule(this::poll, INITIAL_POLLING_DELAY, TimeUnit.MINUTES);
    }
    public void poll() {
        LOG.info("Started polling for crs host : %s ", crsConfig.getImportProfile().getName());

        CRSMetadata crsMetadata = crsClient.pollCRS();
        // A null result or two empty lists counts as nothing to import; this is the only path
        // where poll reschedules itself.
        if (crsMetadata == null || (crsMetadata.phoneCalls.isEmpty() && crsMetadata.radioCalls.isEmpty())) {
            LOG.info("No recordings found to import for crs host : %s ", crsConfig.getImportProfile().getName());
            executor.schedule(this::poll, getPollingFrequency(), getPollingFrequencyUnit());
            return;
        }


        // Uses the same monitor as getNextFileToDownload, so a consumer sees either none or all of
        // this batch. Phone calls are queued ahead of radio calls.
        synchronized (this) {
            crsMetadata.phoneCalls.forEach(p -> {
                CRSPollerDownloadFile downloadFile = new CRSPollerDownloadFileImpl(p, crsClient);
                downloadFileQueue.add(downloadFile);
            });

            crsMetadata.radioCalls.forEach(r -> {
                CRSPollerDownloadFile downloadFile = new CRSPollerDownloadFileImpl(r, crsClient);
                downloadFileQueue.add(downloadFile);
            });
        }
    }


    /**
     * The default applies only when the final getter returns null. For example, a null frequency
     * and a null unit give a poll every 1 minute.
     */
    private int getPollingFrequency() {
        return Optional.ofNullable(crsConfig.getImportProfile().getProfile().getCrsPoller().getPollingFrequency())
                .orElse(DEFAULT_POLLING_FREQUENCY);
    }

    private TimeUnit getPollingFrequencyUnit() {
        return Optional.ofNullable(crsConfig.getImportProfile().getProfile().getCrsPoller().getPollingFrequencyUnit())
                .orElse(DEFAULT_POLLING_FREQUENCY_UNIT);
    }

    /**
     * shutdownNow cancels pending polls and interrupts a running one before the client is shut
     * down.
     */
    public void shutdown() {
        LOG.info("Shutting down CRS Service : %s", crsConfig.getImportProfile().getName());
        executor.shutdownNow();
        crsClient.shutDown();
    }
    public CRSClient getCrsClient() {
        return crsClient;
    }

    public CRSConfig getCrsConfig() {
        return crsConfig;
    }

    /**
     * Returns null when the queue is empty. With three files queued, the first two calls just
     * return files. The third sees size 1, schedules a poll 5 seconds later and returns the last
     * file. A fourth call returns null.
     */
    public synchronized CRSPollerDownloadFile getNextFileToDownload() {
        if (!downloadFileQueue.isEmpty()) {
            if (downloadFileQueue.size() == 1) {
                executor.schedule(this::poll, 5, TimeUnit.SECONDS);
            }
            return downloadFileQueue.poll();
        }
        return null;
    }
}
