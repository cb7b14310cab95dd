/*
 * Caches one OAuth access token shared by every caller and serializes fetching it with a
 * single-permit semaphore. getAccessToken waits for the permit while checking for shutdown between
 * tries, then acquireAccessToken either returns the cached token, which is still valid, or
 * requests a new one from the token service. The permit stays held through the asynchronous
 * request and any backoff retries, so other callers wait until a token arrives or the attempt
 * fails. resetAccessToken takes the same permit to clear the cache, so the next call fetches
 * afresh.
 */
package com.albenex.pss.manager.logic.ccvault;

import com.albenex.pss.manager.export.CCVaultController;
import com.albenex.pss.manager.logic.ccvault.exception.WithBackoff;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class CCVaultTokenManager
{
    private final Log LOG = Log.makeLog();

    private final CCVaultHelper vaultHelper;
    /**
     * One permit guards accessToken, and a holder keeps it across asynchronous callbacks and
     * scheduled retries.
     */
    private final Semaphore accessTokenLock = new Semaphore(1);

    /**
     * Null means the next acquisition must fetch a new token.
     */
    private OAuthAccessToken accessToken;

    public CCVaultTokenManager(final CCVaultHelper vaultHelper)
    {
        this.vaultHelper = vaultHelper;
    }

    /**
     * Waits for the permit and then hands over to acquireAccessToken, which becomes responsible
     * for releasing it.
     */
    public void getAccessToken(final CCVaultServiceManager service, final long backoffTime, final CCVaultController controller, final ResultHandler<OAuthAccessToken> result)
    {
        try
        {
            // Tries for one second at a time, so a shutdown is noticed within about a second even
            // while another caller holds the permit.
            while (!accessTokenLock.tryAcquire(1, TimeUnit.SECONDS))
            {
                if (vaultHelper.shutdownCheck(controller, result))
                {
                    accessTokenLock.release();
                    return;
                }
            }
            // lock acquired
            acquireAccessToken(service, backoffTime, controller, result);
        }
        catch (final InterruptedException e)
        {
            result.handle(AsyncResult.failedResult(e));
            // Reports the failure and then restores the interrupt flag that the
            // InterruptedException cleared.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The caller must already hold the permit. Every path here either releases it or passes it to
     * a scheduled retry, which will release it later.
     */
    void acquireAccessToken(final CCVaultServiceManager service, final long backoffTime, final CCVaultController controller, final ResultHandler<OAuthAccessToken> result)
    {
        if (vaultHelper.shutdownCheck(controller, result))
        {
            accessTokenLock.release();
            result.handle(AsyncResult.failedResult());
            return;
        }

        // check if the token has expired
        if (accessToken != null && !accessToken.hasExpired())
        {
            // token still valid
            accessTokenLock.release();
            // The permit is released before the handler runs, so the handler can ask for a token
            // again without waiting on itself.
            result.handle(AsyncResult.succeededResult(accessToken));
            return;
        }

        // The expired token is dropped before the request, so a failed fetch leaves no stale token
        // cached.
        accessToken = null;
        LOG.info("Acquiring access token");
        try
        {
            service.tokenService().getAccessToken(res -> {
                if (vaultHelper.shutdownCheck(controller, result))
                {
                    result.handle(AsyncResult.failedResult());
                    accessTokenLock.release();
                    return;
                }

                if (res.failed())
                {
                    final Throwable cause = res.cause();
                    if (cause instanceof WithBackoff)
                    {
                        // The first backoff, when backoffTime is 0, comes from the exception's
                        // default. Each retry passes nextBackoffTime of the current value, so the
                        // delay is derived anew on every attempt.
                        final long time = (backoffTime == 0) ? ((WithBackoff) cause).defaultBackoff() : backoffTime;
                        try
                        {
                            // The permit is not released here. The retried call still holds it, so
                            // waiting callers stay blocked until the retry succeeds or fails.
                            controller.schedule(() -> acquireAccessToken(service, vaultHelper.nextBackoffTime(time), controller, result), vaultHelper.backoff(time, "access token"), TimeUnit.SECONDS);
                        }
                        catch (final Throwable e1)
                        {
                            accessTokenLock.release();
                            result.handle(AsyncResult.failedResult(e1));
                        }
                    }
                    else
                    {
                        accessTokenLock.release();
                        result.handle(AsyncResult.failedResult(cause));
                    }
                }
                else
                {
                    accessToken = res.result();
                    accessTokenLock.release();
                    result.handle(AsyncResult.succeededResult(accessToken));
                }
            });
        }
        catch (Exception e)
        {
            // Covers failures thrown before the callback is registered, such as tokenService()
            // failing to create the service.
            accessTokenLock.release();
            result.handle(AsyncResult.failedResult(e));
        }
    }

    /**
     * Returns true once the cached token is cleared, and false after a shutdown or an interrupt
     * while waiting.
     */
    public boolean resetAccessToken(final CCVaultController controller, final ResultHandler<?> result)
    {
        try
        {
            while (!accessTokenLock.tryAcquire(1, TimeUnit.SECONDS))
            {
                if (vaultHelper.shutdownCheck(controller, result))
                {
                    result.handle(AsyncResult.failedResult());
                    accessTokenLock.release();
                    return false;
                }
            }

            // lock acquired
            accessToken = null;
            // Only the cached token is cleared here. Fetching a new one is left to the next
            // getAccessToken call.
            accessTokenLock.release();
            return true;
        }
        catch (final InterruptedException e)
        {
            result.handle(AsyncResult.failedResult(e));
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
