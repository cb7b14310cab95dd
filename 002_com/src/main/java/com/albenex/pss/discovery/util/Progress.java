/*
 * Tracks done and total counts in a tree of Progress objects. Increments to total or done are
 * passed up to every ancestor. incrementDone also notifies the monitor at each level it reaches.
 * Pausing is a counter that is checked with isPaused and is separate from the counts.
 */
package com.albenex.pss.discovery.util;

import java.util.concurrent.atomic.AtomicInteger;

public class Progress {

  public interface Monitor {
    void progress(Progress progress);
  }

  private long done;
  private long total;
  private AtomicInteger paused = new AtomicInteger();
  private Progress parent;
  private Monitor monitor;

  /**
   * The child's starting total is added to its parent's total right away, and from there up the
   * chain.
   */
  public Progress(long total, Progress parent, Monitor monitor) {
    this.total = total;
    this.parent = parent;
    this.monitor = monitor;
    if (parent != null) {
      parent.incrementTotal(total);
    }
  }

  public Progress() {}

  public Progress(Monitor monitor) {
    this(0, null, monitor);
  }

  public void incrementTotal(long size) {
    total += size;
    if (parent != null) {
      parent.incrementTotal(size);
    }
  }

  public void incrementDone(long size) {
    done += size;
    if (parent != null) {
      parent.incrementDone(size);
    }
    if (monitor != null) {
      monitor.progress(this);
    }
  }

  /**
   * A total of 0 gives 100. For example, done 50 of total 200 gives 25. The multiplication is done
   * in long, and the result is truncated.
   */
  public int getPercentDone() {
    return total == 0 ? 100 : (int) (done * 100 / total);
  }

  public Progress getParent() {
    return parent;
  }

  public long getDone() {
    return done;
  }

  public long getTotal() {
    return total;
  }

  public boolean isPaused() {
    return paused.get() > 0;
  }

  public void pause() {
    paused.incrementAndGet();
  }

  /**
   * Undoes one pause, and the counter never drops below zero.
   */
  public void restart() {
    if (paused.decrementAndGet() < 0) {
      paused.incrementAndGet();
    }
  }

  /**
   * Clears only this level; the done counts of ancestors are left as they are.
   */
  public void resetDone() {
    done = 0;
  }

}
