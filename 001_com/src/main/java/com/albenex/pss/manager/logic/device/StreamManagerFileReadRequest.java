package com.albenex.pss.manager.logic.device;

import com.albenex.pss.util.StringUtil;

import jakarta.servlet.ServletInputStream;

/**
 * A FileReadRequest whose data is uploaded by an agent to a URL identified by a random token
 * registered with the {@link ExternalAgentDownloadStreamManager}.
 */
public class StreamManagerFileReadRequest extends FileReadRequest {

    private ExternalAgentDownloadStreamManager streamManager;
    private FileReadRequestListener listener;
    private String token;

    StreamManagerFileReadRequest(ExternalAgentDownloadStreamManager streamManager, long offset, FileReadRequestListener listener) {
        super(null, null, offset, null);
        this.streamManager = streamManager;
        this.listener = listener;
        // The random token is the only link between the upload URL and this request, and it is
        // registered at once so the URL is usable straight away.
        this.token = StringUtil.generateSecureRandom(32);
        streamManager.register(token, this);
    }

    /**
     * Gets the URL of this request.
     */
    @Override
    public String getUrl() {
        return streamManager.getUrl(token);
    }

    @Override
    public void close(String fatalError) {
        // The token is unregistered before notifying the listener, so no upload can reach a
        // request already reported as closed.
        streamManager.unregister(token, this);
        listener.accept(this, fatalError, null, null);
    }

    /**
     * Passes the stream uploaded by the agent to the listener.
     * @param stream servlet input stream containing the file bytes.
     * @param finishedCallback callback to be run once the stream has been handled.
     */
    public boolean handleUpload(ServletInputStream stream, Runnable finishedCallback) {
        // The result of the listener is passed back unchanged; false signals that the upload was
        // not handled.
        return listener.accept(this, null, stream, finishedCallback);
    }

    public interface FileReadRequestListener {
        /**
         * Accepts the data uploaded for a request, or its closing.
         * @param request the request being handled (aborted if fatalError is not null).
         * @param fatalError if not null, the error the request was closed with.
         * @return true on success, false on failure.
         */
        boolean accept(FileReadRequest request, String fatalError, ServletInputStream stream, Runnable finishedCallback);
    }

}
