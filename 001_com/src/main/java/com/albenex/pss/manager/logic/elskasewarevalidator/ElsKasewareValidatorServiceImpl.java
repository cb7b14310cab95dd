/*
 * Sends one JSON POST per case number through the HTTP client and maps its outcome to a validation
 * result; the response body is only logged.
 */
package com.albenex.pss.manager.logic.elskasewarevalidator;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.elskasewarevalidator.dto.CaseFieldValidationRequest;
import com.albenex.pss.manager.logic.elskasewarevalidator.http.ElsKasewareValidatorHttpClient;
import com.albenex.pss.manager.logic.validators.CustomFieldValidationResult;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;
import com.google.gson.Gson;

import java.io.IOException;

import org.eclipse.jetty.http.HttpMethod;

/**
 * Posts the case number to the validation endpoint; any successful response counts as valid,
 * failures are passed on to the caller.
 */
public class ElsKasewareValidatorServiceImpl implements ElsKasewareValidatorService {
    private static final Log LOG = Log.makeLog();

    private final ElsKasewareValidatorHttpClient client;
    private final Gson gson;
    /**
     * When true, the request JSON and the raw response are logged at info level.
     */
    private final boolean DEBUG;

    public ElsKasewareValidatorServiceImpl(ElsKasewareValidatorHttpClient client, boolean debug) {
        this.client = client;
        this.gson = MetadataGsonBuilder.createSimpleGson();
        this.DEBUG = debug;
    }

    @Override
    public void validateCase(
            String caseNumber,
            UiBundle.Accessor ui,
            ResultHandler<CustomFieldValidationResult> result) {
        // The body is built from the request object's case number field, and the path is resolved
        // against the client's base URI.
        var request = new CaseFieldValidationRequest(caseNumber);

        if (DEBUG) {
            LOG.info("REQUEST(validateCase) : %s", gson.toJson(request));
        }

        client.clientRequest(HttpMethod.POST, "/api/case/validate", gson.toJson(request), (res) -> {
            // Failures keep their original cause, so the validator's status-based handling still
            // sees the HTTP exception.
            if (res.failed()) {
                result.handle(AsyncResult.failedResult(res.cause()));
                return;
            }

            // A 204 reaches here with a null result, which still counts as valid.
            if (DEBUG) {
                LOG.info("RESPONSE(validateCase): %s", res.result());
            }


            // If the caller's handler throws on the success, the same handler is called again with
            // that exception as a failure.
            try {
                result.handle(AsyncResult.succeededResult(
                                CustomFieldValidationResult.isValid()));
            } catch (Throwable e) {
                result.handle(AsyncResult.failedResult(e));
            }
        });
    }

    @Override
    public void close() throws IOException {
        // Stops the HTTP client only if that client was built to stop on shutdown.
        client.shutdown();
    }
}
