/*
 * Contract for recording named task durations in milliseconds and scheduling their logging on a
 * given scheduler.
 */
package com.albenex.pss.util;

import java.util.concurrent.ScheduledExecutorService;

public interface TracingExecutorStats
{
  void recordTask( String name, long durationMs );

  void scheduleLogging( ScheduledExecutorService scheduler, String id );
}
