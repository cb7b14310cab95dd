/*
 * Runs calls to a remote evidence vault with retries: upload requests, upload completion and
 * verification, chunk transfer, event upload and completion, search, patching, priorities and
 * annotation updates. Each public operation checks for shutdown, gets an access token from the
 * token manager (chunk upload skips this), makes the remote call and hands any failure to a
 * matching private error handler. The handlers pick by exception type: reset the token and retry,
 * retry at once, or schedule a delayed retry through the controller. Every handler re-enters its
 * own public method, so retryCount and backoffTime travel through the recursive calls instead of
 * living in fields. Results and failures go to the caller's ResultHandler.
 */
package com.albenex.pss.manager.logic.ccvault;

import com.albenex.pss.manager.export.CCVaultController;
import com.albenex.pss.manager.logic.ccvault.exception.AuthException;
import com.albenex.pss.manager.logic.ccvault.exception.BadRequestException;
import com.albenex.pss.manager.logic.ccvault.exception.ExpectationFailedException;
import com.albenex.pss.manager.logic.ccvault.exception.ServerException;
import com.albenex.pss.manager.logic.ccvault.exception.WithBackoff;
import com.albenex.pss.manager.logic.ccvault.request.UploadRequest;
import com.albenex.pss.manager.logic.ccvault.upload.Chunk;
import com.albenex.pss.manager.logic.ccvault.upload.UploadCompletionChecksum;
import com.albenex.pss.manager.logic.evidence.dto.AnnotationsCreationResponseAdto;
import com.albenex.pss.manager.logic.evidence.dto.ListAssetsWithPriorityAdto;
import com.albenex.pss.manager.logic.evidence.dto.PatchAssetAdto;
import com.albenex.pss.manager.logic.evidence.dto.PriorityAssetIdsAdto;
import com.albenex.pss.manager.logic.evidence.dto.SearchPayloadAdto;
import com.albenex.pss.manager.logic.evidence.dto.SearchResponseAdto;
import com.albenex.pss.manager.logic.evidence.dto.VaultFileAdto;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.evidence.EventUploadResponseAdto;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

/**
 * Has no mutable state of its own, so several operations can be in flight on one instance; all
 * retry progress travels in method arguments.
 */
public class CCVaultUploadService
{
    /**
     * A per-instance logger used for progress lines and for dumping request bodies after a
     * bad-request or server failure.
     */
    private final Log LOG = Log.makeLog();

    /**
     * Supplies the shutdown check that guards every callback, the backoff delay for scheduled
     * retries, and the status-code filter for server errors during completion.
     */
    private final CCVaultHelper vaultHelper;
    /**
     * Supplies bearer tokens and can invalidate them; handlers reset the token here before
     * retrying after an authentication failure.
     */
    private final CCVaultTokenManager tokenManager;

    /**
     * Both collaborators are stored as given; neither is checked for null, so a null only fails on
     * first use.
     */
    public CCVaultUploadService(CCVaultHelper vaultHelper,
                                CCVaultTokenManager tokenManager)
    {
        this.vaultHelper = vaultHelper;
        this.tokenManager = tokenManager;
    }

