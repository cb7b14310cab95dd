/*
 * Buffers events for one subscription and writes them to its HTTP response. addEvent keeps only
 * events that pass the filter and caps the queue. respond drains the queue through a
 * GenetecEventWriter and flushes. When a heartbeat is set, it schedules itself again every
 * heartbeat seconds. A write failure reports the subscription through the closed callback.
 */
package com.albenex.pss.manager.webserver.api.genetec;

import com.albenex.pss.manager.model.Logic;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class GenetecSubscription
{
    /**
     * An event that arrives while 1000 are already queued is discarded without notice.
     */
    private static final int MAX_EVENT_QUEUE = 1000;

    private Logic logic;

    private String id;

    private GenetecEventFilter filter;

    private Integer heartbeat;

    private HttpServletResponse response;

    private LinkedList<GenetecEvent> events = new LinkedList<>();

    private ScheduledFuture<?> futureResponse;

    private Consumer<GenetecSubscription> closed;

    public GenetecSubscription(Logic logic, String id, GenetecEventFilter filter, Integer heartbeat, HttpServletResponse response, Consumer<GenetecSubscription> closed)
    {
        this.logic = logic;
        this.id = id;
        this.filter = filter;
        this.heartbeat = heartbeat;
        this.response = response;
        this.closed = closed;
    }

    private boolean filter(GenetecEvent event)
    {
        // Only custom events can pass, and only when the filter enables them; every other category
        // is rejected.
        switch (event.getCategory())
        {
            case custom:
                return this.filter.custom;

            default:
                return false;
        }
    }

    public void addEvent(GenetecEvent event)
    {
        if (!filter(event))
            return;

        synchronized (this.events)
        {
            if (this.events.size() < MAX_EVENT_QUEUE)
                this.events.add(event);
        }
    }

    public void respond()
    {
        // Cancels a pending scheduled run without interrupting one in progress, so the timer and
        // an explicit call do not both stay queued.
        if (this.futureResponse != null)
            this.futureResponse.cancel(false);

        GenetecEventWriter out;
        try
        {
            out = new GenetecEventWriter(this.id, this.response);
            while (true)
            {
                // take one event at a time under the lock and write it outside
                GenetecEvent event;
                synchronized (this.events)
                {
                    event = this.events.poll();
                    if (event == null)
                        break;
                }

                out.write(event);
            }
            out.writeEventDelimiterAndFlush();

            // Rescheduling happens only after a successful flush, so at most one run is left
            // pending.
            if (this.heartbeat != null)
                this.futureResponse = this.logic.scheduleLongTask(this::respond, this.heartbeat, TimeUnit.SECONDS);
        }
        catch (IOException e)
        {
            // On IOException no new run is scheduled.
            this.closed.accept(this);
        }
    }

}
