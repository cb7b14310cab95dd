package com.albenex.pss.manager.ui;

import java.awt.AWTEvent;
import java.awt.event.AWTEventListener;

/**
* A listener for keeping the session alive while the UI is in use.
* On AWT activity, a keep alive is sent at most once per {@link #TIMEOUT_DURATION}.
*/
class KeepAliveListener implements AWTEventListener {
    /**
    * Minimum time between keep alive messages.
    * Measured from the last keep alive sent (or construction), not from the last user action.
    */
    private static final long TIMEOUT_DURATION = 30000L;

    /**
    * The time the last keep alive was sent, or the time of construction.
    */
    private long lastTouchedTime = System.currentTimeMillis();

    /**
    * The UI manager.
    */
    private Ui ui;

    /**
    * Constructs the listener.
    * @param ui the UI manager.
    */
    public KeepAliveListener(Ui ui) {
        this.ui = ui;
    }

    /**
    * Process an AWT event.
    * @param event the dispatched event.
    * A keep alive is sent if at least the timeout duration has passed since the last one.
    */
    @Override
    public void eventDispatched(AWTEvent event) {
        long currecntTime = System.currentTimeMillis();

        // Throttled to at most one keep-alive per 30 seconds. Time is measured from the last
        // keep-alive sent, not from the last event, so it is sent on the first event after the
        // gap.
        if (currecntTime >= lastTouchedTime + TIMEOUT_DURATION) {
            ui.keepAliveSession();
            lastTouchedTime = currecntTime;
        }
    }
}
