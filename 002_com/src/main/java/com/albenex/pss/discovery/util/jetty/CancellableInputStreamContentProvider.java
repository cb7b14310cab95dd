/*
 * An input-stream content provider that holds one cancel callback. cancel runs that callback
 * directly, and isFailed always reports false.
 */
package com.albenex.pss.discovery.util.jetty;

import java.io.InputStream;

import org.eclipse.jetty.client.util.InputStreamContentProvider;

public class CancellableInputStreamContentProvider extends InputStreamContentProvider implements CancellableContentProvider {
    private Runnable onCancel;

    public CancellableInputStreamContentProvider(InputStream stream) {
        super(stream);
    }

    @Override
    public void onCancel(Runnable onCancel) {
        this.onCancel = onCancel;
    }

    @Override
    public void cancel() {
        // No closed check is made here, so every call runs the registered callback.
        onCancel.run();
    }

    @Override
    public boolean isFailed() {
        return false;
    }
}