    /**
     * Asks the remote service to start an upload and passes the returned string to result. Callers
     * begin with retryCount 0; option picks which service instance commandCentralService returns,
     * and every retry keeps the same option.
     */
    public void requestUpload(String incidentId,
                              final CCVaultUploadMetadata metadata,
                              CCVaultServiceManager serviceManager,
                              int retryCount,
                              long backoffTime,
                              final CCVaultController controller,
                              int option,
                              ResultHandler<String> result)
    {
        // shutdownCheck also gets result, and when it returns true this method returns at once
        // without calling result itself. The same check repeats inside each callback, because
        // shutdown may start while a token or network call is pending.
        if (vaultHelper.shutdownCheck(controller, result)) {
            return;
        }

        // The token comes asynchronously, so everything after this runs in the callback. The
        // second argument is always 0 in this class.
        tokenManager.getAccessToken(serviceManager, 0, controller, r -> {
            if (vaultHelper.shutdownCheck(controller, result)) {
                return;
            }

            // A failed token fetch is passed on with its cause and is not retried here; only
            // errors from the remote call itself go to the retry handler.
            if (r.failed()) {
                result.handle(AsyncResult.failedResult(r.cause()));
                return;
            }

            // The suffix marks any attempt with a non-zero retryCount. Scheduled backoff retries
            // restart at 0, so they log as first attempts.
            LOG.info("Requesting upload" + (retryCount == 0 ? "" : " (retry)"));
            // r.result() is the access token just obtained, so each attempt, retries included,
            // uses whatever token the manager holds at that moment.
            serviceManager.commandCentralService(option).requestUpload(incidentId, metadata, r.result(), res -> {
                if (vaultHelper.shutdownCheck(controller, result)) {
                    return;
                }

                // All failure policy lives in handleRequestError, which either starts a new
                // attempt or completes result with this failed res.
                if (res.failed()) {
                    handleRequestError(incidentId, metadata, serviceManager, retryCount, backoffTime, controller, option,
                        res, result);
                    return;
                }

                result.handle(res);
            });
        });
    }
    /**
     * Chooses the recovery for a failed upload request. The order of the checks matters: a cause
     * that matches an earlier branch while retries remain never reaches the backoff or logging
     * branches.
     */
    private void handleRequestError(String incidentId,
                                    final CCVaultUploadMetadata metadata,
                                    CCVaultServiceManager serviceManager,
                                    int retryCount,
                                    long backoffTime,
                                    final CCVaultController controller,
                                    int option,
                                    AsyncResult<String> res,
                                    ResultHandler<String> result)
    {
        // Checked again so no retry is started or scheduled once shutdown has begun.
        if (vaultHelper.shutdownCheck(controller, result)) {
            return;
        }

        final Throwable cause = res.cause();

        // Only in this handler is a bad request treated like an auth failure, with a token reset
        // and a retry. retryCount 0, 1 and 2 each allow one more attempt, so a request gets at
        // most four immediate attempts before falling through.
        if ((cause instanceof AuthException ||
            cause instanceof BadRequestException) &&
            retryCount < 3)
        {
            // resetAccessToken gets result and returns a boolean. The retry runs only when it
            // returns true; on false this handler does nothing more.
            if (tokenManager.resetAccessToken(controller, result)) {
                requestUpload(incidentId, metadata, serviceManager, retryCount + 1, 0, controller, option, result);
            }
            // Returning here, whether or not the reset succeeded, keeps an auth or bad-request
            // cause with retries left from also reaching the backoff branch.
            return;
        }

        // These errors retry at once with the same token. A cause that matched the first branch
        // never gets here, because that branch always returns.
        if ((cause instanceof ExpectationFailedException ||
            cause instanceof ServerException) &&
            retryCount < 3)
        {
            requestUpload(incidentId, metadata, serviceManager,
                retryCount + 1, 0, controller, option, result);
            return;
        }

        // Reached by any WithBackoff cause, and also by auth or server causes once retryCount hits
        // 3, if they implement WithBackoff. The delayed attempt restarts retryCount at 0, so every
        // backoff round gets three fresh immediate retries.
        if (cause instanceof WithBackoff) {
            try {
                // vaultHelper.backoff is computed now and gives the delay in seconds.
                // nextBackoffTime runs only when the task fires, so the following round carries
                // the grown backoff value.
                controller.schedule(() -> requestUpload(incidentId, metadata, serviceManager,
                    0, vaultHelper.nextBackoffTime(backoffTime), controller, option, result),
                    vaultHelper.backoff(backoffTime, "upload request"), TimeUnit.SECONDS);
            }
            catch (Throwable e) {
                // Any Throwable thrown while scheduling, for example by a controller that will not
                // accept tasks, completes the request as failed instead of leaving result
                // uncalled.
                result.handle(AsyncResult.failedResult(e));
            }
            return;
        }

        // Reached only when retries are used up or a cause had no retry branch. The request is
        // logged so the rejected body can be inspected.
        if (cause instanceof BadRequestException ||
            cause instanceof ServerException)
        {
            // Only an UploadRequest has a manifest whose payload is Base64 text; it is decoded so
            // the log shows the readable body next to the serialized request.
            if (metadata.request instanceof UploadRequest) {
                LOG.error("Manifest : %s", MetadataGsonBuilder.getCCVaultGson().toJson(metadata.request));
                // Base64.getDecoder throws IllegalArgumentException on input that is not valid
                // Base64, and new String uses the platform default charset for the decoded bytes.
                LOG.error("Payload : %s", new String(
                    Base64.getDecoder().decode(((UploadRequest)metadata.request).manifest.payload)));
            }
            else {
                LOG.error("Manifest : %s", MetadataGsonBuilder.getCCVaultGson().toJson(metadata.request));
            }
        }

        // Non-retriable causes, and retriable ones past their limit without WithBackoff, reach the
        // caller unchanged.
        result.handle(res);
    }

