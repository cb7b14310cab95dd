package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.model.UploadInitiation;

import java.util.function.Consumer;

/**
 * Starts the device-side fetch of a file's contents and, optionally, its signature.
 */
public interface DownloaderFileFetchInitiator {

    /**
     * Initiate a fetch of the file contents.
     *
     * @param uploadInit params to initiate the upload
     * @param onUploadInitiated fn to call once the initiation is acknowledged by the device
     */
    void initiateUploadAsync(UploadInitiation uploadInit, Consumer<String> onUploadInitiated);

    /**
     * Used by the caller to decide whether another upload can be requested.
     *
     * @return true if another upload can be requested on the same filename
     */
    boolean canResume();

    /**
     * Requests the signature for the file. By default signatures are unsupported and the consumer is told so immediately.
     *
     * @param signatureConsumer method to be notified the signature is available
     */
    default void retrieveSignature(Consumer<DownloadSignatureRetrievalResult> signatureConsumer) {
        // The consumer is called synchronously on the caller's thread, not asynchronously.
        signatureConsumer.accept(DownloadSignatureRetrievalResult.unsupported());
    }
}
