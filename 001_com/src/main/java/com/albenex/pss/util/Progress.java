package com.albenex.pss.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * For monitoring progress of an operation.
 */
public class Progress {
    /**
     * done and total are plain longs; only the pause count is atomic.
     */
    private long done;
    private long total;
    private AtomicInteger paused = new AtomicInteger(0);
    
    public interface Monitor {
        void progress(Progress progress);
    }
    private Progress parent;
    private Monitor monitor;

    /**
     * Construct a new progress object.
     * @param total 
     * @param parent if have parent increments size
     * @param monitor may be null
     */
    public Progress(long total, Progress parent, Monitor monitor) {
        this.total = total;
        this.parent = parent;
        this.monitor = monitor;
        // The parent's total grows by this total straight away, so create children before
        // reporting done on them.
        if (parent != null) {
            parent.incrementTotal(total);
        }
    }
    
    /**
     * Construct a new top level progress object.
     */
    public Progress() {        
    }
    
    /**
     * Construct a new top level progress object.
     * @param monitor
     */
    public Progress(Monitor monitor) {
        this(0, null, monitor);
    }
    
    /**
     * Increment the total amount to be done.
     * @param size
     */
    public void incrementTotal(long size) {
        // Walks up the whole parent chain, so every ancestor's total includes this size.
        total += size;
        if (parent != null) {
            // Increment total above on the parent also.
            parent.incrementTotal(size);
        }
    }
    
    /**
     * Increment the amount done by this object.
     * @param size
     */
    public void incrementDone(long size) {
        done += size;
        // Updated before this object's own monitor is called, so ancestor monitors fire first.
        if (parent != null) {
            // Increment done on the parent also.
            parent.incrementDone(size);
        }
        if (monitor != null) {
            monitor.progress(this);
        }
    }
    
    /**
     * Get the done amount as a percent of the total.
     * @return int
     */
    public int getPercentDone() {
        // Integer division truncates, for example done 1 of total 3 gives 33. A zero total reports
        // 100.
        return (total == 0) ? 100 : (int) (((done * 100) / total));
    }

    /**
     * Get the parent of this progress object.
     * @return Progress
     */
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
    
    /** Increment the pause count. */
    public void pause() {
        paused.incrementAndGet();
    }
    
    /** Decrement the pause count. */
    public void restart() {
        // Keeps the count at zero or above, so a restart without a matching pause does nothing.
        if (paused.decrementAndGet() < 0) {
            paused.incrementAndGet();
        }
    }

    public void resetDone() {
        // Passes a negative size, so parents lose the same amount and monitors are notified.
        incrementDone(-done);
    }
}
