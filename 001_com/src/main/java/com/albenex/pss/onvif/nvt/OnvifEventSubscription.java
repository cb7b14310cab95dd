/*
 * Tracks one event subscription: an expiry instant, a bounded queue of pending events, and the
 * endpoint reference placed in each notification. Producers call addEvent, which enqueues only
 * while the subscription is unexpired and wakes any waiting threads. Consumers take events with
 * drainEvents and turn each one into a notification with createNotificationMessageHolder.
 * Converting a recording start or stop event also starts an EventDuplicator that re-adds the same
 * event five times at one-second spacing. The queue and expiry are guarded by this object's
 * monitor, while the duplicator map is guarded by locking the map itself.
 */
package com.albenex.pss.onvif.nvt;

import com.albenex.pss.util.Log;
import com.google.common.collect.EvictingQueue;

import jakarta.xml.ws.wsaddressing.W3CEndpointReference;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;

import org.oasis_open.docs.wsn.b_2.NotificationMessageHolderType;
import org.oasis_open.docs.wsn.b_2.TopicExpressionType;
import org.onvif.ver10.schema.ItemList;
import org.onvif.ver10.schema.Message;
import org.onvif.ver10.schema.PropertyOperation;

public class OnvifEventSubscription {

    private static final Log LOG = Log.makeLog();

    private final OnvifEncoderProfile profile;
    private Instant expiryTime;
    public final UUID uuid;
    private W3CEndpointReference subscriptionReference;
    /**
     * Holds at most 100 events; adding a 101st evicts the oldest, so producers never block.
     */
    private EvictingQueue<OnvifEvent> events = EvictingQueue.create(100);
    /**
     * Set by the caller through setTimeoutCheckFuture and cancelled in stopServices.
     */
    private ScheduledFuture<?> timeoutCheckFuture = null;
    /**
     * Keyed by event identifier, with at most one duplicator held per identifier.
     */
    private Map<String, EventDuplicator> eventDuplicators = new HashMap<String, EventDuplicator>();

    /**
     * Each duplicator owns its own Timer thread. It is an inner class so that it can lock the
     * outer eventDuplicators map.
     */
    public class EventDuplicator {
        /**
         * Number of timer runs so far, touched only from this duplicator's timer thread.
         */
        int count;
        Timer timer;
        OnvifEvent ev;

        /**
         * Scheduling starts in the constructor, so creating a duplicator immediately queues
         * re-adds at 0.5, 1.5, 2.5, 3.5 and 4.5 seconds.
         */
        public EventDuplicator(OnvifEventSubscription sub, OnvifEvent ev) {
            this.ev = ev;

            TimerTask task = new TimerTask() {
                public void run() {
                    sub.addEvent(ev);
                    // After the fifth run the duplicator stops its timer and unregisters itself.
                    // The two-argument remove deletes the entry only if it still maps to this
                    // duplicator, so a newer one for the same identifier is kept.
                    if (++count >= 5) {
                        synchronized (eventDuplicators) {
                            timer.cancel();
                            sub.eventDuplicators.remove(ev.identifier, EventDuplicator.this);
                        }
                    }
                }
            };
            timer = new Timer();
            timer.scheduleAtFixedRate(task, 500, 1000); //is scheduled to run every second, but the first execution will be performed after 500 ms
        }

