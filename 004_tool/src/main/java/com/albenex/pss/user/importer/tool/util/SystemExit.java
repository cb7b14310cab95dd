/*
 * Routes process exit through a replaceable handler that defaults to System.exit. setHandler swaps
 * it atomically and returns the previous handler, and passing null restores the default.
 */
package com.albenex.pss.user.importer.tool.util;

import java.util.concurrent.atomic.AtomicReference;

public class SystemExit {

    private static final AtomicReference<Handler> handler = new AtomicReference<>(System::exit);

    private SystemExit() {
    }

    public static void exit(int status) {
        handler.get().exit(status);
    }

    public static Handler setHandler(final Handler newHandler) {
        return handler.getAndSet(newHandler != null ? newHandler : System::exit);
    }

    @FunctionalInterface
    public interface Handler {
        void exit(int status);
    }

}