    /**
     * Tells the service that an upload is finished, sending the checksum to the given completion
     * URL. It follows the same token, call and handler shape as requestUpload, with the same
     * option on every retry.
     */
    public void completeUpload(String completionUrl,
                               UploadCompletionChecksum checksum,
                               CCVaultServiceManager serviceManager,
                               int retryCount,
                               long backoffTime,
                               final CCVaultController controller,
                               int option,
                               ResultHandler<CompletionResponse> result)
    {
        if (vaultHelper.shutdownCheck(controller, result)) {
            return;
        }

        // As in requestUpload, token failures go straight to result and only the completion call's
        // own failure reaches the retry logic.
        tokenManager.getAccessToken(serviceManager, 0, controller, r -> {
            if (vaultHelper.shutdownCheck(controller, result)) {
                return;
            }

            if (r.failed()) {
                result.handle(AsyncResult.failedResult(r.cause()));
                return;
            }

            LOG.info("Completing upload");
            serviceManager.commandCentralService(option).completeUpload(completionUrl, checksum, r.result(), res -> {
                if (vaultHelper.shutdownCheck(controller, result)) {
                    return;
                }

                if (res.failed()) {
                    handleCompletionError(completionUrl, checksum, serviceManager, retryCount, backoffTime, controller,
                        option, res, result);
                    return;
                }

                result.handle(res);
            });
        });
    }
    /**
     * Package-private, unlike the other handlers. Here only auth failures and some server errors
     * are retried; a bad request or expectation failure goes to backoff if it implements
     * WithBackoff, and otherwise goes to the caller without logging.
     */
    void handleCompletionError(String completionUrl,
                               UploadCompletionChecksum checksum,
                               CCVaultServiceManager serviceManager,
                               int retryCount,
                               long backoffTime,
                               final CCVaultController controller,
                               int option,
                               AsyncResult<CompletionResponse> res,
                               ResultHandler<CompletionResponse> result)
    {
        if (vaultHelper.shutdownCheck(controller, result)) {
            return;
        }

        final Throwable cause = res.cause();

        // Only auth failures get a token reset here; a bad request is not retried this way, unlike
        // in the upload-request handler.
        if (cause instanceof AuthException &&
            retryCount < 3)
        {
            if (tokenManager.resetAccessToken(controller, result)) {
                completeUpload(completionUrl, checksum, serviceManager, retryCount + 1, 0, controller, option, result);
            }
            return;
        }

        // A server error is retried at once only when retryOnServerExceptions accepts its HTTP
        // status code; for other codes the cause continues to the backoff check.
        if (cause instanceof ServerException &&
            vaultHelper.retryOnServerExceptions(((ServerException)cause).getStatusCode()) &&
            retryCount < 3)
        {
            completeUpload(completionUrl, checksum, serviceManager, retryCount + 1, 0, controller, option, result);
            return;
        }

        // Same scheduling as the request handler, except that only Exception is caught while
        // scheduling, so an Error thrown by schedule propagates instead of reaching result.
        if (cause instanceof WithBackoff) {
            try {
                controller.schedule(() -> completeUpload(completionUrl, checksum, serviceManager,
                    0, vaultHelper.nextBackoffTime(backoffTime), controller, option, result),
                    vaultHelper.backoff(backoffTime, "completion"), TimeUnit.SECONDS);
            }
            catch (Exception e) {
                result.handle(AsyncResult.failedResult(e));
            }
            return;
        }

        // Unlike the request handler, nothing is logged before a final completion failure is
        // returned.
        result.handle(res);
    }

