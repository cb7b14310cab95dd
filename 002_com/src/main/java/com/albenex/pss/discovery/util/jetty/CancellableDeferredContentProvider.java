/*
 * A deferred content provider that records when it closes and whether it failed, so that a
 * registered cancel callback runs only while content is still open.
 */
package com.albenex.pss.discovery.util.jetty;

import org.eclipse.jetty.client.util.DeferredContentProvider;

public class CancellableDeferredContentProvider extends DeferredContentProvider implements CancellableContentProvider {

    Runnable onCancel;
    boolean closed = false;
    boolean failed = false;

    @Override
    public void onCancel(Runnable onCancel) {
        this.onCancel = onCancel;
    }

    @Override
    public void cancel() {
        // Once the provider is closed, cancel does nothing because the content is already
        // complete.
        if (!closed)
            onCancel.run();
    }

    public void close() {
        super.close();
        closed = true;
    }

    public void close(boolean failed) {
        // The failure flag is only ever set, never cleared, so a later close(false) keeps an
        // earlier failure.
        if (failed)
            this.failed = true;

        close();
    }

    @Override
    public boolean isFailed() {
        return failed;
    }
}
