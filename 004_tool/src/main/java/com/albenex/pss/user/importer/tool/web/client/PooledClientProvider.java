/*
 * Lends WebApiClient instances from a pool that grows lazily up to maxSize. An idle client is
 * reused first; if none is idle, the factory makes a new one while fewer than maxSize exist, and
 * otherwise the caller blocks until another caller returns one. Each client goes back to the pool
 * in a finally block, so it is reused even after its action throws.
 */
package com.albenex.pss.user.importer.tool.web.client;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public class PooledClientProvider implements ClientProvider {

    private final BlockingQueue<WebApiClient> available = new LinkedBlockingQueue<>();
    private final AtomicInteger created = new AtomicInteger(0);
    private final int maxSize;
    private final Supplier<WebApiClient> factory;

    public PooledClientProvider(int maxSize, Supplier<WebApiClient> factory) {
        this.maxSize = maxSize;
        this.factory = factory;
    }

    @Override
    public <T> T withClientReturning(ThrowingFunction<WebApiClient, T> action) throws Exception {
        WebApiClient client = borrow();
        try {
            return action.apply(client);
        } finally {
            returnClient(client);
        }
    }

    @Override
    public void withClient(ThrowingConsumer<WebApiClient> action) throws Exception {
        WebApiClient client = borrow();
        try {
            action.accept(client);
        } finally {
            returnClient(client);
        }
    }

    private WebApiClient borrow() throws InterruptedException {
        WebApiClient client = available.poll();
        if (client != null) return client;

        // The count is checked again under the lock so that two threads cannot both create clients
        // past the limit. With maxSize 2 and two clients already lent, a third caller waits in
        // take.
        if (created.get() < maxSize) {
            synchronized (this) {
                if (created.get() < maxSize) {
                    WebApiClient c = factory.get();
                    created.incrementAndGet();
                    return c;
                }
            }
        }
        // At capacity: block until one becomes available
        return available.take();
    }

    private void returnClient(WebApiClient client) {
        available.offer(client);
    }
}
