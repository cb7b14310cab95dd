/*
 * Checks a case-number custom field against a remote service and turns the HTTP outcome into a
 * valid, invalid or failed result, retrying some failures after a delay. The constructor builds
 * the service through getService, which first creates the scheduled pool, so the pool exists
 * before the HTTP client that uses it is made. Control runs from validate to validateCase, then
 * through the service callback into handleValidateCaseResult. On failure it goes on to
 * handleCaseValidateError, which may schedule validateCase again with the retry count raised by
 * one. shutdown closes the service and then stops the pool.
 */
package com.albenex.pss.manager.logic.elskasewarevalidator;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.elskasewarevalidator.http.ElsKasewareValidatorException;
import com.albenex.pss.manager.logic.elskasewarevalidator.http.ElsKasewareValidatorHttpClient;
import com.albenex.pss.manager.logic.validators.CustomFieldValidationResult;
import com.albenex.pss.manager.logic.validators.CustomFieldValidatorValidator;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;
import com.albenex.pss.util.http.HttpUtil;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ElsKasewareValidator implements CustomFieldValidatorValidator {

    private static final Log LOG = Log.makeLog();
    private final Logic logic;
    private final Integer maxRetryCount;
    /**
     * Bounds for the computed retry delay in seconds; a Retry-After delay supplied by the server
     * bypasses both.
     */
    static final long MIN_BACKOFF_SECS = 5;
    static final long MAX_BACKOFF_SECS = 120;
    /**
     * Shared by the HTTP client for its stall checks and by this class for delayed retries; set to
     * null by shutdown.
     */
    private ScheduledExecutorService clientExecutor;
    private boolean initialised = false;

    private final ElsKasewareValidatorService service;

    /**
     * logic must be assigned before getService runs, because getService reads the init settings
     * from it.
     */
    public ElsKasewareValidator(Logic logic) throws IOException {
        this.logic = logic;
        this.maxRetryCount = logic.getInitSettings().getElsKasewareValidatorConfigurationMaxRetryCount();
        service = this.getService();
    }

    /**
     * Builds a pool of 12 named threads that serves both retries and HTTP progress checks.
     */
    public void initialise() {
        ThreadUtil.FixedThreadNamer threadNamer = new ThreadUtil.FixedThreadNamer("elsKasewareValidator_client", false);
        ThreadUtil.NamedThreadFactory poolThreadFactory = new ThreadUtil.NamedThreadFactory(threadNamer, true, 0);
        initialise(Executors.newScheduledThreadPool(12, poolThreadFactory));
    }

    /**
     * Marks the validator initialised, so initialiseIfNecessary will not replace the given
     * executor.
     */
    void initialise(ScheduledExecutorService clientExecutor) {
        this.clientExecutor = clientExecutor;
        this.initialised = true;
    }

    /**
     * Synchronized so that two concurrent callers cannot each create a pool.
     */
    synchronized void initialiseIfNecessary() {
        if (!initialised) {
            initialise();
        }
    }

    @Override
    public String identifier() {
        return "ElsKasewareValidator";
    }

    @Override
    public void validate(Variant value, boolean mandatory, UiBundle.Accessor ui,
            ResultHandler<CustomFieldValidationResult> handler) {
        // A missing value never reaches the service: it is invalid when mandatory and valid
        // otherwise.
        if (value == null) {
            if (mandatory) {
                handler.handle(
                        AsyncResult.succeededResult(
                                CustomFieldValidationResult.invalid(
                                        ui.getString(UiBundle.Key.CustomFieldValidationErrorEmptyValue))));
            } else {
                handler.handle(AsyncResult.succeededResult(CustomFieldValidationResult.isValid()));
            }
            return;
        }
        // Each new validation starts with a retry count of zero.
        validateCase(value.getText(), ui, 0, handler);
    }

    @Override
    public void shutdown() {
        if (service != null) {
            try {
                service.close();
            } catch (IOException e) {
                LOG.warn("Error closing ElsKasewareValidatorService : %s", e.getMessage());
            }
        }
        // The service is closed before the pool; shutdownNow drops retries still waiting on the
        // pool without running them.
        if (this.clientExecutor != null) {
            this.clientExecutor.shutdownNow();
            this.clientExecutor = null;
        }
    }

    /**
     * An exception thrown while starting the request becomes a failed result, so the caller's
     * handler still gets an outcome.
     */
    public void validateCase(String caseId, UiBundle.Accessor ui, int retries,
            ResultHandler<CustomFieldValidationResult> result) {
        LOG.info("Validating case `%s`", caseId);
        try {
            service.validateCase(caseId, ui, (res) -> handleValidateCaseResult(caseId, ui, retries, res, result));
        } catch (Throwable e) {
            LOG.warn("Error validating case `%s` : %s", caseId, e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

    /**
     * Passes a success straight through and hands a failure to handleCaseValidateError with the
     * same retry count; if either path throws, the handler receives that exception as a failure.
     */
    void handleValidateCaseResult(String caseId, UiBundle.Accessor ui, int retries,
            AsyncResult<CustomFieldValidationResult> validationResult,
            ResultHandler<CustomFieldValidationResult> result) {
        try {
            if (validationResult.failed()) {
                this.handleCaseValidateError(caseId, ui, validationResult.cause(), retries, result);
            } else {
                LOG.info("ValidateCase COMPLETED for case %s", caseId);
                result.handle(AsyncResult.succeededResult(validationResult.result()));
            }
        } catch (Throwable e) {
            LOG.warn("ValidateCase FAILED with error for case %s : %s", caseId, e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

    /**
     * Only ElsKasewareValidatorException statuses are examined: 404 gives an invalid case number,
     * 406 gives valid, 400 fails at once, and any other status is retried while retries is at most
     * maxRetryCount. Every other exception type fails without retry.
     */
    void handleCaseValidateError(String caseId, UiBundle.Accessor ui, Throwable cause, int retries,
            ResultHandler<CustomFieldValidationResult> result) {
        if (cause instanceof ElsKasewareValidatorException) {
            var e = (ElsKasewareValidatorException) cause;

            // A 404 is a normal answer, so it succeeds with an invalid result rather than failing.
            if (e.getStatusCode() == 404) {
                result.handle(
                        AsyncResult.succeededResult(
                                CustomFieldValidationResult.invalid(
                                        ui.getString(UiBundle.Key.CustomFieldValidationErrorInvalidCaseNumber))));
                return;
            }
            // A 408 on the first attempt (retries 0) is not accepted here and falls through to the
            // retry step; only a 408 on a later attempt counts as valid.
            if (e.getStatusCode() == 406
                    // Response timed out
                    || (e.getStatusCode() == 408 && retries > 0)) {
                LOG.warn("ValidateCase COMPLETED as VALID after TIMEOUT response for case %s : %s",
                        caseId, cause.getMessage());
                result.handle(AsyncResult.succeededResult(CustomFieldValidationResult.isValid()));
                return;
            }

            // Response is a bad request -- hard error, do not retry
            if (e.getStatusCode() == 400) {
                LOG.warn("ValidateCase FAILED with error for case %s : %s", caseId, cause.getMessage());
                result.handle(AsyncResult.failedResult(cause));
                return;
            }

            // Retry
            if (retries <= this.maxRetryCount) {
                LOG.info("ValidateCase FAILED with error : %s  : Will retry case validation in %s seconds, for case %s",
                        cause.getMessage(),
                        this.calcBackoffSeconds(retries, e.getBackoffDelay()),
                        caseId);

                // The retry runs on the pool after the delay and calls validateCase with the count
                // raised by one, passing on the same handler.
                this.clientExecutor.schedule(() -> {
                    LOG.info("Retrying (%s) case validation for %s after error: %s", retries, caseId, e.getMessage());
                    validateCase(caseId, ui, retries +1, result);
                }, this.calcBackoffSeconds(retries, e.getBackoffDelay()), TimeUnit.SECONDS);

                return;
            }

            // Hard error -- do not retry
            LOG.warn("ValidateCase FAILED with error for case %s : %s : Max retries exceeded!",
                    caseId, cause.getMessage());
        } else {
            LOG.warn("ValidateCase FAILED with error for case %s : %s", caseId, cause.getMessage());
        }
        // Reached for exhausted retries and for exceptions of other types.
        result.handle(AsyncResult.failedResult(cause));
    }

    /**
     * Calls initialiseIfNecessary first because the HTTP client is handed clientExecutor, which
     * would otherwise still be null. Each call builds a new client and service from the current
     * init settings. Passing true makes the client stop its HttpClient when the service is closed.
     */
    public ElsKasewareValidatorService getService() throws IOException {
        this.initialiseIfNecessary();
        var initSettings = logic.getInitSettings();
        var client = new ElsKasewareValidatorHttpClient(HttpUtil.getHttpClient(),
                initSettings.getElsKasewareValidatorConfigurationBaseUrl(),
                this.clientExecutor,
                true);

        return new ElsKasewareValidatorServiceImpl(
                client,
                initSettings.getEvidenceComRequestDebugEnabled());
    }

    /**
     * Uses the server's delay when one was given; otherwise the delay is 5 plus 3 per retry,
     * capped at 120. For retries 0 this is 5 and for 4 it is 17. From 39 on (5 + 117 = 122) it
     * stays at 120.
     */
    long calcBackoffSeconds(int retries, Long backoffDelay) {
        if (backoffDelay != null) {
            return backoffDelay;
        }
        return Math.min(MAX_BACKOFF_SECS, MIN_BACKOFF_SECS + (retries * 3));
    }

}