        /**
         * Stops future runs but leaves the map entry, which the caller overwrites.
         */
        public void cancel() {
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    /**
     * The uuid is random per subscription; the expiry is taken exactly as given.
     */
    public OnvifEventSubscription(OnvifEncoderProfile profile, Instant startTime, Instant expiryTime) {
        this.profile    = profile;
        this.expiryTime = expiryTime;
        this.uuid       = UUID.randomUUID();
    }

    public void setSubscriptionReference(W3CEndpointReference ref) {
        subscriptionReference = ref;
    }

    public W3CEndpointReference getSubscriptionReference() {
        return subscriptionReference;
    }

    public synchronized void start() {
        LOG.info("Subscription[%s].start", uuid);
    }

    public OnvifEncoderProfile getProfile() {
        return this.profile;
    }

    /**
     * A subscription counts as expired when its expiry is now or earlier.
     */
    public synchronized boolean isExpired() {
        return !(this.getExpiryTime().isAfter(Instant.now()));
    }

    public synchronized Instant getExpiryTime() {
        return expiryTime;
    }

    /**
     * The expiry only ever moves later: an earlier or equal instant leaves it unchanged and
     * returns false.
     */
    public synchronized boolean extendExpiryTime(Instant newExpiryTime) {
        if (newExpiryTime.isAfter(expiryTime)) {
            expiryTime = newExpiryTime;
            return true;
        }
        return false;
    }

    public synchronized void stopServices() {
        events.clear();
        // Putting the expiry 1 ms in the past makes isExpired true at once, so addEvent, including
        // duplicator re-adds, drops everything afterwards.
        expiryTime = Instant.now().minusMillis(1);
        if (timeoutCheckFuture != null) {
            timeoutCheckFuture.cancel(true);
        }
        timeoutCheckFuture = null;

        // Wakes one thread waiting on this subscription's monitor.
        notify();
    }

    /**
     * Events arriving after expiry are silently dropped. notifyAll wakes every thread waiting on
     * this monitor.
     */
    public synchronized void addEvent(OnvifEvent event) {
        if (!isExpired()) {
            events.add(event);
            LOG.info("Sub[%s].addEvent %s, new size=%s", uuid, event.eventCode, events.size());
            notifyAll();
        }
    }

    public synchronized int getEventCount() {
        return events.size();
    }

    /**
     * A max of zero or less drains everything, oldest first. With 7 queued, max 3 removes the 3
     * oldest, and max 10 removes all 7.
     */
    public synchronized List<OnvifEvent> drainEvents(int max) {
        int nRemoves  = (max <= 0 ? events.size() : Math.min(max, events.size()));
        List<OnvifEvent> drained = new ArrayList<>(nRemoves);
        for (int r=0; r<nRemoves; r++) {
            drained.add(events.remove());
        }
        return drained;
    }

    public NotificationMessageHolderType createNotificationMessageHolder(OnvifEvent ev) {
        TopicExpressionType topic = new TopicExpressionType();

        // Only recording start and stop events are repeated. A new duplicator replaces the old one
        // only when none exists or the existing one has a different event code, so a repeated code
        // for the same identifier leaves the running duplicator alone.
        if (ev.eventCode != OnvifEvent.OnvifEventCode.RECORDINGS_AVAILABLE) {
            // repeat the event a few more times, one duplicator per identifier
            synchronized (eventDuplicators) {
                EventDuplicator duplicator = eventDuplicators.get(ev.identifier);
                if ((duplicator == null) || (duplicator.ev.eventCode != ev.eventCode)) {
                    if (duplicator != null) {
                        duplicator.cancel();
                    }

                    eventDuplicators.put(ev.identifier, new EventDuplicator(this, ev));
                }
            }
        }

        switch (ev.eventCode) {

            // Start and stop share one topic and dialect and differ only in the State data.
            case RECORDING_START :
            case RECORDING_STOP :
                topic.setDialect("http://www.onvif.org/ver10/tev/topicExpression/ConcreteSet");
                topic.getContent().add( "tns1:VideoSource/MotionAlarm" );
                break;

            case RECORDINGS_AVAILABLE:
                topic.setDialect("http://docs.oasis-open.org/wsn/t-1/TopicExpression/Concrete");
                topic.getContent().add( "tns1:VideoSource/RecordingsAvailable" );
                break;
        }

        Message innerMsg = new Message();
        // Initial events are marked Initialized; all others are marked Changed.
        innerMsg.setPropertyOperation(ev.isInitialise ? PropertyOperation.INITIALIZED : PropertyOperation.CHANGED);
        // The timestamp is taken at conversion time, in whole seconds.
        innerMsg.setUtcTime(Onvif.toGregorianCalendar(Instant.now(), false));

        switch (ev.eventCode) {

            case RECORDING_START :
            case RECORDING_STOP :
                innerMsg.setSource(Onvif.makeItemList("Source", profile.getVideoSourceTokenForDid(ev.identifier)));
                // The State item holds "true" for start and "false" for stop.
                ItemList data = Onvif.makeItemList("State", (ev.eventCode == OnvifEvent.OnvifEventCode.RECORDING_START));
                innerMsg.setData(data);
                break;

            case RECORDINGS_AVAILABLE :
                innerMsg.setSource(Onvif.makeItemList("VideoSourceToken", profile.getVideoSourceTokenForDid(ev.identifier)));
                // Initial recordings-available events carry only a source. Other events add
                // StartTime and EndTime as Instant text, or "null" when a bound is absent.
                if (!ev.isInitialise) {
                    data = Onvif.makeItemList("StartTime", ev.startTime);
                    Onvif.addSimpleItem(data, "EndTime", ev.endTime);
                    innerMsg.setData(data);
                }
                break;
        }

        NotificationMessageHolderType.Message message = new NotificationMessageHolderType.Message();
        message.setAny(innerMsg);

        NotificationMessageHolderType holder = new NotificationMessageHolderType();
        // This reference is null unless setSubscriptionReference was called earlier.
        holder.setSubscriptionReference(subscriptionReference);
        holder.setMessage(message);
        holder.setTopic(topic);

        return holder;
    }


    /**
     * Fields are final except isInitialise, which recordingAvailableEvent sets after construction.
     */
    public static class OnvifEvent {
        public static enum OnvifEventCode {
            RECORDING_START,
            RECORDING_STOP,
            RECORDINGS_AVAILABLE
        }

        public final OnvifEventCode eventCode;
        public final Instant time;
        public final String identifier;
        public       boolean isInitialise = false;
        public final Instant startTime;
        public final Instant endTime;

        public OnvifEvent(OnvifEventCode eventCode, Instant time, String identifier) {
            this(eventCode, time, identifier, null, null);
        }

        public OnvifEvent(OnvifEventCode eventCode, Instant time, String identifier, Instant startTime, Instant endTime) {
            this.eventCode  = eventCode;
            this.time       = time;
            this.identifier = identifier;
            this.startTime  = startTime;
            this.endTime    = endTime;
        }

        public static OnvifEvent startStopRecordEvent(boolean recording, String identifier) {
            return new OnvifEvent(recording ? OnvifEventCode.RECORDING_START : OnvifEventCode.RECORDING_STOP, Instant.now(), identifier);
        }

        public static OnvifEvent recordingAvailableEvent(String identifier, Date startTimestamp, Date endTimestamp, boolean initial) {
            // A null Date becomes a null Instant.
            OnvifEvent event = new OnvifEvent(OnvifEventCode.RECORDINGS_AVAILABLE, Instant.now(), identifier, (startTimestamp != null ? startTimestamp.toInstant() : null), (endTimestamp != null ? endTimestamp.toInstant() : null));
            event.isInitialise = initial;
            return event;
        }

        /**
         * The default branch returns the enum name for any code without a label.
         */
        public String toMessage() {
            switch(eventCode) {
                case RECORDING_START:
                    return "Recording Started";
                case RECORDING_STOP:
                    return "Recording Stopped";
                case RECORDINGS_AVAILABLE:
                    return "Recordings Available";
                default:
                    return eventCode.name();
            }
        }
    }


    /**
     * Synchronized so that readers and stopServices see the same future.
     */
    public synchronized ScheduledFuture<?> getTimeoutCheckFuture() {
        return timeoutCheckFuture;
    }
    public synchronized void setTimeoutCheckFuture(ScheduledFuture<?> timeoutCheckFuture) {
        this.timeoutCheckFuture = timeoutCheckFuture;
    }
}