    /**
     * Asks whether a completed upload has been verified. It always uses the default service from
     * commandCentralService() with no option, and a successful response may still lead to a
     * delayed re-poll in checkVerifyResult.
     */
    public void verifyUpload(String completionUrl,
                             UploadCompletionChecksum checksum,
                             CCVaultServiceManager serviceManager,
                             int retryCount,
                             long backoffTime,
                             final CCVaultController controller,
                             ResultHandler<CompletionResponse> result)
    {
        if (vaultHelper.shutdownCheck(controller, result)) {
            return;
        }

        tokenManager.getAccessToken(serviceManager, 0, controller, r -> {
            if (vaultHelper.shutdownCheck(controller, result)) {
                return;
            }

            if (r.failed()) {
                result.handle(AsyncResult.failedResult(r.cause()));
                return;
            }

            LOG.info("Verifying upload");
            // The completion URL and checksum passed in are the same values given to
            // completeUpload for this upload.
            serviceManager.commandCentralService().verifyUpload(completionUrl, checksum, r.result(), res -> {
                if (vaultHelper.shutdownCheck(controller, result)) {
                    return;
                }

                if (res.failed()) {
                    handleVerifyError(completionUrl, checksum, serviceManager, retryCount, backoffTime,
                        controller, res, result);
                    return;
                }
                // A successful call with an empty body cannot be checked, so it is turned into a
                // failure rather than reaching checkVerifyResult, which reads fields of the
                // result.
                if (res.result() == null) {
                    result.handle(AsyncResult.failedResult(new IllegalStateException("Unable to verify.")));
                    return;
                }

                // The response is passed whole so checkVerifyResult can either finish with it or
                // schedule another verification.
                checkVerifyResult(completionUrl, checksum, serviceManager, controller, res, result);
            });
        });
    }
    /**
     * Same policy as the completion handler, except that every ServerException with retries left
     * is retried, whatever its status code.
     */
    void handleVerifyError(String completionUrl,
                           UploadCompletionChecksum checksum,
                           CCVaultServiceManager serviceManager,
                           int retryCount,
                           long backoffTime,
                           final CCVaultController controller,
                           AsyncResult<CompletionResponse> res,
                           ResultHandler<CompletionResponse> result)
    {
        if (vaultHelper.shutdownCheck(controller, result)) {
            return;
        }

        final Throwable cause = res.cause();

        if (cause instanceof AuthException &&
            retryCount < 3)
        {
            if (tokenManager.resetAccessToken(controller, result)) {
                verifyUpload(completionUrl, checksum, serviceManager, retryCount + 1, 0, controller, result);
            }
            return;
        }

        // No status-code filter here, so with retryCount 0 a persistent server error gives four
        // verification attempts before the backoff check.
        if (cause instanceof ServerException &&
            retryCount < 3)
        {
            verifyUpload(completionUrl, checksum, serviceManager, retryCount + 1, 0, controller, result);
            return;
        }

        // A scheduled verify restarts retryCount at 0 and carries the next backoff value, matching
        // the other handlers.
        if (cause instanceof WithBackoff) {
            try {
                controller.schedule(() -> verifyUpload(completionUrl, checksum, serviceManager,
                    0, vaultHelper.nextBackoffTime(backoffTime), controller, result),
                    vaultHelper.backoff(backoffTime, "verify"), TimeUnit.SECONDS);
            }
            catch (Exception e) {
                result.handle(AsyncResult.failedResult(e));
            }
            return;
        }

        result.handle(res);
    }
    /**
     * Handles a verification response that did arrive: verified results go to the caller, and
     * unverified ones are polled again at the time the server suggests. Callers make sure
     * res.result() is not null first.
     */
    void checkVerifyResult(String completionUrl,
                           UploadCompletionChecksum checksum,
                           CCVaultServiceManager serviceManager,
                           final CCVaultController controller,
                           AsyncResult<CompletionResponse> res,
                           ResultHandler<CompletionResponse> result)
    {
        if (vaultHelper.shutdownCheck(controller, result)) {
            return;
        }

        // verified false means the server has not finished checking; retryTime says when to ask
        // again.
        if (!res.result().verified) {
            final String retryTime = res.result().retryTime;
            // Without a retry time there is nothing to wait for, so an unverified upload with no
            // hint is treated as a final failure.
            if (retryTime == null) {
                result.handle(AsyncResult.failedResult(new IllegalStateException("Upload verification failed.")));
                return;
            }

            // Delay in seconds until the server's retry time, never below 1, so a poll is never
            // scheduled with zero or negative delay.
            long seconds;
            try {
                // Instant.parse takes only ISO-8601 instants in UTC, such as a value ending in Z;
                // any other format goes to the catch below.
                final Instant when = Instant.parse(retryTime);
                // DateUtil.getInstant() is the current time. If retryTime is 30 s ahead the
                // duration is 30 s; if it has already passed the duration is negative.
                final Duration duration = Duration.between(DateUtil.getInstant(), when);
                seconds = duration.getSeconds();
                // getSeconds rounds toward negative infinity, so 0.4 s ahead gives 0 and a time
                // already past gives a negative value; both become 1.
                if (seconds < 1) {
                    seconds = 1;
                }
            }
            catch (DateTimeParseException e) {
                // An unparseable retry time gets the shortest delay instead of failing the
                // verification.
                seconds = 1;
            }

            try {
                // The re-poll starts fresh with retryCount 0 and backoffTime 0. The computed
                // seconds go through vaultHelper.backoff, which gives the delay actually used.
                controller.schedule(() -> verifyUpload(completionUrl, checksum, serviceManager,
                    0, 0, controller, result),
                    vaultHelper.backoff(seconds, "verify"), TimeUnit.SECONDS);
            }
            catch (Exception e) {
                result.handle(AsyncResult.failedResult(e));
            }
            return;
        }

        // A verified response goes to the caller unchanged.
        result.handle(res);
    }

    /**
     * Sends one chunk through the upload service, with no access token involved, so auth failures
     * have no retry branch for chunks. The aborter is passed to every attempt, so one aborter
     * covers all retries of this chunk.
     */
    public void uploadChunk(CCVaultServiceManager service,
                            Chunk chunk,
                            CCVaultLogic.ChunkProvider provider,
                            int retryCount,
                            long backoffTime,
                            final CCVaultController controller,
                            final RequestAborter aborter,
                            ResultHandler<Void> result)
    {
        if (vaultHelper.shutdownCheck(controller, result)) {
            return;
        }

        // Each attempt, retries included, starts the chunk's processed-byte count at zero instead
        // of adding to a failed attempt's count.
        chunk._bytesProcessed = 0;

        // uploadService() is a different service from the commandCentralService used by the other
        // operations, and the provider is passed through for it to use.
        service.uploadService().uploadFileChunk(chunk, provider, aborter, res -> {
            if (vaultHelper.shutdownCheck(controller, result)) {
                return;
            }

            if (res.failed()) {
                handleChunkUploadError(service, chunk, provider, retryCount, backoffTime, controller, aborter, res,
                    result);
                return;
            }

            result.handle(res);
        });
    }
    /**
     * Retries chunk transfers on expectation and server failures, otherwise uses backoff or fails.
     * There is no token-reset branch because uploadChunk takes no token.
     */
    private void handleChunkUploadError(CCVaultServiceManager service,
                                        Chunk chunk,
                                        CCVaultLogic.ChunkProvider provider,
                                        int retryCount,
                                        long backoffTime,
                                        final CCVaultController controller,
                                        final RequestAborter aborter,
                                        AsyncResult<Void> res,
                                        ResultHandler<Void> result)
    {
        if (vaultHelper.shutdownCheck(controller, result)) {
            return;
        }

        final Throwable cause = res.cause();

        // Immediate retries call uploadChunk again, which resets the byte count before the next
        // transfer.
        if ((cause instanceof ExpectationFailedException ||
            cause instanceof ServerException) &&
            retryCount < 3)
        {
            uploadChunk(service, chunk, provider, retryCount + 1, 0, controller, aborter, result);
            return;
        }

        // The scheduled retry reuses the same chunk, provider and aborter, and restarts the
        // immediate-retry count at 0.
        if (cause instanceof WithBackoff) {
            try {
                controller.schedule(() -> uploadChunk(service, chunk, provider,
                    0, vaultHelper.nextBackoffTime(backoffTime),
                    controller, aborter, result),
                    vaultHelper.backoff(backoffTime, "chunk upload request"), TimeUnit.SECONDS);
            }
            catch (Throwable e) {
                result.handle(AsyncResult.failedResult(e));
            }
            return;
        }

        // Only the chunk's URL is logged, not its bytes, when a bad-request or server failure
        // reaches the caller.
        if (cause instanceof BadRequestException ||
            cause instanceof ServerException)
        {
            LOG.error("Chunk : %s", chunk.url);
        }

        result.handle(res);
    }

