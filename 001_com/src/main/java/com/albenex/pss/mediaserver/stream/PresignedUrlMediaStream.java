/*
 * Serves a media stream over HTTP much as its parent does, but can be given the stream size and
 * the redirect-cache choice up front. A known size goes straight to the size receiver. A null size
 * defers to the parent's lookup.
 */
package com.albenex.pss.mediaserver.stream;

import com.albenex.pss.mediaserver.Metrics;

import java.util.concurrent.ScheduledExecutorService;

public class PresignedUrlMediaStream extends HttpMediaServerStream {
    private final Long size;
    private final boolean useRedirectCache;

    public PresignedUrlMediaStream(RequestFactory requestFactory,
            ScheduledExecutorService executor, String url, Long size, boolean useRedirectCache) {
        super(requestFactory, executor, url);
        this.size = size;
        this.useRedirectCache = useRedirectCache;
    }

    public PresignedUrlMediaStream(RequestFactory requestFactory, ScheduledExecutorService executor, String url) {
        // The short form leaves the size unknown and turns the multi-read redirect cache off.
        this(requestFactory, executor, url, null, false);
    }

    @Override
    protected String getRequestPath() {
        return name;
    }

    @Override
    public void streamSize(StreamSizeReceiver receiver, Metrics metrics) {
        // Returning here skips the parent's size request entirely.
        if (size != null) {
            // Size already known, use that
            receiver.getSize(size);
        } else {
            super.streamSize(receiver, metrics);
        }
    }

    @Override
    protected boolean useMultiReadRedirectCache() {
        return useRedirectCache;
    }
}
