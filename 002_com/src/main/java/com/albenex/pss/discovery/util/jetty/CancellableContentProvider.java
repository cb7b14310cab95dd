/*
 * Extends Jetty's request content provider with a cancel-callback hook, cancellation and a failure
 * flag.
 */
package com.albenex.pss.discovery.util.jetty;

import org.eclipse.jetty.client.api.ContentProvider;

public interface CancellableContentProvider extends ContentProvider {
    void onCancel(Runnable onCancel);

    void cancel();

    boolean isFailed();

}
