/*
 * Caches one OAuth access token and serializes its refresh with a single-permit semaphore. The
 * permit is held from getAccessToken through the asynchronous fetch and any scheduled backoff
 * retry, and is released where a result or failure is reported. acquireAccessToken serves the
 * cached token or asks CCAwareLogic for a new one. handleGetAccessTokenResult then stores the
 * token, schedules a retry on a WithBackoff failure, or reports the error. resetAccessToken takes
 * the same permit to clear the cache, so the next request fetches a new token.
 */
package com.albenex.pss.manager.logic.ccaware;

import com.albenex.pss.manager.export.CCVaultController;
import com.albenex.pss.manager.logic.ccvault.OAuthAccessToken;
import com.albenex.pss.manager.logic.ccvault.exception.WithBackoff;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class CCAccessTokenManager {
	private final Log LOG = Log.makeLog();
	private final CCAwareLogic logic;
	/**
	 * A Semaphore permit has no owning thread, so the callback or scheduled task that completes a
	 * fetch can release it.
	 */
	private final Semaphore accessTokenLock = new Semaphore(1);
	private OAuthAccessToken accessToken;

	public CCAccessTokenManager(CCAwareLogic logic) {
		this.logic = logic;
	}

	public void getAccessToken(CCInstance instance, long backoffTime, CCVaultController controller, ResultHandler<OAuthAccessToken> result) {
		try {
			for (;;) {
				// Waits in one-second slices so a shutdown is noticed while another request holds
				// the permit.
				if (accessTokenLock.tryAcquire(1, TimeUnit.SECONDS)) {
					break;
				}
				if (logic.shutdownCheck(controller, result)) {
					return;
				}
			}
		} catch (InterruptedException e) {
			result.handle(AsyncResult.failedResult(e));
			// Restores the interrupt flag that catching InterruptedException cleared.
			Thread.currentThread().interrupt();
			return;
		}
		acquireAccessToken(instance, backoffTime, controller, result);
	}

	/**
	 * Entered with the permit already held, both from getAccessToken and from the backoff retry
	 * scheduled in handleGetAccessTokenResult.
	 */
	void acquireAccessToken(CCInstance instance, long backoffTime, CCVaultController controller, ResultHandler<OAuthAccessToken> result) {
		if (logic.shutdownCheck(controller, result)) {
			accessTokenLock.release();
			result.handle(AsyncResult.failedResult());
			return;
		}
		if (accessToken == null || accessToken.hasExpired()) {
			// Dropping an expired token before fetching means a failed fetch leaves nothing stale
			// to be served later.
			accessToken = null;
		} else {
			accessTokenLock.release();
			result.handle(AsyncResult.succeededResult(accessToken));
			return;
		}
		LOG.info("Acquiring access token");
		try {
			// The permit stays held until handleGetAccessTokenResult runs for this request.
			logic.getAccessToken(instance, res -> handleGetAccessTokenResult(instance,backoffTime, controller, result, res));
		} catch (Exception e) {
			accessTokenLock.release();
			result.handle(AsyncResult.failedResult(e));
		}
	}

	void handleGetAccessTokenResult(CCInstance instance, long backoffTime, CCVaultController controller, ResultHandler<OAuthAccessToken> result, AsyncResult<OAuthAccessToken> res) {
		if (logic.shutdownCheck(controller, result)) {
			result.handle(AsyncResult.failedResult());
			accessTokenLock.release();
			return;
		}
		if (res.failed()) {
			Throwable cause = res.cause();
			if (cause instanceof WithBackoff) {
				// A zero backoffTime marks the first failure, so the exception's own default
				// starts the sequence. With backoffTime 0 and a default of 30, the retry waits
				// logic.backoff(30) seconds and then runs with nextBackoffTime(30).
				long time = backoffTime == 0 ? ((WithBackoff) cause).defaultBackoff() : backoffTime;
				try {
					// The permit is not released here; the retried acquireAccessToken continues
					// under it.
					controller.schedule(() -> acquireAccessToken(instance, logic.nextBackoffTime(time), controller, result), logic.backoff(time, "access token"), TimeUnit.SECONDS);
				} catch (Throwable e) {
					accessTokenLock.release();
					result.handle(AsyncResult.failedResult(e));
				}
				return;
			}
			accessTokenLock.release();
			result.handle(AsyncResult.failedResult(cause));
			return;
		}
		accessToken = res.result();
		accessTokenLock.release();
		result.handle(AsyncResult.succeededResult(accessToken));
	}

	/**
	 * Clears the cached token under the permit and returns true, without calling the handler.
	 * After a shutdown or interruption it reports a failure to the handler and returns false.
	 */
	public boolean resetAccessToken(CCVaultController controller, ResultHandler<?> result) {
		try {
			for (;;) {
				if (accessTokenLock.tryAcquire(1, TimeUnit.SECONDS)) {
					break;
				}
				if (logic.shutdownCheck(controller, result)) {
					result.handle(AsyncResult.failedResult());
					return false;
				}
			}
		} catch (InterruptedException e) {
			result.handle(AsyncResult.failedResult(e));
			Thread.currentThread().interrupt();
			return false;
		}
		accessToken = null;
		accessTokenLock.release();
		return true;
	}
}
