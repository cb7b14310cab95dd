/*
 * Helpers for naming, creating, joining and diagnosing threads. ThreadNamer implementations supply
 * names, and several users apply them: NamedThreadFactory, the ForkJoin worker factory, and the
 * renaming Runnable and Callable wrappers. The executor factory methods each pair a namer with a
 * factory to build a named pool. join waits for a thread and, on timeout, can interrupt it and log
 * through logJoinTimeout. That logging shares its deadlock and stack-trace output with the
 * thread-dump methods. That output goes through a ThreadInfoWriter, so the same dump code writes
 * either to the class log or to a file.
 */
package com.albenex.pss.util;

import com.google.common.primitives.Longs;

import java.io.File;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinPool.ForkJoinWorkerThreadFactory;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadUtil {
   
   private static final Log LOG = Log.makeLog();
   
   /**
    * Interrupt one or more system threads with a particular name.
    * 
    * @param name thread name to be interrupted
    */
   public static void interruptThreads( String name ) {
      // found records whether any live thread matched. A name can match several threads, and each
      // match is interrupted.
      boolean found = false;
      // getAllStackTraces is used only for its key set, the threads alive at this moment. Threads
      // started after this call are not seen.
      for( Thread t : Thread.getAllStackTraces().keySet() ) {
         LOG.trace( "InterruptThreads - found %s", t.getName() );
         // Matching is exact and case-sensitive. A null name matches nothing, since equals(null)
         // is false.
         if( t.getName().equals( name ) ) {
            found = true;
            LOG.info( "Interrupting thread '%s'", name );
            try {
               t.interrupt();
            } catch( Throwable tt ) {
               // A failure on one thread is logged, and the loop goes on to the remaining threads.
               LOG.error( tt, "Error interrupting thread: '%s'", t );
            }
         }
      }
      // No match is logged as an error rather than thrown, so the caller carries on.
      if( !found ) {
         LOG.error( "InterruptThreads - %s not found", name );
      }
   }
   
   /**
    * Supplies the name for a thread. It is called once for each thread a factory creates, or once
    * for each task a renaming wrapper runs.
    */
   public static interface ThreadNamer {
      String getThreadName();
   }
   
   /**
    * Returns the same name on every call, optionally prefixed with the ID of the calling thread.
    */
   public static class FixedThreadNamer implements ThreadNamer {
      private String  threadName;
      private boolean prefixThreadId;
      
      public FixedThreadNamer( String threadName, boolean prefixThreadId ) {
         this.threadName = threadName;
         this.prefixThreadId = prefixThreadId;
      }
      
      @Override
      public String getThreadName() {
         if( prefixThreadId ) {
            // The ID is that of the thread calling this method. In a renaming wrapper that is the
            // thread being renamed, but in a thread factory it is the creating thread, not the new
            // one.
            return Thread.currentThread().getId() + "-" + threadName;
         } else {
            return threadName;
         }
      }
   }
   
   public static class PoolThreadNamer implements ThreadNamer {
      private String        poolName;
      private boolean       prefixThreadId;
      /**
       * Counts the names handed out, so pool name "work" gives work-0, work-1 and so on.
       * AtomicInteger keeps the numbers unique when several threads create workers at once.
       */
      private AtomicInteger n = new AtomicInteger();
      
      public PoolThreadNamer( String poolName, boolean prefixThreadId ) {
         this.poolName = poolName;
         this.prefixThreadId = prefixThreadId;
      }
      
      @Override
      public String getThreadName() {
         if( prefixThreadId ) {
            return Thread.currentThread().getId() + "-" + poolName + "-" + n.getAndIncrement();
         } else {
            return poolName + "-" + n.getAndIncrement();
         }
      }
   }
   
   /**
    * A ThreadFactory which gives the thread a name.
    * 
    */
   public static class NamedThreadFactory implements ThreadFactory {
      private ThreadNamer namer;
      private boolean     daemon;
      private long        stackSize;
      
      public NamedThreadFactory( ThreadNamer namer, boolean daemon, long stackSize ) {
         this.namer = namer;
         this.daemon = daemon;
         this.stackSize = stackSize;
      }
      
      @Override
      public Thread newThread( Runnable r ) {
         // A null group lets Thread choose the group itself. stackSize is only a hint, and 0 means
         // the platform default.
         Thread thread = new Thread( null, r, namer.getThreadName(), stackSize );
         // Daemon status is set explicitly rather than inherited from the creating thread.
         thread.setDaemon( daemon );
         return thread;
      }
   }
   
   /**
    * Warning: settings on the returned executor may be changed.
    * 
    * @param removeOnCancel configuration for
    * {@link ScheduledThreadPoolExecutor#setRemoveOnCancelPolicy(boolean)}
    * @param continueAfterShutdown configuration for
    * {@link ScheduledThreadPoolExecutor#setContinueExistingPeriodicTasksAfterShutdownPolicy(boolean)} and
    * {@link ScheduledThreadPoolExecutor#setExecuteExistingDelayedTasksAfterShutdownPolicy(boolean)}
    */
   public static ScheduledExecutorService newSingleThreadScheduledExecutor(
            String threadName,
            long stackSize,
            boolean removeOnCancel,
            boolean continueAfterShutdown ) {
      
      // Each executor gets its own namer. Every thread the pool creates, including a replacement
      // for a dead worker, gets the same fixed name.
      FixedThreadNamer poolThreadNamer = new FixedThreadNamer( threadName, false );
      NamedThreadFactory poolThreadFactory = new NamedThreadFactory( poolThreadNamer, false, stackSize );
      // ScheduledThreadPoolExecutor runs only core threads, so one core thread makes this a
      // single-threaded scheduler; the maximum of 1 adds no threads.
      ScheduledThreadPoolExecutor e = new ScheduledThreadPoolExecutor( 1 );
      // The factory is set before any task is submitted, so the first worker already gets the
      // name.
      e.setThreadFactory( poolThreadFactory );
      e.setMaximumPoolSize( 1 );
      e.setRemoveOnCancelPolicy( removeOnCancel );
      // continueAfterShutdown drives both shutdown policies. Periodic and delayed tasks either
      // both outlive shutdown() or are both dropped.
      e.setContinueExistingPeriodicTasksAfterShutdownPolicy( continueAfterShutdown );
      e.setExecuteExistingDelayedTasksAfterShutdownPolicy( continueAfterShutdown );
      return e;
   }
   
   public static ExecutorService newSingleThreadExecutor( String threadName, long stackSize ) {
      FixedThreadNamer poolThreadNamer = new FixedThreadNamer( threadName, false );
      NamedThreadFactory poolThreadFactory = new NamedThreadFactory( poolThreadNamer, false, stackSize );
      // The threads are non-daemon, so an executor that is never shut down keeps the JVM alive.
      return Executors.newSingleThreadExecutor( poolThreadFactory );
   }
   
   public static ExecutorService newZeroOrOneThreadExecutor(
            String threadName,
            long stackSize,
            long keepAliveTime ) {
      FixedThreadNamer poolThreadNamer = new FixedThreadNamer( threadName, false );
      NamedThreadFactory poolThreadFactory = new NamedThreadFactory( poolThreadNamer, false, stackSize );
      // Core size 0 with an unbounded queue means at most one thread, which runs the queued tasks
      // in order. It exits after keepAliveTime milliseconds of idleness; for example, 60000 lets
      // it linger one minute after the last task.
      return new ThreadPoolExecutor( 0, 1, keepAliveTime, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), poolThreadFactory );
   }
   
   /**
    * Wrapper for a {@link Runnable} which assigns it a name. The name may be either fixed or
    * prefixed by the thread ID.
    * 
    * The original thread name is restored when the {@link #run()} method exits.
    * 
    */
   public static class NamedRunnable extends ThreadRenamingRunnable {
      /**
       * With prefixThreadId true, names look like "17-worker", where 17 is the ID of the thread
       * running the task.
       */
      public NamedRunnable( Runnable r, String threadName, boolean prefixThreadId ) {
         super( r, new FixedThreadNamer( threadName, prefixThreadId ) );
      }
   }
   
   /**
    * Wrapper for a {@link Runnable} which assigns it a dynamically generated name.
    * 
    * The original thread name is restored when the {@link #run()} method exits.
    * 
    */
   public static class ThreadRenamingRunnable implements Runnable {
      private Runnable   r;
      private ThreadNamer namer;
      
      public ThreadRenamingRunnable( Runnable runnable, ThreadNamer namer ) {
         r = runnable;
         this.namer = namer;
      }
      
      @Override
      public void run() {
         Thread currentThread = Thread.currentThread();
         // The old name is captured before renaming and restored in finally, so a pooled thread
         // gets its name back even when the task throws.
         String threadName = currentThread.getName();
         // With a PoolThreadNamer, each run takes the next number.
         currentThread.setName( namer.getThreadName() );
         try {
            r.run();
         } finally {
            currentThread.setName( threadName );
         }
      }
   }
   
   /**
    * Wrapper for a {@link Callable} which assigns it a dynamically generated name.
    * 
    * The original thread name is restored when the {@link #call()} method exits.
    * 
    */
   public static class ThreadRenamingCallable<T> implements Callable<T> {
      private Callable<T>    callable;
      private ThreadNamer namer;
      
      public ThreadRenamingCallable( Callable<T> callable, ThreadNamer namer ) {
         this.callable = callable;
         this.namer = namer;
      }
      
      @Override
      public T call() throws Exception {
         Thread currentThread = Thread.currentThread();
         // Uses the same rename-and-restore as ThreadRenamingRunnable. The callable's result or
         // exception passes through unchanged.
         String threadName = currentThread.getName();
         currentThread.setName( namer.getThreadName() );
         try {
            return callable.call();
         } finally {
            currentThread.setName( threadName );
         }
      }
   }
   
   public static void setThreadStackSize( Thread thread, long stackSize ) {
      Field stackSizeField;
      try {
         // Reflection writes Thread's private stackSize field. The factory below calls this on a
         // freshly built worker, before the pool starts it.
         stackSizeField = Thread.class.getDeclaredField( "stackSize" );
         stackSizeField.setAccessible( true );
         stackSizeField.setLong( thread, stackSize );
      } catch( NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e ) {
         // Only the four caught types are wrapped in an Error. Any other runtime exception from
         // reflection propagates as it is.
         throw new Error( e );
      }
   }
   
   public static class SpecifiedStackSizeForkJoinWorkerThreadFactory implements ForkJoinWorkerThreadFactory {
      private ThreadNamer namer;
      private long        stackSize;
      
      public SpecifiedStackSizeForkJoinWorkerThreadFactory( ThreadNamer namer, long stackSize ) {
         this.namer = namer;
         this.stackSize = stackSize;
      }
      
      @Override
      public ForkJoinWorkerThread newThread( ForkJoinPool pool ) {
         // The default factory builds the worker bound to the pool as usual. Only its name and
         // stack size are changed afterwards.
         ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread( pool );
         thread.setName( namer.getThreadName() );
         setThreadStackSize( thread, stackSize );
         return thread;
      }
   }
   
   /**
    * Sink for diagnostic lines at three levels. The file writer in logThreadStatusInfo ignores the
    * level.
    */
   public static interface ThreadInfoWriter {
      void info( String str );
      
      void error( String str );
      
      void warn( String str );
   }
   
   /**
    * 
    * @param parallelism when this is equal to or less than 1 the thread name will not have a number
    * @param stackSize in bytes
    */
   public static ExecutorService newWorkStealingPool( String threadName, int parallelism, long stackSize ) {
      // With parallelism 1 or less, every worker shares the fixed name. Above 1 the workers are
      // numbered; for example, "calc" with 4 gives calc-0, calc-1 and so on. ForkJoinPool rejects
      // parallelism of 0 or less with IllegalArgumentException.
      ThreadNamer namer = parallelism <= 1 ? new FixedThreadNamer( threadName, false ) : new PoolThreadNamer(
               threadName,
               false );
      ForkJoinWorkerThreadFactory threadFactory = new SpecifiedStackSizeForkJoinWorkerThreadFactory(
               namer,
               stackSize );
      // A null handler leaves uncaught worker exceptions to the default handling. asyncMode true
      // gives FIFO order for forked tasks that are never joined.
      return new ForkJoinPool( parallelism, threadFactory, null, true );
   }
   
   /**
    * Alternative for {@link Thread#join(long)} with timeout.
    * 
    * @param interruptOnTimeout if true then try to interrupt thread on timeout.
    * @param millisAfterInterrupt if interruptOnTimeout is true, then wait this many additional
    * milliseconds after interrupting the thread.
    * @param logAllThreadsOnTimeout if true then dump info and stack traces for all threads on
    * timeout. Only relevant when log is true.
    * @return true if the thread is no longer alive
    */
   public static boolean join(
            Thread thread,
            long millis,
            boolean interruptOnTimeout,
            long millisAfterInterrupt,
            boolean log,
            boolean logAllThreadsOnTimeout ) {
      
      try {
         // join(0) waits forever, so millis 0 blocks until the thread ends. isAlive is checked
         // because join returns without any signal on timeout.
         thread.join( millis );
         if( !thread.isAlive() ) {
            return true;
         }
         if( log ) {
            logJoinTimeout( thread, millis, logAllThreadsOnTimeout );
         }
         // interrupt only asks the thread to stop. With millisAfterInterrupt of 0 or less, no
         // second wait is made and the result is whether the thread has already died.
         if( interruptOnTimeout ) {
            if( log ) {
               LOG.error( "Interrupting thread: %s", thread.getName() );
            }
            thread.interrupt();
            if( millisAfterInterrupt > 0 ) {
               thread.join( millisAfterInterrupt );
               if( !thread.isAlive() ) {
                  return true;
               }
               if( log ) {
                  // The second timeout is logged with the original millis value and a fresh dump.
                  logJoinTimeout( thread, millis, logAllThreadsOnTimeout );
               }
            }
         }
      } catch( InterruptedException e ) {
         if( log ) {
            LOG.error( "Interrupted while joining thread: %s", thread );
         }
         // Restores the interrupt flag that join cleared when it threw, so callers higher up still
         // see the interruption.
         Thread.currentThread().interrupt();
      }
      // Reached after a timeout or an interrupt. A thread still running after both waits gives
      // false.
      return !thread.isAlive();
   }
   
   private static void logJoinTimeout( Thread thread, long millis, boolean fullThreadDump ) {
      LOG.error( "Timeout (%smS) joining thread %s: %s", millis, thread.getId(), thread.getName() );
      // One snapshot supplies the stacks for both the deadlock report and the dump below.
      Map<Thread, StackTraceElement[]> allThreads = Thread.getAllStackTraces();
      
      logDeadlockedThreads( LOG_THREAD_INFO_WRITER, allThreads );
      if( fullThreadDump ) {
         LOG.warn( "Full thread dump..." );
         for( Entry<Thread, StackTraceElement[]> e : allThreads.entrySet() ) {
            // In the full dump, the thread that failed to join is the one marked.
            logStackTrace( LOG_THREAD_INFO_WRITER, e.getKey(), e.getValue(), e.getKey() == thread );
         }
      } else {
         LOG.warn( "Unjoined thread dump..." );
         // If the thread ended before the snapshot, get returns null and only the header line is
         // written.
         logStackTrace( LOG_THREAD_INFO_WRITER, thread, allThreads.get( thread ), true );
      }
   }
   
   /**
    * Forwards each level to the matching LOG method.
    */
   private static final ThreadInfoWriter LOG_THREAD_INFO_WRITER = new ThreadInfoWriter() {
      @Override
      public void warn( String str ) {
         LOG.warn( str );
      }
      
      @Override
      public void info( String str ) {
         LOG.info( str );
      }
      
      @Override
      public void error( String str ) {
         LOG.error( str );
      }
   };
   
   /**
    * Writes a header line and then one indented line per frame, all at warn level. mark appends an
    * arrow so the thread stands out.
    */
   public static void logStackTrace( ThreadInfoWriter writer, Thread thread, StackTraceElement[] stack, boolean mark ) {
      writer.warn(
               String.format(
                        "Stack trace for %s thread %s [%s]:%s",
                        thread.isDaemon() ? "daemon" : "non-daemon",
                        thread.getId(),
                        thread.getName(),
                        mark ? " <------- *****" : "" ) );
      // A null stack, as for a thread missing from the snapshot, gives the header alone.
      if( stack != null ) {
         for( StackTraceElement ste : stack ) {
            writer.warn( "    " + ste );
         }
      }
   }
   
   public static void logDeadlockedThreads( ThreadInfoWriter writer, Map<Thread, StackTraceElement[]> allThreads ) {
      ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();
      // findDeadlockedThreads returns null when no threads are deadlocked.
      long[] threadIds = threadMxBean.findDeadlockedThreads();
      if( threadIds != null && threadIds.length != 0 ) {
         // Copied into an ArrayList because matched IDs are removed below, and Longs.asList is a
         // fixed-size view.
         List<Long> threadIdList = new ArrayList<>( Longs.asList( threadIds ) );
         writer.error( String.format( "Deadlocked threads detected: %s", StringUtil.cList( threadIdList ) ) );
         for( Entry<Thread, StackTraceElement[]> e : allThreads.entrySet() ) {
            // The long ID boxes to Long, so this calls remove(Object) and removes by value, not by
            // index.
            if( threadIdList.remove( e.getKey().getId() ) ) {
               logStackTrace( writer, e.getKey(), e.getValue(), false );
            }
         }
         // IDs left over have no entry in the given map, which was taken separately from the
         // MXBean query.
         if( !threadIdList.isEmpty() ) {
            writer.warn( String.format( "Deadlocked threads not found: %s", StringUtil.cList( threadIdList ) ) );
         }
      } else {
         writer.info( "No deadlocked detected" );
      }
   }
   
   /**
    * Writes a thread dump to the log. When running inside a unit test, also writes a thread dump
    * to a file in the result directory.
    */
   public static void logThreadStatusInfo( boolean highlightNonDaemonThreads ) {
      // The log copy is always written. The file copy is made only under JUnit, into
      // result/threaddump-yyyy-MM-dd-HHmmss.txt relative to the working directory.
      writeThreadStatusInfo( LOG_THREAD_INFO_WRITER, highlightNonDaemonThreads );
      if( RunEnvironment.RUNNING_IN_JUNIT ) {
         try {
            File dir = new File( "result" );
            File outfile = new File( dir, "threaddump-" + new SimpleDateFormat( "yyyy-MM-dd-HHmmss" ).format( new Date() )
                     + ".txt" );
            LOG.info( "Writing thread dump to %s", outfile );
            // The result of mkdirs is ignored. If the directory is missing, PrintWriter throws
            // FileNotFoundException and the catch below logs it.
            dir.mkdirs();
            // try-with-resources closes the file even when writing throws.
            try( PrintWriter fw = new PrintWriter( outfile ) ) {
               writeThreadStatusInfo( new ThreadInfoWriter() {
                  @Override
                  public void warn( String str ) {
                     fw.println( str );
                  }
                  
                  @Override
                  public void info( String str ) {
                     fw.println( str );
                  }
                  
                  @Override
                  public void error( String str ) {
                     fw.println( str );
                  }
               }, highlightNonDaemonThreads );
            }
         } catch( Throwable t ) {
            // Any failure while building the file is logged, so this call does not throw.
            LOG.error( t, "Error writing thread dump" );
         }
      }
   }
   
   public static void writeThreadStatusInfo( ThreadInfoWriter writer, boolean highlightNonDaemonThreads ) {
      Map<Thread, StackTraceElement[]> allThreads = Thread.getAllStackTraces();
      logDeadlockedThreads( writer, allThreads );
      for( Thread thread : allThreads.keySet() ) {
         // The calling thread is left out of the name list, but the stack traces below include
         // every thread, this one too.
         if( thread != null && thread != Thread.currentThread() ) {
            // With highlighting on, non-daemon threads are flagged, since they are the ones that
            // keep the JVM from exiting.
            writer.warn( String.format(
                     "Thread [%s]%s",
                     thread.getName(),
                     highlightNonDaemonThreads ? (thread.isDaemon() ? ", daemon"
                              : ", NOT daemon <------- *****") : "" ) );
         }
      }
      for( Entry<Thread, StackTraceElement[]> e : allThreads.entrySet() ) {
         logStackTrace( writer, e.getKey(), e.getValue(), false );
      }
   }
   
}