    /**
     * Uploads an event described by metadata and returns the service's event-upload response.
     * Unlike requestUpload, it does not check for shutdown before asking for a token; the first
     * check is inside the token callback.
     */
    public void evidenceEventUpload(CCVaultUploadMetadata metadata,
                                    CCVaultServiceManager serviceManager,
                                    final CCVaultController controller,
                                    int retryCount,
                                    long backoffTime,
                                    ResultHandler<EventUploadResponseAdto> result)
    {
        // Uses the default service instance, since this operation takes no option.
        tokenManager.getAccessToken(serviceManager, 0, controller, r -> {
            if (vaultHelper.shutdownCheck(controller, result)) {
                return;
            }

            if (r.failed()) {
                result.handle(AsyncResult.failedResult(r.cause()));
                return;
            }

            LOG.info("Evidence event upload" + (retryCount == 0 ? "" : " (retry)"));
            serviceManager.commandCentralService().requestEventUpload(metadata, r.result(), res -> {
                if (vaultHelper.shutdownCheck(controller, result)) {
                    return;
                }

                if (res.failed()) {
                    handleEventUploadError(metadata, serviceManager, retryCount, backoffTime, controller, res,
                        result);
                    return;
                }

                result.handle(res);
            });
        });
    }
    /**
     * Auth failures reset the token; expectation and server failures retry at once. After three
     * retries, or for other causes, a WithBackoff cause is scheduled and anything else is
     * returned, with the metadata logged for bad-request or server causes.
     */
    private void handleEventUploadError(CCVaultUploadMetadata metadata,
                                        CCVaultServiceManager serviceManager,
                                        int retryCount,
                                        long backoffTime,
                                        final CCVaultController controller,
                                        AsyncResult<EventUploadResponseAdto> res,
                                        ResultHandler<EventUploadResponseAdto> result)
    {
        if (vaultHelper.shutdownCheck(controller, result)) {
            return;
        }

        final Throwable cause = res.cause();

        // With retryCount starting at 0, the auth branch can run for retryCount 0, 1 and 2, after
        // which an auth cause falls through to the later checks.
        if (cause instanceof AuthException &&
            retryCount < 3)
        {
            if (tokenManager.resetAccessToken(controller, result)) {
                evidenceEventUpload(metadata, serviceManager, controller, retryCount + 1, 0, result);
            }
            return;
        }

        // Expectation and server failures do not reset the token before their immediate retry.
        if ((cause instanceof ExpectationFailedException ||
            cause instanceof ServerException) &&
            retryCount < 3)
        {
            evidenceEventUpload(metadata, serviceManager, controller,
                retryCount + 1, 0, result);
            return;
        }

        // The label passed to backoff is the same one the upload-request handler uses, so log
        // lines from backoff cannot tell these two operations apart.
        if (cause instanceof WithBackoff) {
            try {
                controller.schedule(() -> evidenceEventUpload(metadata, serviceManager, controller,
                    0, vaultHelper.nextBackoffTime(backoffTime), result),
                    vaultHelper.backoff(backoffTime, "upload request"), TimeUnit.SECONDS);
            }
            catch (Throwable e) {
                result.handle(AsyncResult.failedResult(e));
            }
            return;
        }

        if (cause instanceof BadRequestException ||
            cause instanceof ServerException)
        {
            // The whole metadata object is serialized here, whereas the upload-request and
            // annotation handlers log only metadata.request.
            LOG.error("Manifest : %s", MetadataGsonBuilder.getCCVaultGson().toJson(metadata));
        }

        result.handle(res);
    }

