/*
 * Routes an incoming download stream to the streaming context registered for its request id.
 * Subclasses decide how a context is found, and they report it asynchronously through a callback.
 * incomingStream hands the stream to that context, or signals failure when there is none.
 * createForwardingContext builds a context that forwards the stream to a URL over the shared HTTP
 * client.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.model.ForwardingDownloadPipeContext;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.download.StreamingDownloadPipeContext;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.http.HttpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

/**
 * Registry class for download requests.
 */
public abstract class DownloadRequestRegistry {
    private static final Log LOG = Log.makeLog();

    protected Logic logic;

    public DownloadRequestRegistry(Logic logic) {
        this.logic = logic;
    }

    /**
     * Implementations pass null to the callback when no context exists, which incomingStream
     * treats as failure.
     */
    public abstract void retrieveStreamingDownloadContext(String requestId, boolean isRedirect, Consumer<StreamingDownloadPipeContext> callback);

    public void incomingStream(String requestId, InputStream stream, boolean async, boolean isRedirect, IncomingStreamCallback callback) {
        retrieveStreamingDownloadContext(requestId, isRedirect, ctx -> {
            if (ctx != null) {
                ctx.acceptStream(requestId, stream, async, callback);
            } else {
                LOG.warn("failed to retrieve download context " + requestId);
                // The callback still gets a completion signal when there is no context; the stream
                // is not read here.
                callback.finishedWithStream(false);
            }
        });
    }

    public StreamingDownloadPipeContext createForwardingContext(String url) throws IOException {
        return new ForwardingDownloadPipeContext(HttpUtil.getHttpClient(), url);
    }

    public interface IncomingStreamCallback {
        void finishedWithStream(boolean success);
    }
}
