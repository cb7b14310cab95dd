package com.albenex.pss.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer that always keeps a task queued: a task that does nothing but
 * reschedule itself every NULL_TASK_DELAY_MS.
 */
public class SaferTimer extends Timer
{
    private static final long NULL_TASK_DELAY_MS = 15 * 1000;

    /**
     * Creates a new timer.
     *
     * @param name   the name of the associated thread
     * @param isDaemon true if the associated thread should run as a daemon
     */
    public SaferTimer(String name, boolean isDaemon)
    {
        super(name, isDaemon);
        // Queues the first task as soon as the timer is built, so its queue is never empty.
        scheduleNullFixedDelayTask();
    }

    /**
     * Schedules a task that, when it runs after NULL_TASK_DELAY_MS, schedules
     * the next one.
     */
    private void scheduleNullFixedDelayTask()
    {
        TimerTask reschedule = new TimerTask() {
            @Override
            public void run()
            {
                // Each run queues the next task, so one task stays pending at 15 s intervals until
                // the timer is cancelled.
                scheduleNullFixedDelayTask();
            }
        };
        schedule(reschedule, NULL_TASK_DELAY_MS);
    }

}