    /**
     * Marks the event with the given evidenceId as complete; success carries no value. It has the
     * same structure and missing initial shutdown check as evidenceEventUpload.
     */
    public void completeEvent(String evidenceId,
                              CCVaultServiceManager serviceManager,
                              final CCVaultController controller,
                              int retryCount,
                              long backoffTime,
                              ResultHandler<Void> result)
    {
        tokenManager.getAccessToken(serviceManager, 0, controller, r -> {
            if (vaultHelper.shutdownCheck(controller, result)) {
                return;
            }

            if (r.failed()) {
                result.handle(AsyncResult.failedResult(r.cause()));
                return;
            }

            LOG.info("Evidence event completion" + (retryCount == 0 ? "" : " (retry)"));
            serviceManager.commandCentralService().completeEvent(evidenceId, r.result(), res -> {
                if (vaultHelper.shutdownCheck(controller, result)) {
                    return;
                }

                if (res.failed()) {
                    handleEventCompletionError(evidenceId, serviceManager, retryCount, backoffTime, controller, res,
                        result);
                    return;
                }

                result.handle(res);
            });
        });
    }
    /**
     * Same policy as the event-upload handler. The final log records only the evidence id, since
     * there is no request body to dump.
     */
    private void handleEventCompletionError(String evidenceId,
                                            CCVaultServiceManager serviceManager,
                                            int retryCount,
                                            long backoffTime,
                                            final CCVaultController controller,
                                            AsyncResult<Void> res,
                                            ResultHandler<Void> result)
    {
        if (vaultHelper.shutdownCheck(controller, result)) {
            return;
        }

        final Throwable cause = res.cause();

        if (cause instanceof AuthException &&
            retryCount < 3)
        {
            if (tokenManager.resetAccessToken(controller, result)) {
                completeEvent(evidenceId, serviceManager, controller, retryCount + 1, 0, result);
            }
            return;
        }

        if ((cause instanceof ExpectationFailedException ||
            cause instanceof ServerException) &&
            retryCount < 3)
        {
            completeEvent(evidenceId, serviceManager, controller,
                retryCount + 1, 0, result);
            return;
        }

        if (cause instanceof WithBackoff) {
            try {
                controller.schedule(() -> completeEvent(evidenceId, serviceManager, controller,
                    0, vaultHelper.nextBackoffTime(backoffTime), result),
                    vaultHelper.backoff(backoffTime, "complete evidence"), TimeUnit.SECONDS);
            }
            catch (Throwable e) {
                result.handle(AsyncResult.failedResult(e));
            }
            return;
        }

        // Bad-request failures are not retried in this handler; they are logged and returned at
        // once unless they implement WithBackoff.
        if (cause instanceof BadRequestException ||
            cause instanceof ServerException)
        {
            LOG.error("EvidenceId : %s", evidenceId);
        }

        result.handle(res);
    }

    /**
     * Runs an evidence search with the given payload and passes the service's search response to
     * result; retries resend the same payload object.
     */
    public void evidenceSearch(SearchPayloadAdto searchPayload,
                               CCVaultServiceManager serviceManager,
                               final CCVaultController controller,
                               int retryCount,
                               long backoffTime,
                               ResultHandler<SearchResponseAdto> result)
    {
        tokenManager.getAccessToken(serviceManager, 0, controller, r -> {
            if (vaultHelper.shutdownCheck(controller, result)) {
                return;
            }

            if (r.failed()) {
                result.handle(AsyncResult.failedResult(r.cause()));
                return;
            }

            LOG.info("Evidence search" + (retryCount == 0 ? "" : " (retry)"));
            serviceManager.commandCentralService().evidenceSearch(searchPayload, r.result(), res -> {
                if (vaultHelper.shutdownCheck(controller, result)) {
                    return;
                }

                if (res.failed()) {
                    handleEvidenceSearchError(searchPayload, serviceManager, retryCount, backoffTime, controller,
                        res, result);
                    return;
                }

                result.handle(res);
            });
        });
    }
    /**
     * Same retry policy as the event handlers; the search payload is logged as JSON when a
     * bad-request or server failure is returned.
     */
    private void handleEvidenceSearchError(SearchPayloadAdto searchPayload,
                                           CCVaultServiceManager serviceManager,
                                           int retryCount,
                                           long backoffTime,
                                           final CCVaultController controller,
                                           AsyncResult<SearchResponseAdto> res,
                                           ResultHandler<SearchResponseAdto> result)
    {
        if (vaultHelper.shutdownCheck(controller, result)) {
            return;
        }

        final Throwable cause = res.cause();

        if (cause instanceof AuthException &&
            retryCount < 3)
        {
            if (tokenManager.resetAccessToken(controller, result)) {
                evidenceSearch(searchPayload, serviceManager, controller, retryCount + 1, 0, result);
            }
            return;
        }

        if ((cause instanceof ExpectationFailedException ||
            cause instanceof ServerException) &&
            retryCount < 3)
        {
            evidenceSearch(searchPayload, serviceManager, controller,
                retryCount + 1, 0, result);
            return;
        }

        if (cause instanceof WithBackoff) {
            try {
                controller.schedule(() -> evidenceSearch(searchPayload, serviceManager, controller,
                    0, vaultHelper.nextBackoffTime(backoffTime), result),
                    vaultHelper.backoff(backoffTime, "evidence search"), TimeUnit.SECONDS);
            }
            catch (Throwable e) {
                result.handle(AsyncResult.failedResult(e));
            }
            return;
        }

        // The payload is serialized with the same vault Gson used for the other request dumps, so
        // the logged form matches what that serializer produces.
        if (cause instanceof BadRequestException ||
            cause instanceof ServerException)
        {
            LOG.error("Payload : %s", MetadataGsonBuilder.getCCVaultGson().toJson(searchPayload));
        }

        result.handle(res);
    }

