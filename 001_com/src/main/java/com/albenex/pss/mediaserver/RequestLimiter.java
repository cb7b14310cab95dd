package com.albenex.pss.mediaserver;

import com.albenex.pss.util.Log;

import java.lang.ref.Cleaner;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Caps concurrent thumbnail and other media requests separately using atomic counters.
 */
public class RequestLimiter {
    private static final Log LOG = Log.makeLog();

    private final AtomicInteger concurrentThumbRequestsCount;
    private final AtomicInteger concurrentMediaRequestsCount;
    private final int thumbRequestLimit;
    private final int mediaRequestLimit;

    public RequestLimiter(int thumbRequestLimit, int mediaRequestLimit) {
        this.thumbRequestLimit = thumbRequestLimit;
        this.mediaRequestLimit = mediaRequestLimit;
        this.concurrentThumbRequestsCount = new AtomicInteger(0);
        this.concurrentMediaRequestsCount = new AtomicInteger(0);
    }

    /**
     * Limits number of concurrent request should be executed. Concurrent thumbnail
     * requests are limited separate to all other request types. Caller MUST release
     * received lock by calling {@link RequestLimitToken#release()} when request is
     * complete.
     *
     * @param form the request form
     * @return a RequestLimitToken, or null if the limit is reached
     */
    public RequestLimitToken canProcessRequest(MediaResourceForm form) {
        return switch (form) {
        case THUMBNAIL -> canProcessRequest(concurrentThumbRequestsCount, thumbRequestLimit);
        default -> canProcessRequest(concurrentMediaRequestsCount, mediaRequestLimit);
        };
    }

    /**
     * Returns whether a request can be processed and returns a
     * {@link RequestLimitToken} if successful. The caller MUST release the
     * RequestLimitToken by calling {@link RequestLimitToken#release} when the
     * request is complete, otherwise the count will be leaked and eventually the
     * service will stop responding to requests.
     *
     * @param count the AtomicInteger holding the current count
     * @param limit the maximum number of concurrent requests
     * @return a RequestLimitToken, or null if the limit is reached
     */
    private RequestLimitToken canProcessRequest(AtomicInteger count, int limit) {
        // Increment first, then undo if over the limit; this keeps the check atomic without locks,
        // for example limit 4 with count 4 becomes 5 and goes back to 4.
        if (count.incrementAndGet() > limit) {
            count.decrementAndGet();
            return null;
        }
        try {
            return new RequestLimitToken(count);
        }
        catch(Throwable e) {
            // should never happen
            count.decrementAndGet();
            throw e;
        }
    }

    /**
     * Cleanup used by Garbage Collector
     */
    private static class RequestLimitTokenCleanup implements Runnable {
        /**
         * One shared cleaner thread decrements counts for tokens collected without release.
         */
        private static final Cleaner cleaner = Cleaner.create();
        private static final AtomicInteger totalLeaked = new AtomicInteger();

        private final AtomicInteger requestCount;
        private boolean explicitlyFreed;
        private final Cleaner.Cleanable cleanable;

        public RequestLimitTokenCleanup(RequestLimitToken token, AtomicInteger requestCount) {
            this.requestCount = requestCount;
            // Registering this runnable ties the decrement to the token, so it runs once on
            // explicit release or after collection, never twice.
            this.cleanable = cleaner.register(token, this);
        }

        @Override
        public void run() {
            // reduce the count upon releasing the token
            this.requestCount.decrementAndGet();
            // check for leaked tokens
            if (!explicitlyFreed) {
                LOG.error("Media request not finalized. Total leaked : %d", totalLeaked.incrementAndGet());
            }
        }

        public void release() {
            this.explicitlyFreed = true;
            cleanable.clean();
        }
    }

    public static class RequestLimitToken {
        private RequestLimitTokenCleanup cleanup;

        RequestLimitToken(AtomicInteger requestCount) {
            cleanup = new RequestLimitTokenCleanup(this, requestCount);
        }

        /**
         * Release the request lock. This must be called when the request is completed to
         * ensure the RequestLimiter is able to process additional requests
         */
        public void release() {
            cleanup.release();
        }
    }
}
