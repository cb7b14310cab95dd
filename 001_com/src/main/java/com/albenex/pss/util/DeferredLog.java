package com.albenex.pss.util;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

/*
  A log class that can be used for a class that does not have an initialised log at system start time
  e.g. Because it depends on a property that has not been read from yet

  Messages logged before initialisation are queued and written out when the log is flushed.
*/
public class DeferredLog {

    /**
     * The class name given at construction, used to create the real log on first use or on flush.
     */
    private final String classname;
    private volatile Log log;
    /**
     * Holds pending log calls in arrival order; guarded by this object's monitor, since LinkedList
     * is not thread-safe.
     */
    private final Queue<Runnable> logQueue = new LinkedList<>();
    /**
     * Read without locking in logOrQueue, so a call racing with initialiseAndFlush may still be
     * queued after the flush has drained the queue; such a call stays queued.
     */
    private boolean isInitialised = false;
    /**
     * Every instance registers itself here so initialiseAllAndFlush can reach logs created before
     * the log system was ready.
     */
    private static final CopyOnWriteArrayList<DeferredLog> deferredLogs =
            new CopyOnWriteArrayList<>();

    public DeferredLog(String classname) {
        this.classname = classname;
        deferredLogs.add(this);
    }

    // Names the log after the class that calls this method
    public static DeferredLog makeLog() {
        // The exception is only used to capture the stack: element 0 is this method and element 1
        // is its caller, whose class names the log.
        Exception ex = new Exception();
        StackTraceElement[] stack = ex.getStackTrace();
        String classname = stack[1].getClassName();
        return new DeferredLog(classname);
    }

    public void info(String format, Object... formatArgs) {
        logOrQueue(() -> getLog().info(format, formatArgs));
    }

    public void warn(String format, Object... formatArgs) {
        logOrQueue(() -> getLog().warn(format, formatArgs));
    }

    public void error(String format, Object... formatArgs) {
        logOrQueue(() -> getLog().error(format, formatArgs));
    }

    public void error(Throwable t, String format, Object... formatArgs) {
        logOrQueue(() -> getLog().error(t, format, formatArgs));
    }

    private void logOrQueue(Runnable logAction) {
        // After initialisation, messages are written straight away without taking the lock.
        if (isInitialised) {
            logAction.run();
        } else {
            synchronized (this) {
                logQueue.add(logAction);
            }
        }
    }

    private Log getLog() {
        // Double-checked creation; the volatile field makes the log published inside the lock
        // visible to threads that skip the lock.
        if (log == null) {
            synchronized (this) {
                if (log == null) {
                    log = makeLogForClassName(classname);
                }
            }
        }
        return log;
    }

    /**
     * Package-private so a subclass can supply a different Log for a class name.
     */
    Log makeLogForClassName(String classname) {
        return Log.makeLogForClassName(classname);
    }

    public void initialiseAndFlush() {
        synchronized (this) {
            if (!isInitialised) {
                // The log is created before isInitialised is set, so queued actions that call
                // getLog find it ready.
                log = makeLogForClassName(classname);
                isInitialised = true;
                Runnable logAction;
                // Queued messages are replayed in the order they were logged, while the lock is
                // held.
                while ((logAction = logQueue.poll()) != null) {
                    logAction.run();
                }
            }
        }
    }

    public static void initialiseAllAndFlush() {
        for (DeferredLog deferredLog : deferredLogs) {
            deferredLog.initialiseAndFlush();
        }
        // Clearing stops repeated flushes walking the same logs again; a log registered during the
        // loop may be cleared without being flushed.
        deferredLogs.clear();
    }
}
