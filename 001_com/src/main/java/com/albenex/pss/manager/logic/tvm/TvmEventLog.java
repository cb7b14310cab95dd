/*
 * Keeps the 200 most recent events in memory, gives each one an increasing sequence number and
 * notifies listeners as each one is added. Clients poll with the last sequence number they saw to
 * receive only newer events. Every method is synchronized on the log, so adding and reading never
 * interleave. clearAll empties the list but leaves the counter, so numbers keep rising after a
 * clear.
 */
package com.albenex.pss.manager.logic.tvm;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicLong;

public class TvmEventLog
{
    private static final Log LOG = Log.makeLog();

    private static final int MAX_EVENTS = 200;

    private PssServerListenerSet listeners;

    /**
     * incrementAndGet makes the first event number 1.
     */
    private AtomicLong idGenerator = new AtomicLong();
    private LinkedList<TvmEvent> events = new LinkedList<>();

    public TvmEventLog(PssServerListenerSet listeners)
    {
        this.listeners = listeners;
    }

    public synchronized void clearAll()
    {
        events.clear();
    }

    public synchronized void addEvent(DeviceController device,
        TvmEventSeverity severity, String message)
    {
        TvmEvent event = new TvmEvent(idGenerator.incrementAndGet(), device, severity, message);
        LOG.info("Added TVM event %s", event);
        events.add(event);

        // Drops the oldest events once the list passes the cap.
        while(events.size() > MAX_EVENTS)
        {
            events.removeFirst();
        }

        // Listeners run while the log's lock is still held.
        listeners.fireTvmEventLogged(event);
    }

    /**
     * A null value returns a copy of every kept event. Otherwise only events numbered above
     * lastSeqNo are returned, oldest first.
     */
    public synchronized List<TvmEvent> getEvents(Long lastSeqNo)
    {
        if(lastSeqNo == null)
        {
            return new ArrayList<TvmEvent>(events);
        }
        else
        {
            // scan backward to find numbers greater than lastSeqNo
            ListIterator<TvmEvent> it = events.listIterator(events.size());
            int resultCount = 0;
            while(it.hasPrevious())
            {
                TvmEvent prev = it.previous();
                // On reaching an already-seen event, stepping forward again leaves the iterator
                // just after it. With events 5 to 9 and lastSeqNo 7, the scan counts 9 and 8,
                // meets 7 and steps back, giving [8, 9]. If lastSeqNo is older than everything
                // kept, the iterator ends at the start and all events are returned. If it is at or
                // past the newest event, the result is empty.
                if(prev.getSeqNo() <= lastSeqNo)
                {
                    it.next();
                    break;
                }
                ++resultCount;
            }

            ArrayList<TvmEvent> result = new ArrayList<TvmEvent>(resultCount);
            while(it.hasNext())
            {
                result.add(it.next());
            }
            return result;
        }
    }
}
