/*
 * Streams an InputStream as Jetty request content, reading one chunk per demand, with the chunk
 * size and a delay set by the rate limiter for the given priority. Only one subscription is
 * allowed. Each demand() reads a chunk and asks the limiter how long to wait for the bytes read.
 * It then hands the chunk to the consumer at once or through the scheduler, and records progress
 * after delivery. End of stream sends an empty last chunk, and any error is logged and passed to
 * consumer.onFailure.
 */
package com.albenex.pss.util.http;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.Progress;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.util.BufferUtil;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.thread.Scheduler;

public class RateLimitedContent implements Request.Content {

    private static final Log LOG = Log.makeLog();
    /**
     * Lower bound passed to the limiter; the upper bound is 4*1024 = 4096 bytes.
     */
    private static final int MIN_READ_SIZE = 400;

    private final InputStream is;
    private final HttpConnectionRateLimiter rateLimiter;
    private final Scheduler scheduler;
    private final int priority;
    private final Progress readProgress;
    private SubscriptionImpl subscription;

    public RateLimitedContent(InputStream is, HttpConnectionRateLimiter rateLimiter, int priority, Progress readProgress, Scheduler scheduler) {
        this.is = is;
        this.rateLimiter = rateLimiter;
        this.scheduler = scheduler;
        this.priority = priority;
        this.readProgress = readProgress;
    }

    @Override
    public Subscription subscribe(Consumer consumer, boolean emitInitialContent) {
        // The InputStream can be read only once, so a second subscriber could not get the content.
        if (subscription != null)
            throw new IllegalStateException("Multiple subscriptions not supported on " + this);
        subscription = new SubscriptionImpl(consumer);
        return subscription;
    }

    private class SubscriptionImpl implements Subscription {
        private boolean firstDemand;
        private Consumer consumer;

        public SubscriptionImpl(Consumer consumer) {
            this.consumer = consumer;
        }

        @Override
        public void demand() {
            try {
                // With UnlimitedHttpConnectionRateLimiter this is always 4096.
                int readLength = rateLimiter.getNextChunkSize(priority, MIN_READ_SIZE, 4*1024);
                byte [] buffer = new byte[readLength];
                // The read may return fewer bytes than the buffer holds, so only bytesRead bytes
                // are wrapped, timed and counted.
                int bytesRead = is.read(buffer);
                if(bytesRead == -1) {
                    // -1 means end of stream: an empty buffer with last=true ends the content.
                    consumer.onContent(BufferUtil.EMPTY_BUFFER, true, Callback.NOOP);
                }
                else {

                    int timeToWaitForNextChunkMs = rateLimiter.getTimeToWait(priority, bytesRead + (firstDemand ? 250 : 0));
                    firstDemand = false;

                    // The buffer is new on each demand, so a delayed delivery cannot be
                    // overwritten by a later read.
                    Runnable provideContent = () -> {
                        consumer.onContent(ByteBuffer.wrap(buffer, 0, bytesRead), false, Callback.NOOP);

                        if (readProgress != null) {
                            readProgress.incrementDone(bytesRead);
                        }
                    };

                    // A delay of 0 or less delivers on the calling thread without scheduling.
                    if (timeToWaitForNextChunkMs > 0) {
                        scheduler.schedule(provideContent, timeToWaitForNextChunkMs, TimeUnit.MILLISECONDS);
                    }
                    else {
                        provideContent.run();
                    }
                }
            } catch(Throwable t) {
                LOG.error(t, "Error reading content");
                consumer.onFailure(t);
            }
        }
    }
}
