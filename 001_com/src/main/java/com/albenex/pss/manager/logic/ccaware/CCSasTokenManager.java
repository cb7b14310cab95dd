/*
 * Caches one SAS token and serializes its refresh with a single-permit semaphore. The permit is
 * held from getSasToken through the access token request, the SAS request and any backoff retry.
 * acquireSasToken reuses the cached token unless it is missing or expires within ten minutes;
 * otherwise it asks CCAwareLogic for an access token. handleGetAccessTokenResult then requests the
 * SAS token with it, and handleGetSasTokenResult caches the result, schedules a retry on a
 * WithBackoff failure, or reports the error.
 */
package com.albenex.pss.manager.logic.ccaware;

import com.albenex.pss.manager.export.CCVaultController;
import com.albenex.pss.manager.logic.ccaware.model.token.AccessType;
import com.albenex.pss.manager.logic.ccaware.model.token.ResourceType;
import com.albenex.pss.manager.logic.ccaware.model.token.SasToken;
import com.albenex.pss.manager.logic.ccvault.OAuthAccessToken;
import com.albenex.pss.manager.logic.ccvault.exception.WithBackoff;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class CCSasTokenManager {
	private final Log LOG = Log.makeLog();
	private final CCAwareLogic logic;
	/**
	 * A semaphore permit can be released by whichever callback or scheduled task finishes the
	 * request, not only by the thread that took it.
	 */
	private final Semaphore sasTokenLock = new Semaphore(1);
	private SasToken sasToken;

	public CCSasTokenManager(CCAwareLogic logic) {
		this.logic = logic;
	}

	public void getSasToken(CCInstance instance, ResourceType rt, AccessType at, long backoffTime,
			CCVaultController controller, ResultHandler<CCInstanceToken> result) {
		try {
			for (;;) {
				// One-second waits let a shutdown be noticed while another refresh holds the
				// permit.
				if (sasTokenLock.tryAcquire(1, TimeUnit.SECONDS)) {
					break;
				}
				if (logic.shutdownCheck(controller, result)) {
					sasTokenLock.release();
					return;
				}
			}
		} catch (InterruptedException e) {
			result.handle(AsyncResult.failedResult(e));
			// Restores the interrupt flag that catching InterruptedException cleared.
			Thread.currentThread().interrupt();
			return;
		}
		acquireSasToken(instance, rt, at, backoffTime, controller, result);
	}

	/**
	 * Runs with the permit held, both after getSasToken and from a scheduled retry.
	 */
	void acquireSasToken(CCInstance instance, ResourceType rt, AccessType at, long backoffTime,
			CCVaultController controller, ResultHandler<CCInstanceToken> result) {
		if (logic.shutdownCheck(controller, result)) {
			sasTokenLock.release();
			result.handle(AsyncResult.failedResult());
			return;
		}

		// The ten-minute margin replaces a token before it runs out rather than handing out one
		// about to expire. The cache does not depend on rt or at, so a valid token is returned for
		// any resource and access type.
		if (sasToken == null || sasToken.willExpireWithinMins(10)) {
			sasToken = null;
		} else {
			sasTokenLock.release();
			// The cached token is paired with the caller's instance, which may differ from the one
			// it was fetched for.
			result.handle(AsyncResult.succeededResult(new CCInstanceToken(instance, sasToken)));
			return;
		}

		LOG.info("Acquiring SAS token for %s/%s", rt, at);
		try {
			logic.getAccessToken(instance, controller,
					tokenResult -> handleGetAccessTokenResult(instance, rt, at, backoffTime, controller, result,
							tokenResult));
		} catch (Exception e) {
			sasTokenLock.release();
			result.handle(AsyncResult.failedResult(e));
		}
	}

	void handleGetAccessTokenResult(CCInstance instance, ResourceType rt, AccessType at, long backoffTime,
			CCVaultController controller, ResultHandler<CCInstanceToken> result,
			AsyncResult<OAuthAccessToken> tokenResult) {
		if (logic.shutdownCheck(controller, result)) {
			return;
		}
		if (tokenResult.failed()) {
			// An access token failure is passed straight to the caller; in this class backoff
			// applies only to SAS token failures.
			result.handle(AsyncResult.failedResult(tokenResult.cause()));
			sasTokenLock.release();
			return;
		}
		try {
			logic.getSasToken(instance, rt, at, tokenResult.result(),
					res -> handleGetSasTokenResult(instance, rt, at, backoffTime, controller, result, res));
		} catch (Throwable e) {
			sasTokenLock.release();
			result.handle(AsyncResult.failedResult(e));
		}
	}

	void handleGetSasTokenResult(CCInstance instance, ResourceType rt, AccessType at, long backoffTime,
			CCVaultController controller, ResultHandler<CCInstanceToken> result, AsyncResult<CCInstanceToken> res) {
		if (logic.shutdownCheck(controller, result)) {
			result.handle(AsyncResult.failedResult());
			sasTokenLock.release();
			return;
		}
		if (res.failed()) {
			Throwable cause = res.cause();
			if (cause instanceof WithBackoff) {
				// Zero means a first attempt, so the WithBackoff default seeds the delay. With
				// backoffTime 0 and a default of 60, the retry waits logic.backoff(60) seconds and
				// then runs with nextBackoffTime(60).
				long time = backoffTime == 0 ? ((WithBackoff) cause).defaultBackoff() : backoffTime;
				try {
					// The permit stays held so the retried acquireSasToken runs under it; it is
					// released here only if scheduling throws.
					controller.schedule(
							() -> acquireSasToken(instance, rt, at, logic.nextBackoffTime(time), controller, result),
							logic.backoff(time, "SAS token"), TimeUnit.SECONDS);
				} catch (Throwable e) {
					sasTokenLock.release();
					result.handle(AsyncResult.failedResult(e));
				}
				return;
			}
			sasTokenLock.release();
			result.handle(AsyncResult.failedResult(cause));
			return;
		}
		CCInstanceToken instanceToken = new CCInstanceToken(instance, res.result().token);
		// Only the token is cached; the instance it arrived with is not stored.
		sasToken = instanceToken.token;
		sasTokenLock.release();
		result.handle(AsyncResult.succeededResult(instanceToken));
	}
}
