/*
 * Logs uncaught exceptions instead of letting them go unreported. It is installed as the JVM-wide
 * default handler, so it covers any thread without its own handler, not only the event thread.
 * install() throws an Error unless it is called on the Swing event thread.
 */
package com.albenex.pss.manager.ui;

import com.albenex.pss.util.Log;

import javax.swing.SwingUtilities;

public class EventDispatchThreadExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final Log LOG = Log.makeLog();

    public static void install() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new Error("EventDispatchThreadExceptionHandler should be installed on Swing EDT");
        }
        Thread.setDefaultUncaughtExceptionHandler(new EventDispatchThreadExceptionHandler());
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        LOG.error(e, "Unhandled exception in AWT event dispatch thread");
    }
}
