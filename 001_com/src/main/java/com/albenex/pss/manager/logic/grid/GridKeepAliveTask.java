/*
 * Sends keep-alives over a core socket at a fixed millisecond interval until the socket reports an
 * error.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.util.Log;

public class GridKeepAliveTask implements Runnable {
    private static final Log LOG = Log.makeLog();

    static final int ACTIVE_KEEP_ALIVE_INTERVAL_MS = 2000;

    protected final GridConnectToCoreSocket webSocket;
    protected int keepAliveInterval;

    public GridKeepAliveTask(GridConnectToCoreSocket gridCoreSocket, int keepAliveInterval) {
        assert (gridCoreSocket != null);
        this.webSocket = gridCoreSocket;
        this.keepAliveInterval = keepAliveInterval;
    }

    @Override
    public void run() {
        try {
            // The first keep-alive goes out immediately, before any sleep. An interrupt ends the
            // loop silently, while any other throwable is logged and ends the task.
            while (!webSocket.hasError()) {
                webSocket.sendKeepAlive();
                Thread.sleep(keepAliveInterval);
            }
        } catch (InterruptedException e) {
            // no issue here
        } catch (Throwable t) {
            LOG.error(t, "Error on worker keep alive thread");
        }
    }
}
