/*
 * An output-stream content provider that tracks closing, so cancel runs the registered callback
 * only while the provider is open. As an AutoCloseable it can be used in try-with-resources.
 */
package com.albenex.pss.discovery.util.jetty;

import org.eclipse.jetty.client.util.OutputStreamContentProvider;

public class CancellableOutputStreamContentProvider extends OutputStreamContentProvider implements CancellableContentProvider, AutoCloseable {
    Runnable onCancel;
    boolean closed = false;

    @Override
    public void onCancel(Runnable onCancel) {
        this.onCancel = onCancel;
    }

    @Override
    public void cancel() {
        // Cancel is skipped after close, or when no callback has been registered.
        if (!closed && onCancel != null)
            onCancel.run();
    }

    public void close() {
        super.close();
        closed = true;
    }

    @Override
    public boolean isFailed() {
        return false;
    }
}
