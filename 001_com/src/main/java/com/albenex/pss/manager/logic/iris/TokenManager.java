/*
 * Keeps one cached Iris access token fresh. initialise starts a refresh chain on the shared
 * executor: each attempt logs in through IrisService and then schedules the next one, after
 * tokenRefreshMins on success or after one minute on failure. tokenReset clears the token and
 * makes one extra attempt outside that chain. getAccessToken reads the cache under the same lock
 * the callbacks write it under.
 */
package com.albenex.pss.manager.logic.iris;

import com.albenex.pss.manager.logic.ccvault.exception.WithBackoff;
import com.albenex.pss.manager.logic.iris.dto.IrisLogin;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TokenManager {

    private static final Log LOG = Log.makeLog();
    private final IrisLogic logic;
    private final Controller controller;
    private final ScheduledExecutorService executor;

    private String cachedAccessToken;
    private IrisLogin irisLogin;
    private Instant lastReset;

    public TokenManager(IrisLogic logic) {
        this.logic = logic;
        executor = logic.getExecutor();
        // Only this Controller's scheduler and shutdown are used here, for login retries.
        controller = new Controller(1);
    }

    public void initialise() {
        LOG.info("Intialising Iris token manager");
        irisLogin = new IrisLogin(
                logic.getConfiguration().username,
                logic.getConfiguration().password,
                logic.getConfiguration().domain
        );
        acquireNewToken(false);
    }

    public void shutdown() {
        LOG.info("Shutting down Iris token manager");
        controller.shutdown();
    }

    public String getAccessToken() {
        synchronized (this) {
            return cachedAccessToken;
        }
    }

    public void tokenReset() {
        // A second reset within 60 s of the last does nothing, so auth failures from many sends
        // trigger a single new login.
        if (lastReset == null || Duration.between(lastReset, Instant.now()).getSeconds() > 60) {
            LOG.info("Resetting Iris access token");
            synchronized (this) {
                cachedAccessToken = null;
            }
            lastReset = Instant.now();
            acquireNewToken(true);
        }
    }

    void acquireNewToken(boolean reset) {
        executor.submit(() -> {
            acquireAccessToken(10L, controller, res -> {
                synchronized (TokenManager.this) {
                    // For example, tokenRefreshMins 30 gives a refresh 30 min after a success,
                    // while a failure retries after 1 min.
                    int refreshMins = res.succeeded() ? logic.getConfiguration().tokenRefreshMins : 1;
                    if (res.succeeded()) {
                        cachedAccessToken = res.result();
                        LOG.info("Iris access token updated");
                    }
                    else {
                        cachedAccessToken = null;
                        LOG.error(res.cause(), "Unable to acquire Iris access token");
                    }
                    // Reset attempts do not schedule, so only the chain started by initialise
                    // keeps refreshing.
                    if (!reset) {
                        executor.schedule(() -> {
                            acquireNewToken(false);
                        }, refreshMins, TimeUnit.MINUTES);
                    }
                }
            });
        });
    }

    void acquireAccessToken(long backoffTime,
                            Controller controller,
                            ResultHandler<String> result) {
        LOG.info("Acquiring Iris access token");
        try {
            logic.irisService().getAccessToken(irisLogin, res -> {
                if (res.failed()) {
                    Throwable cause = res.cause();
                    if (cause instanceof WithBackoff) {
                        // defaultBackoff applies only when called with 0. Starting from 10, the
                        // retries wait 10, 20, 30 s and so on, since each is delayed by the
                        // current backoffTime and the next call gets time + 10.
                        long time = backoffTime == 0 ? ((WithBackoff) cause).defaultBackoff() : backoffTime;
                        try {
                            // Retries go on until an outcome without backoff arrives. Once the
                            // Controller is shut down, this throws RejectedExecutionException and
                            // the failure is reported.
                            controller.schedule(
                                    () -> acquireAccessToken(time + 10, controller, result),
                                    backoffTime,
                                    TimeUnit.SECONDS);
                        }
                        catch (Throwable e1) {
                            result.handle(AsyncResult.failedResult(e1));
                        }
                        return;
                    }
                    result.handle(AsyncResult.failedResult(cause));
                }
                else {
                    result.handle(AsyncResult.succeededResult(res.result()));
                }
            });
        }
        catch (Exception e) {
            // A synchronous throw, such as from a null irisService, is reported as a failure.
            result.handle(AsyncResult.failedResult(e));
        }
    }
}