    /**
     * Applies the patch to the event with the given evidenceId and returns the updated file
     * description from the service.
     */
    public void patchEvent(String evidenceId,
                           PatchAssetAdto patch,
                           CCVaultServiceManager serviceManager,
                           final CCVaultController controller,
                           int retryCount,
                           long backoffTime,
                           ResultHandler<VaultFileAdto> result)
    {
        tokenManager.getAccessToken(serviceManager, 0, controller, r -> {
            if (vaultHelper.shutdownCheck(controller, result)) {
                return;
            }

            if (r.failed()) {
                result.handle(AsyncResult.failedResult(r.cause()));
                return;
            }

            LOG.info("Patch event" + (retryCount == 0 ? "" : " (retry)"));
            serviceManager.commandCentralService().patchEvent(evidenceId, patch, r.result(), res -> {
                if (vaultHelper.shutdownCheck(controller, result)) {
                    return;
                }

                if (res.failed()) {
                    handlePatchEventError(evidenceId, patch, serviceManager, retryCount, backoffTime, controller, res,
                        result);
                    return;
                }

                result.handle(res);
            });
        });
    }
    /**
     * Same retry policy as the other event handlers; the patch body is logged as JSON when a
     * bad-request or server failure is returned.
     */
    private void handlePatchEventError(String evidenceId,
                                       PatchAssetAdto patch,
                                       CCVaultServiceManager serviceManager,
                                       int retryCount,
                                       long backoffTime,
                                       final CCVaultController controller,
                                       AsyncResult<VaultFileAdto> res,
                                       ResultHandler<VaultFileAdto> result)
    {
        if (vaultHelper.shutdownCheck(controller, result)) {
            return;
        }

        final Throwable cause = res.cause();

        if (cause instanceof AuthException &&
            retryCount < 3)
        {
            if (tokenManager.resetAccessToken(controller, result)) {
                patchEvent(evidenceId, patch, serviceManager, controller, retryCount + 1, 0, result);
            }
            return;
        }

        if ((cause instanceof ExpectationFailedException ||
            cause instanceof ServerException) &&
            retryCount < 3)
        {
            patchEvent(evidenceId, patch, serviceManager, controller,
                retryCount + 1, 0, result);
            return;
        }

        if (cause instanceof WithBackoff) {
            try {
                controller.schedule(() -> patchEvent(evidenceId, patch, serviceManager, controller,
                    0, vaultHelper.nextBackoffTime(backoffTime), result),
                    vaultHelper.backoff(backoffTime, "patch event"), TimeUnit.SECONDS);
            }
            catch (Throwable e) {
                result.handle(AsyncResult.failedResult(e));
            }
            return;
        }

        if (cause instanceof BadRequestException ||
            cause instanceof ServerException)
        {
            LOG.error("Request : %s", MetadataGsonBuilder.getCCVaultGson().toJson(patch));
        }

        result.handle(res);
    }

