package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.manager.clientserver.ServiceEvent;

/**
 * The Class AppMonitorUpdateEvent.
 */
public class AppMonitorUpdateEvent implements ServiceEvent
{
    private static final long serialVersionUID = -2551759694302316459L;

    /**
     * The type of app status update event.
     */
    public static enum EventType
    {
        WARNING_ADDED, WARNING_DELETED, WARNING_UPDATED
    };

    public final EventType eventType;
    public final Warning warning;

    /**
     * Instantiates a new app monitor update event.
     *
     * @param type the update type
     * @param affectedWarning the affected warning
     */
    public AppMonitorUpdateEvent(EventType type, Warning affectedWarning)
    {
        eventType = type;
        warning = affectedWarning;
    }

    @Override
    public String getType()
    {
        // The type string includes the event kind, for example "AppMonitorEvent/WARNING_ADDED".
        return "AppMonitorEvent/" + eventType;
    }

    @Override
    public boolean canReplace(ServiceEvent existingEvent)
    {
        // Returning false means events are never merged or dropped in favour of a newer one, so
        // every add, update and delete is delivered.
        return false;
    }

    @Override
    public int minimumSpacingMillis()
    {
        return 0;
    }

    @Override
    public String toString()
    {
        // Uses the warning's title args rather than a formatted string. A null warning is printed
        // as "(null)".
        return getType() + " " + (warning==null?"(null)":warning.getTitle());
    }
}
