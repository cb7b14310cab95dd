/*
 * Detects a hung process by watching the bytes written through the output filters it hands out,
 * and forcibly destroys the process after timeoutSecs consecutive one-second polls see no writes.
 * setup must be called before the first createFilter, because that call starts the monitor thread,
 * which reads name and process. All filters share one activity flag, so a write on any stream
 * resets the count.
 */
package com.albenex.pss.util.process;

import com.albenex.pss.util.Log;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@link ProcessUtils.ExtendedFilterFactory} to kill a process if it has no
 * stdout/stderr activity for the required number of seconds
 */
public class KillIfHungFilterFactory implements ProcessUtils.FilterFactory, ProcessUtils.ExtendedFilterFactory {
  private static final Log LOG = Log.makeLog();

  private final int timeoutSecs;
  private final AtomicInteger openStreamCount = new AtomicInteger();
  private final AtomicBoolean activity = new AtomicBoolean();
  private String name;
  private Process process;
  /**
   * Read and written only by the monitor thread, so it needs no atomic wrapper.
   */
  private int inactivitySecs;

  /**
   * Create hang detector
   *
   * @param timeoutSecs           number of seconds of inactivity before
   *                              process is deemed stuck
   */
  public KillIfHungFilterFactory(int timeoutSecs) {
    this.timeoutSecs = timeoutSecs;
  }


  private void startMonitorThread() {
    Thread t = new Thread(() -> {
      try {
        // The loop ends, and the thread exits, once the process has exited.
        while (process.isAlive()) {
          Thread.sleep(1000);

          // Consumes the flag each second. With timeoutSecs 3 and no writes, the count goes 1, 2,
          // 3, and the process is killed after about three seconds.
          if (activity.compareAndSet(true, false)) {
            inactivitySecs = 0;
          } else {
            inactivitySecs ++;
            if (inactivitySecs >= timeoutSecs) {
              timedOut();
              return;
            }
          }
        }
      } catch (Throwable x) {
        LOG.error(x, "Hang detect thread exited");
        // Restores the interrupt status that was cleared when the exception was thrown.
        if (x instanceof InterruptedException) {
          Thread.currentThread().interrupt();
        }
      }
    }, name + "-hang");
    t.setDaemon(true);
    t.start();
  }

  private void timedOut() {
    LOG.error("Process %s is hung - no output for %ss - killing", name, timeoutSecs);
    process.destroyForcibly();
  }

  @Override
  public void setup(String name, Process process) {
    this.name = name;
    this.process = process;
  }

  @Override
  public FilterOutputStream createFilter(OutputStream os) {
    // getAndIncrement returns 0 only on the first call, so one monitor thread watches every
    // stream.
    if (openStreamCount.getAndIncrement() == 0) {
      startMonitorThread();
    }

    FilterOutputStream fos = new FilterOutputStream(os) {
      @Override
      public void write(int b) throws IOException {
        // Activity is marked before the write, so a write that throws still counts as output.
        activity.set(true);
        super.write(b);
      }

      @Override
      public void write(byte[] b) throws IOException {
        activity.set(true);
        super.write(b);
      }

      @Override
      public void write(byte[] b, int off, int len) throws IOException {
        activity.set(true);
        super.write(b, off, len);
      }
    };

    return fos;
  }
}
