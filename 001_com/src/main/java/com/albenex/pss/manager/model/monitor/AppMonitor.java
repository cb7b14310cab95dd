package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.manager.model.PssServerListenerSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Holds a set of currently active App warnings and notifies listeners whenever a warning is raised, cleared or updated.
 */
public class AppMonitor
{
    private CopyOnWriteArrayList<AppMonitorUpdateListener> listeners = new CopyOnWriteArrayList<>();
    private Map<Warning, Warning> warnings = new LinkedHashMap<>();
    private boolean shuttingDown = false;
    private Executor callbackExecutor;
    private final PssServerListenerSet logicListeners;

    /**
     * Instantiates a new app monitor.
     *
     * @param callbackExecutor Executor to use for sending warning events back to listeners.
     * @param logicListeners the logic listeners
     */
    public AppMonitor(Executor callbackExecutor, PssServerListenerSet logicListeners)
    {
        this.callbackExecutor = callbackExecutor;
        this.logicListeners = logicListeners;
    }

    /**
     * Add or adjust a warning.  If it already exists, just adjust its last reported date and
     * fire an update event.
     *
     * @param warning the warning
     */
    public synchronized void addWarning(Warning warning)
    {
        if (shuttingDown)
            return;
        // Keys are compared with the warnings' own equals. Many subclasses treat every instance of
        // their class as equal, so at most one warning of that kind is held. The new instance
        // replaces the old one as both key and value, and LinkedHashMap keeps the original
        // insertion position.
        Warning existingWarning = warnings.put(warning, warning);
        if (existingWarning != null)
        {
            // This updates the warning that was just removed from the map, not the one now stored.
            // The stored warning keeps the last reported date it was given when it was
            // constructed.
            existingWarning.setLastReportedDate(new Date());
            // Copies the old id onto the replacement, so clients that refer to the warning by id
            // keep finding it.
            warning.setId(existingWarning.getId());
            fireAppMonitorWarningUpdated(warning);
        }
        else
        {
            // Redundant with the constructor for a fresh warning. It matters when a warning object
            // is re-added after its last reported date has changed.
            warning.setLastReportedDate(warning.getRaiseDate());
            fireAppMonitorWarningAdded(warning);
        }
    }

    /**
     * Clear a warning.  Removes a warning from the set and fires an event.
     *
     * @param warning the warning
     * @return the removed warning, or null if it was not present.
     */
    public synchronized Warning clearWarning(Warning warning)
    {
        // Removes by equality, so any instance equal to the held warning will clear it. The event
        // carries the stored instance, not the argument.
        Warning removedWarning = warnings.remove(warning);
        if (removedWarning != null)
            fireAppMonitorWarningDeleted(removedWarning);
        return removedWarning;
    }

    /**
     * Checks for warning.
     *
     * @param template the warning template
     * @return true, if warning
     */
    public synchronized boolean hasWarning(Warning template)
    {
        return warnings.containsKey(template);
    }

    /**
     * Gets the warning with the identifier.
     *
     * @param id the id
     * @return the warning
     */
    public synchronized Warning getWarning(long id)
    {
        // Linear search. Ids are not keys in the map.
        return warnings.values().stream()
                .filter(e -> e.getId() == id)
                .findFirst()
                .orElse(null);
    }

    /**
     * Gets the warnings.
     *
     * @return the warnings
     */
    public synchronized Collection<Warning> getWarnings()
    {
        // Returns a copy so callers can iterate outside the lock.
        return new ArrayList<>(warnings.values());
    }

    /**
     * Gets the warning count.
     *
     * @return the warning count
     */
    public synchronized int getWarningCount()
    {
        return warnings.size();
    }

    /**
     * Checks for unread warnings.
     *
     * @return true, if there is at least one unread warning.
     */
    public synchronized boolean hasUnreadWarnings()
    {
        for (Warning warning : getWarnings())
            if (!warning.isRead())
                return true;
        return false;
    }

    /**
     * Warning read.
     *
     * @param warning the warning
     */
    public synchronized void warningRead(Warning warning)
    {
        // Only a change from unread to read fires an event. Repeated reads are silent.
        if (!warning.isRead())
        {
            warning.setRead(true);
            fireAppMonitorWarningUpdated(warning);
        }
    }

    /**
     * Adds the update listener.
     *
     * @param listener the listener
     */
    public void addUpdateListener(AppMonitorUpdateListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Removes the update listener.
     *
     * @param listener the listener
     */
    public void removeUpdateListener(AppMonitorUpdateListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Fire warning added.
     *
     * @param warning the warning
     */
    private void fireAppMonitorWarningAdded(final Warning warning)
    {
        // Events are delivered on the executor, outside this object's lock. They may therefore run
        // after later changes to the map, and the warning they carry may already have been
        // mutated.
        callbackExecutor.execute(new Runnable()
        {

            @Override
            public void run()
            {
                AppMonitorUpdateEvent event = new AppMonitorUpdateEvent(
                        AppMonitorUpdateEvent.EventType.WARNING_ADDED, warning);

                for (AppMonitorUpdateListener listener : listeners)
                    listener.appMonitorEvent(event);

                // Fired after every add, update or delete so that the notification count is
                // recalculated.
                logicListeners.fireAppWarningNotificationCount();
            }
        });
    }

    /**
     * Fire warning updated.
     *
     * @param warning the warning
     */
    private void fireAppMonitorWarningUpdated(final Warning warning)
    {
        callbackExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                AppMonitorUpdateEvent event = new AppMonitorUpdateEvent(AppMonitorUpdateEvent.EventType.WARNING_UPDATED, warning);

                for (AppMonitorUpdateListener listener : listeners)
                    listener.appMonitorEvent(event);

                logicListeners.fireAppWarningNotificationCount();
            }
        });
    }

    /**
     * Fire warning deleted.
     *
     * @param warning the warning
     */
    private void fireAppMonitorWarningDeleted(final Warning warning)
    {
        callbackExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                AppMonitorUpdateEvent event = new AppMonitorUpdateEvent(AppMonitorUpdateEvent.EventType.WARNING_DELETED, warning);

                for (AppMonitorUpdateListener listener : listeners)
                    listener.appMonitorEvent(event);

                logicListeners.fireAppWarningNotificationCount();
            }
        });
    }

    /**
     * Shutdown.
     */
    public synchronized void shutdown()
    {
        // Later adds are ignored, but clearWarning is not guarded. Events already queued on the
        // executor still run, although they find the listener list empty.
        shuttingDown = true;
        listeners.clear();
        warnings.clear();
    }
}
