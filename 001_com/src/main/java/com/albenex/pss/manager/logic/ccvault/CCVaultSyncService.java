/*
 * Runs one refresh of tag data at a time on a scheduled executor, and returns its outcome to
 * callers that ask to wait. A one-permit semaphore guards each run. A request that arrives while a
 * run is active sets a flag and is rerun after a successful run. Each run sizes and registers a
 * controller for the services to sync, may start an asynchronous tag fetch, and waits on the
 * controller before releasing the permit. The fetch gets an access token and calls the remote tag
 * service, rescheduling itself through the controller on auth or backoff errors. A failed fetch
 * sets a shared flag that triggers delayed retries up to MAX_RETRIES.
 */
package com.albenex.pss.manager.logic.ccvault;

import com.albenex.pss.manager.export.CCVaultController;
import com.albenex.pss.manager.logic.ccvault.exception.AuthException;
import com.albenex.pss.manager.logic.ccvault.exception.WithBackoff;
import com.albenex.pss.manager.logic.ccvault.monitor.CCVaultServiceType;
import com.albenex.pss.manager.logic.ccvault.tag.TagData;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.CountDownLatchWithShutdown;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;

import java.util.EnumSet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CCVaultSyncService {

    private final Log LOG = Log.makeLog();
    /**
     * Taken with tryAcquire, so a second caller never blocks. It is released in the run's finally
     * block, before any retry, so the retry's own tryAcquire can succeed.
     */
    private final Semaphore updatesLock = new Semaphore(1);
    /**
     * Checked only on the success path. A run that fails returns early and leaves the flag set.
     */
    private final AtomicBoolean wantsUpdate = new AtomicBoolean(false);
    private final ScheduledExecutorService refreshExecutor;
    private final CCVaultTagManager tagManager;
    private final CCVaultHelper vaultHelper;
    private final CCVaultTokenManager tokenManager;

    /**
     * Written by the tag-fetch callback on an executor or controller thread and read by the run
     * after the controller wait. That is why it is atomic.
     */
    private final AtomicBoolean lastTagsUpdateFailed = new AtomicBoolean(false);
    private static final int MAX_RETRIES = 4;
    private static final int RETRY_INCREMENTAL_DELAY_SECS = 5;
    /**
     * Counts consecutive failed runs. It is reset to zero after a success or once the limit is
     * reached.
     */
    private final AtomicInteger retries = new AtomicInteger(0);

    public CCVaultSyncService(CCVaultHelper vaultHelper,
                              CCVaultTokenManager tokenManager,
                              CCVaultTagManager tagManager,
                              ScheduledExecutorService refreshExecutor) {
        this.vaultHelper = vaultHelper;
        this.tokenManager = tokenManager;
        this.tagManager = tagManager;
        this.refreshExecutor = refreshExecutor;
    }

    /**
     * Returns false at once when there is no service manager yet. Throws IllegalStateException
     * after queuing the request when a run is active. It only blocks when waitForResult is true
     * and retrying is false; otherwise the result is never set and false is returned straight
     * away.
     */
    public boolean refreshTagsAndConfiguration(boolean retrying, EnumSet<CCVaultServiceType> flags, boolean waitForResult) {
        CCVaultServiceManager serviceManager = vaultHelper.getVaultServiceManager();
        if (serviceManager == null) {
            LOG.info("no service yet");
            return false;
        }
        if (!updatesLock.tryAcquire()) {
            wantsUpdate.set(true);
            throw new IllegalStateException("Already refreshing CCVault tags and configuration. Queued request.");
        }
        final AtomicBoolean result = new AtomicBoolean();
        // No latch for retries. Retries are always started with waitForResult false, and the first
        // caller has already been answered.
        final CountDownLatchWithShutdown waitForResultLatch = waitForResult && !retrying ? new CountDownLatchWithShutdown(1) : null;
        refreshExecutor.submit(() -> {
            LOG.info("Refreshing CCVault tags and configuration");
            boolean runTagsUpdate = flags.contains(CCVaultServiceType.TAGS);
            int servicesToSyncCount = 0;
            // A retry fetches tags only if the previous run flagged a tag failure and TAGS is
            // requested. getAndSet clears the flag either way, and the controller then expects one
            // result or none.
            if (retrying) {
                if (!lastTagsUpdateFailed.getAndSet(false) ||
                    !flags.contains(CCVaultServiceType.TAGS)) {
                    runTagsUpdate = false;
                } else {
                    servicesToSyncCount += 1;
                }
            } else {
                // A first run expects one result per requested service type. For example, flags
                // {TAGS, X} give a count of 2.
                servicesToSyncCount = flags.size();
                // A first run that fetches tags starts from a cleared failure flag, just like a retry.
                if (runTagsUpdate) {
                    lastTagsUpdateFailed.set(false);
                }
            }
            CCVaultController controller = vaultHelper.initVaultController(servicesToSyncCount);
            vaultHelper.registerController(controller);

            if (runTagsUpdate) {
                doGetTags(serviceManager, controller);
            }

            try {
                // Any throwable here is logged rather than propagated. The finally block still
                // frees the permit and unregisters and shuts down the controller.
                controller.await();
            } catch (Throwable e) {
                LOG.error(e, "Error while refreshing CCVault tags and configuration");
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            } finally {
                updatesLock.release();
                vaultHelper.unregisterController(controller);
                controller.shutdown();
            }
            // The latch is counted down before the retry sleep, so a waiting caller gets false
            // without sitting through the retries.
            if (lastTagsUpdateFailed.get()) {
                if (waitForResultLatch != null) {
                    result.set(false);
                    waitForResultLatch.countDown();
                }

                // The delay grows linearly after the increment. Failures 1 to 4 wait 5, 10, 15 and
                // 20 seconds; the fifth failure sees 4, which is not below 4, and stops.
                if (retries.getAndIncrement() < MAX_RETRIES) {
                    int delay = retries.get() * RETRY_INCREMENTAL_DELAY_SECS;
                    LOG.error("Sync failed to complete successfully. Retrying in %d seconds", delay);
                    try {
                        // The sleep holds this executor thread for the whole delay.
                        Thread.sleep(delay * 1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    refreshTagsAndConfiguration(true, flags, false);
                } else {
                    LOG.error("Sync failed to complete successfully. Reached maximum retry limit of %d", MAX_RETRIES);
                    retries.set(0);
                    lastTagsUpdateFailed.getAndSet(false);
                }
                return;
            } else if (waitForResultLatch != null) {
                result.set(true);
                waitForResultLatch.countDown();
            }

            retries.set(0);

            LOG.info("Refreshed CCVault tags and configuration");
            // The queued request reruns as a fresh run with this run's flags. Exceptions, such as
            // another caller holding the permit, are swallowed.
            if (wantsUpdate.get()) {
                LOG.info("A request to refresh was queued. Running again.");
                wantsUpdate.set(false);
                try {
                    refreshTagsAndConfiguration(false, flags, false);
                } catch (Exception e) {
                    // ignore
                }
            }
        });

        if (waitForResultLatch != null) {
            try {
                waitForResultLatch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        return result.get();
    }

    /**
     * Only a failed fetch sets the failure flag, and so only a failed fetch can lead to a retry.
     * An exception while applying the tags is reported to the controller but does not set the
     * flag.
     */
    void doGetTags(CCVaultServiceManager serviceManager, CCVaultController controller) {
        getTags(serviceManager, 0, controller, result -> {
            if (result.failed()) {
                LOG.error(result.cause(), "Failed to retrieve tags");
                controller.failed(CCVaultServiceType.TAGS, result.cause(), true);
                lastTagsUpdateFailed.set(true);
                return;
            }
            try {
                LOG.info("Latest tags retrieved");
                tagManager.updateCustomFieldsFromTags(result.result(), vaultHelper);
                controller.success(CCVaultServiceType.TAGS, null);
            } catch (Exception e) {
                LOG.error(e, "Problem updating tags");
                controller.failed(CCVaultServiceType.TAGS, e, true);
            }
        });
    }
    /**
     * backoffTime starts at 0 and grows only through the rescheduling in handleTagsError. The
     * shutdown check runs before each asynchronous step so that a stopped controller ends the
     * chain.
     */
    void getTags(CCVaultServiceManager serviceManager,
                 final long backoffTime,
                 final CCVaultController controller,
                 ResultHandler<TagData> result) {
        if (vaultHelper.shutdownCheck(controller, result)) return;

        tokenManager.getAccessToken(serviceManager, 0L, controller,
                tokenResult -> {
            if (vaultHelper.shutdownCheck(controller, result)) return;
            if (tokenResult.failed()) {
                result.handle(AsyncResult.failedResult(tokenResult.cause()));
                return;
            }
            LOG.info("Fetching tags");
            serviceManager.commandCentralService().getTags(
                    tokenResult.result(),
                    res -> {
                        if (vaultHelper.shutdownCheck(controller, result)) return;
                        if (res.failed()) {
                            handleTagsError(serviceManager, backoffTime, controller, res, result);
                        } else {
                            result.handle(res);
                        }
                    });
        });
    }

    /**
     * There are three outcomes. An auth error resets the token and, only if the reset returns
     * true, retries with backoffTime+2 and a delay capped by min(600, backoffTime). A WithBackoff
     * error retries with nextBackoffTime. Any other error passes the failed result to the handler.
     */
    void handleTagsError(CCVaultServiceManager serviceManager, final long backoffTime, final CCVaultController controller,
                         AsyncResult<TagData> res, ResultHandler<TagData> result) {
        if (vaultHelper.shutdownCheck(controller, result)) return;
        Throwable cause = res.cause();
        if (cause instanceof AuthException) {
            if (tokenManager.resetAccessToken(controller, result)) {
                try {
                    // For example, backoffTime 0 delays by backoff(0), and the next attempt
                    // carries backoffTime 2.
                    controller.schedule(() -> getTags(serviceManager, backoffTime + 2, controller, result),
                            vaultHelper.backoff(Math.min(600, backoffTime), "get tags"),
                            TimeUnit.SECONDS);
                } catch (Throwable e) {
                    // A scheduling failure is turned into a failed result, so the handler still
                    // receives an outcome.
                    result.handle(AsyncResult.failedResult(e));
                }
            }
            return;
        }
        if (cause instanceof WithBackoff) {
            try {
                controller.schedule(() -> getTags(serviceManager, vaultHelper.nextBackoffTime(backoffTime), controller, result),
                        vaultHelper.backoff(backoffTime, "get tags"),
                        TimeUnit.SECONDS);
            } catch (Throwable e) {
                result.handle(AsyncResult.failedResult(e));
            }
            return;
        }

        result.handle(res);
    }
}
