/*
 * Contract for an executor whose tasks each carry a name and run at once, after a delay, or
 * repeatedly with a fixed delay.
 */
package com.albenex.pss.util;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public interface TracingExecutor
{
  void execute( String name, Runnable runnable );

  ScheduledFuture<?> schedule( String name, Runnable runnable, long delay, TimeUnit unit );

  ScheduledFuture<?> scheduleWithFixedDelay( String name, Runnable runnable, long initialDelay, long delay, TimeUnit unit );
}
