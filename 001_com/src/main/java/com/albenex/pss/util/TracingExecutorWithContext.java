/*
 * Tracing executor that can derive executors tagged with a context or with a reason.
 */
package com.albenex.pss.util;

import java.util.concurrent.Executor;

public interface TracingExecutorWithContext extends TracingExecutor
{
  TracingExecutor withContext( String context );

  Executor withReason( String reason );
}