    /**
     * Sends the priorities payload and passes the returned asset-id response to result, with the
     * same token, retry and backoff handling as the other event operations.
     */
    public void getPriorities(ListAssetsWithPriorityAdto prioritiesPayload,
                              CCVaultServiceManager serviceManager,
                              final CCVaultController controller,
                              int retryCount,
                              long backoffTime,
                              ResultHandler<PriorityAssetIdsAdto> result)
    {
        tokenManager.getAccessToken(serviceManager, 0, controller, r -> {
            if (vaultHelper.shutdownCheck(controller, result)) {
                return;
            }

            if (r.failed()) {
                result.handle(AsyncResult.failedResult(r.cause()));
                return;
            }

            LOG.info("Get priorities" + (retryCount == 0 ? "" : " (retry)"));
            serviceManager.commandCentralService().getPriorities(prioritiesPayload, r.result(), res -> {
                if (vaultHelper.shutdownCheck(controller, result)) {
                    return;
                }

                if (res.failed()) {
                    handleGetPrioritiesError(prioritiesPayload, serviceManager, retryCount, backoffTime, controller,
                        res, result);
                    return;
                }

                result.handle(res);
            });
        });
    }
    /**
     * Same retry policy as the other event handlers; the priorities payload is logged when a
     * bad-request or server failure is returned.
     */
    private void handleGetPrioritiesError(ListAssetsWithPriorityAdto prioritiesPayload,
                                          CCVaultServiceManager serviceManager,
                                          int retryCount,
                                          long backoffTime,
                                          final CCVaultController controller,
                                          AsyncResult<PriorityAssetIdsAdto> res,
                                          ResultHandler<PriorityAssetIdsAdto> result)
    {
        if (vaultHelper.shutdownCheck(controller, result)) {
            return;
        }

        final Throwable cause = res.cause();

        if (cause instanceof AuthException &&
            retryCount < 3)
        {
            if (tokenManager.resetAccessToken(controller, result)) {
                getPriorities(prioritiesPayload, serviceManager, controller, retryCount + 1, 0, result);
            }
            return;
        }

        if ((cause instanceof ExpectationFailedException ||
            cause instanceof ServerException) &&
            retryCount < 3)
        {
            getPriorities(prioritiesPayload, serviceManager, controller,
                retryCount + 1, 0, result);
            return;
        }

        if (cause instanceof WithBackoff) {
            try {
                controller.schedule(() -> getPriorities(prioritiesPayload, serviceManager, controller,
                    0, vaultHelper.nextBackoffTime(backoffTime), result),
                    vaultHelper.backoff(backoffTime, "get priorities"), TimeUnit.SECONDS);
            }
            catch (Throwable e) {
                result.handle(AsyncResult.failedResult(e));
            }
            return;
        }

        if (cause instanceof BadRequestException ||
            cause instanceof ServerException)
        {
            LOG.error("Request : %s", MetadataGsonBuilder.getCCVaultGson().toJson(prioritiesPayload));
        }

        result.handle(res);
    }

    /**
     * Uploads annotations for the event with the given evidenceId, built from the metadata, and
     * returns the service's creation response. Every retry resends the same metadata.
     */
    public void updateEventAnnotations(String evidenceId,
                                       CCVaultUploadMetadata metadata,
                                       CCVaultServiceManager serviceManager,
                                       final CCVaultController controller,
                                       int retryCount,
                                       long backoffTime,
                                       ResultHandler<AnnotationsCreationResponseAdto> result)
    {
        tokenManager.getAccessToken(serviceManager, 0, controller, r -> {
            if (vaultHelper.shutdownCheck(controller, result)) {
                return;
            }

            if (r.failed()) {
                result.handle(AsyncResult.failedResult(r.cause()));
                return;
            }

            LOG.info("Update event annotations" + (retryCount == 0 ? "" : " (retry)"));
            serviceManager.commandCentralService().uploadEventAnnotations(evidenceId, metadata, r.result(), res -> {
                if (vaultHelper.shutdownCheck(controller, result)) {
                    return;
                }

                if (res.failed()) {
                    handleUpdateEventAnnotationsError(evidenceId, metadata, serviceManager, retryCount, backoffTime,
                        controller, res, result);
                    return;
                }

                result.handle(res);
            });
        });
    }
    /**
     * Same retry policy as the other event handlers, with the backoff label and final log specific
     * to annotation updates.
     */
    private void handleUpdateEventAnnotationsError(String evidenceId,
                                                   CCVaultUploadMetadata metadata,
                                                   CCVaultServiceManager serviceManager,
                                                   int retryCount,
                                                   long backoffTime,
                                                   final CCVaultController controller,
                                                   AsyncResult<AnnotationsCreationResponseAdto> res,
                                                   ResultHandler<AnnotationsCreationResponseAdto> result)
    {
        if (vaultHelper.shutdownCheck(controller, result)) {
            return;
        }

        final Throwable cause = res.cause();

        if (cause instanceof AuthException &&
            retryCount < 3)
        {
            if (tokenManager.resetAccessToken(controller, result)) {
                updateEventAnnotations(evidenceId, metadata, serviceManager, controller, retryCount + 1,
                    0, result);
            }
            return;
        }

        if ((cause instanceof ExpectationFailedException ||
            cause instanceof ServerException) &&
            retryCount < 3)
        {
            updateEventAnnotations(evidenceId, metadata, serviceManager, controller,
                retryCount + 1, 0, result);
            return;
        }

        if (cause instanceof WithBackoff) {
            try {
                controller.schedule(() -> updateEventAnnotations(evidenceId, metadata, serviceManager,
                    controller, 0, vaultHelper.nextBackoffTime(backoffTime), result),
                    vaultHelper.backoff(backoffTime, "update event annotations"), TimeUnit.SECONDS);
            }
            catch (Throwable e) {
                result.handle(AsyncResult.failedResult(e));
            }
            return;
        }

        if (cause instanceof BadRequestException ||
            cause instanceof ServerException)
        {
            // Only metadata.request is serialized, matching the upload-request handler rather than
            // the event-upload handler, which logs the whole metadata.
            LOG.error("Request : %s", MetadataGsonBuilder.getCCVaultGson().toJson(metadata.request));
        }

        // Any cause not retried or scheduled above, including a bad request, reaches the caller as
        // the original failed result.
        result.handle(res);
    }
}
