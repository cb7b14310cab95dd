package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileSignatureJws;

import java.util.Objects;

/**
 * Retrieval result of the file signature from the PSS device.
 */
public class DownloadSignatureRetrievalResult {
    /**
     * Public fields may be set directly; read through getResult(), which fills in a missing
     * result.
     */
    public DownloadFileSignatureResult result;
    public ExternalAgentFileSignatureJws jws;

    public enum DownloadFileSignatureResult {
        /**
         * jws set means SUCCESS; null jws means NO_SIGNATURE.
         */
        SUCCESS,             // signature has been retrieved, set together with `jws`
        ERROR,               // internal or external agent error
        TRY_AGAIN,           // transient error
        NO_SIGNATURE,        // no signature is available, `jws` is null
        UNSUPPORTED          // device does not support requested file type
    }

    public DownloadFileSignatureResult getResult() {
        // An unset result is derived from jws: null gives NO_SIGNATURE, otherwise SUCCESS.
        return Objects.requireNonNullElseGet(result, () -> jws == null
                ? DownloadFileSignatureResult.NO_SIGNATURE
                : DownloadFileSignatureResult.SUCCESS
        );
    }

    /**
     * Stores jws as given; a null jws still reports SUCCESS here because result is set explicitly.
     */
    public static DownloadSignatureRetrievalResult success(ExternalAgentFileSignatureJws jws) {
        DownloadSignatureRetrievalResult result = new DownloadSignatureRetrievalResult();
        result.result = DownloadFileSignatureResult.SUCCESS;
        result.jws = jws;

        return result;
    }

    public static DownloadSignatureRetrievalResult unsupported() {
        DownloadSignatureRetrievalResult result = new DownloadSignatureRetrievalResult();
        result.result = DownloadFileSignatureResult.UNSUPPORTED;

        return result;
    }

    public static DownloadSignatureRetrievalResult error() {
        DownloadSignatureRetrievalResult result = new DownloadSignatureRetrievalResult();
        result.result = DownloadFileSignatureResult.ERROR;

        return result;
    }

    public static DownloadSignatureRetrievalResult noSignature() {
        DownloadSignatureRetrievalResult result = new DownloadSignatureRetrievalResult();
        result.result = DownloadFileSignatureResult.NO_SIGNATURE;

        return result;
    }
}
