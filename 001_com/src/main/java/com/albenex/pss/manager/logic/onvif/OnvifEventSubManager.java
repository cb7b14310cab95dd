/*
 * Keeps the live event subscriptions in a map keyed by UUID, and uses a one-thread scheduler to
 * remove each subscription once its expiry time has passed. start must run before anything is
 * registered, because registration needs the scheduler and the map that start creates. After stop
 * both are null, so registration returns false and lookups return null. Each registration or
 * renewal cancels the subscription's pending check and schedules a new one for a second after
 * expiry. When the check runs, it unsubscribes only if the subscription still reports itself
 * expired.
 */
package com.albenex.pss.manager.logic.onvif;

import com.albenex.pss.onvif.nvt.OnvifEncoderProfile;
import com.albenex.pss.onvif.nvt.OnvifEventSubscription;
import com.albenex.pss.util.Log;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class OnvifEventSubManager {

    private static final Log LOG = Log.makeLog();
    
    /**
     * Single monitor guarding both the scheduler and the map. Wherever a subscription's own
     * monitor is also held, this one is taken first, so the lock order stays the same.
     */
    private Object eventServiceLock = new Object();
    /**
     * Created by start and shut down by stop. While it is null, scheduling reports false and
     * nothing can be registered.
     */
    private ScheduledExecutorService eventSubTimeoutSchedule = null;
    private Map<UUID, OnvifEventSubscription> eventSubscriptions = null;  // Guarded by eventServiceLock

    public OnvifEventSubManager() {
    }

    /**
     * Creates a fresh empty map and scheduler, so no subscriptions carry over from a previous
     * start.
     */
    public void start() {
        synchronized (eventServiceLock) {
            eventSubscriptions = new HashMap<>();
            eventSubTimeoutSchedule = Executors.newScheduledThreadPool(1);
        }
    }

    public void stop() {
        synchronized (eventServiceLock) {
            if (eventSubTimeoutSchedule != null) {
                // shutdownNow discards waiting timeout checks and interrupts one that is running.
                // The subscriptions themselves are not stopped here.
                eventSubTimeoutSchedule.shutdownNow();
            }
            eventSubTimeoutSchedule = null;
            eventSubscriptions = null;
        }
    }
    
    /**
     * Register an event subscription
     * @param sub
     */
    public boolean registerEventSubscription(OnvifEventSubscription sub) {
        synchronized (eventServiceLock) {
            // Scheduling comes first, so a subscription is stored only when a timeout check exists
            // for it.
            if (scheduleEventSubTimeout(sub)) {
                // A subscription with a UUID already in the map replaces the earlier entry.
                eventSubscriptions.put(sub.uuid, sub);
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Schedule a future check of the subscription timeout
     * @param sub
     */
    public boolean scheduleEventSubTimeout(OnvifEventSubscription sub) {
        boolean scheduled = false;
        synchronized (eventServiceLock) {
            if (eventSubTimeoutSchedule != null) {
                synchronized (sub) {
                    ScheduledFuture<?> future = sub.getTimeoutCheckFuture();
                    if (future != null) {
                        // The earlier check is cancelled so it cannot fire against an expiry time
                        // that has since moved.
                        future.cancel(true);
                    }
                    // add 1 second past the expiry time before checking
                    long millis = Math.max(1, ChronoUnit.MILLIS.between(Instant.now(), sub.getExpiryTime()) + 
                            1000L);
                    sub.setTimeoutCheckFuture(eventSubTimeoutSchedule.schedule(() -> checkEventSubTimeout(sub),
                            millis, TimeUnit.MILLISECONDS));
                    scheduled = true;
                }
            }
        }
        return scheduled;
    }

    /**
     * Renew an existing subscription
     * @param sub
     * @param newExpiryTime
     * @return true if subscription renewed
     */
    public boolean renewEventSubscription(OnvifEventSubscription sub, Instant newExpiryTime) { 
        synchronized (eventServiceLock) {
            if (sub != null) {
                synchronized (sub) {
                    // hasEventSubscription takes eventServiceLock again, which Java monitors
                    // allow. An expired subscription is refused even if its timeout check has not
                    // run yet.
                    if (!hasEventSubscription(sub) || sub.isExpired()) {
                        return false; // not found or expired
                    }
                    // Rescheduling happens only when extendExpiryTime reports a change. Either
                    // way, a found and unexpired subscription counts as renewed.
                    if (sub.extendExpiryTime(newExpiryTime)) {
                        // May have changed the existing schedule so we need to cancel any existing and reschedule
                        scheduleEventSubTimeout(sub);
                    }
                    return true;
                }
            }
            return false;
        }
    }
    
    /**
     * Check a subscription timeout. If it has expired then cancel the subscription.
     * @param sub
     */
    private void checkEventSubTimeout(OnvifEventSubscription sub) {
        synchronized (eventServiceLock) {
            if (sub != null) {
                synchronized (sub) {
                    // Expiry is rechecked here because a renewal may have moved the expiry time
                    // after this check was scheduled.
                    if (sub.isExpired()) {
                        unsubscribe(sub);
                    }
                }
            }
        }
    }

    public OnvifEventSubscription getEventSubscription(UUID uuid) {
        synchronized (eventServiceLock) {
            return (eventSubscriptions == null) ? null : eventSubscriptions.get(uuid);
        }
    }

    public boolean hasEventSubscription(OnvifEventSubscription sub) {
        // Lookup is by UUID, so a different object with the same UUID counts as present.
        return sub != null && getEventSubscription(sub.uuid) != null;
    }

    /**
     * Submit an event for a specific subscription
     * @param event
     * @param profile
     * @param sub or null for all subs with the same profile
     */
    public void submitEvent(OnvifEventSubscription.OnvifEvent event, OnvifEncoderProfile profile, 
            OnvifEventSubscription sub) {
        if (event != null) {
            synchronized (eventServiceLock) {
                if (eventSubscriptions != null) {
                    if (sub != null) {
                        // The stored instance is looked up by UUID, so a subscription already
                        // removed from the map receives nothing.
                        OnvifEventSubscription match = getEventSubscription(sub.uuid);
                        if (match != null) {
                            match.addEvent(event);
                        }
                    }
                    else {
                        eventSubscriptions.values().forEach(s -> {
                            // Profiles are compared by reference, not with equals.
                            if (profile == s.getProfile()) {
                                s.addEvent(event);
                            }
                        });
                    }
                }
            }
        }
    }
    
    /**
     * Unsubscribe
     * @param sub
     */
    public boolean unsubscribe(OnvifEventSubscription sub) {
        if (sub != null) {
            synchronized (eventServiceLock) {
                if (eventSubscriptions == null) return false;
                OnvifEventSubscription removed = eventSubscriptions.remove(sub.uuid);
                // stopServices runs even when the UUID was not in the map, for example on a second
                // unsubscribe.
                sub.stopServices();
                if (removed != null) {
                    LOG.info("unsubscribe[%s], subscription list size=%s", sub.uuid, eventSubscriptions.size());
                }
                return removed != null;
            }
        }
        return false;
    }

    /**
     * Clear all event subscriptions.
     * Should be called on changes that render existing subscriptions invalid.
     */
    public void cancelEventSubscriptions() {
        synchronized(eventServiceLock) {
            if (eventSubscriptions != null) {
                // Removing through the iterator empties the map while looping over it. The map
                // itself stays non-null, so registration keeps working afterwards.
                Iterator<OnvifEventSubscription> it = eventSubscriptions.values().iterator();
                while (it.hasNext()) {
                    OnvifEventSubscription sub = it.next();
                    it.remove();
                    sub.stopServices();
                }
            }
        }
    }

}
