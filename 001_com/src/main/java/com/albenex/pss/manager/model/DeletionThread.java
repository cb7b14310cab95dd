/*
 * Daemon thread that periodically applies the deletion policy and, between purges, runs queued
 * background purge tasks one step at a time. Callers coordinate with it through the shared lock
 * object: requestEarlyPurge and purgeAndWait reset the next purge time, addBackgroundTask queues
 * work, and shutdown stops the thread. A purge runs once its scheduled time has passed and is then
 * rescheduled twenty minutes later. Otherwise each loop pass runs at most one queued task, or
 * waits up to a minute for a notify.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.util.LinkedList;

public class DeletionThread extends Thread {
  private static final Log LOG = Log.makeLog();
  private static final long WAKEUP_INTERVAL = 60000L;
  private static final long PURGE_INTERVAL = 1200000L;

  private Object lock = new Object();
  private Logic logic;
  private PssServerListenerSet listenerSet;
  private volatile boolean shutdown;
  private long timeOfNextPurge = 0;
  private boolean purgeRequested = false;
  private LinkedList<BackgroundPurgeTask> backgroundTasks = new LinkedList<BackgroundPurgeTask>();

  public DeletionThread(Logic logic, PssServerListenerSet listenerSet) {
    super("deletion");
    setDaemon(true);
    this.logic = logic;
    this.listenerSet = listenerSet;
  }

  public void requestEarlyPurge() {
    synchronized (lock) {
      timeOfNextPurge = 0;
      lock.notifyAll();
    }
  }

  /**
   * Blocks until run clears purgeRequested. That happens on the loop pass after a purge, so the
   * caller returns once a purge has finished.
   */
  public void purgeAndWait() throws InterruptedException {
    synchronized (lock) {
      this.purgeRequested=true;
      this.timeOfNextPurge = 0;
      lock.notifyAll();
      while (purgeRequested) {
        lock.wait();
      }
    }
  }

  @Override
  public void run() {
    long previousSystemTime=0;
    long now=0;
    while (!shutdown) {
      previousSystemTime=now;
      now=DateUtil.currentTimeMillis();
      // The check is previous minus current, so it fires only when the clock has gone backwards by
      // more than a minute. It never fires on the first pass, where previous is 0, or while a fake
      // time is set.
      if (previousSystemTime-now>WAKEUP_INTERVAL && DateUtil.FAKE_TIME_MS==0) {
        LOG.error("The time for "+Brand.getManagerName()+" has jumped significantly. This will now restart.");
        logic.restart();
      }
      if (shouldPurgeNow()) {
        try {
          LOG.info("Old video footage Purge starting");
          logic.applyDeletionPolicy(AuditSession.SYSTEM);
          LOG.info("Old video footage Purge complete");
        } catch (Throwable e) {
          LOG.error(e, "Error applying deletion policy");
          listenerSet.fireError(e);
        }
        // The next purge is timed from completion, even after a failure: a pass ending at t runs
        // again at t + 1,200,000 ms.
        timeOfNextPurge=DateUtil.currentTimeMillis()+PURGE_INTERVAL;
      } else {
        try {
          BackgroundPurgeTask backgroundTask;
          synchronized (lock) {
            if (purgeRequested) {
              purgeRequested = false;
              lock.notifyAll();
            }
            backgroundTask = backgroundTasks.poll();
            if (backgroundTask==null) {
              // The thread waits only when nothing is queued. Notifies from addBackgroundTask,
              // requestEarlyPurge or shutdown wake it early.
              lock.wait(WAKEUP_INTERVAL);
            }
          }
          if (backgroundTask!=null) {
            boolean complete = backgroundTask.purge(timeOfNextPurge);
            // An unfinished task goes back to the tail of the queue, so queued tasks take turns
            // one step each.
            if (!complete) {
              synchronized (lock) {
                backgroundTasks.add(backgroundTask);
              }
            }
          }
        } catch (InterruptedException ie) {
          // shutdown interrupts the thread on purpose, so an interrupt after it is not logged.
          if (!shutdown) {
            LOG.error(ie, "Interrupted during DeletionThread sleep");
          }
        }
      }
    }
  }

  private boolean shouldPurgeNow() {
    // Under JUnit, timed purges are off. A purge runs only when purgeAndWait asked for one, not
    // after requestEarlyPurge alone.
    if (OsUtil.RUNNING_IN_JUNIT) {
      return purgeRequested && timeOfNextPurge==0;
    }
    return DateUtil.currentTimeMillis()>=timeOfNextPurge;
  }

  /**
   * Sets the flag, interrupts, notifies, then joins. Calling it from the deletion thread itself
   * would make join wait forever.
   */
  public void shutdown() {
    shutdown = true;
    interrupt();
    synchronized (lock) {
      lock.notifyAll(); // include in synchronized block so we don't miss the notify
    }
    try {
      join();
    } catch (InterruptedException e) {
      LOG.error(e, "Interrupted joining deletion thread");
    }
  }

  public void addBackgroundTask(BackgroundPurgeTask task) {
    synchronized (lock) {
      backgroundTasks.add(task);
      lock.notifyAll();
    }
  }

  public interface BackgroundPurgeTask {
    boolean purge(long timeOfNextPurge) throws InterruptedException;
  }
}
