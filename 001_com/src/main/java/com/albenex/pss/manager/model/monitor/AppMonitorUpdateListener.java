package com.albenex.pss.manager.model.monitor;

import java.util.EventListener;

/**
 * Used to receive notification of events related to the App Monitor.
 */
public interface AppMonitorUpdateListener extends EventListener
{
    /**
     * App monitor event.
     *
     * @param event the event
     */
    void appMonitorEvent(AppMonitorUpdateEvent event);
}
