/*
 * Keeps a Linux watchdog device fed by writing a byte to /dev/watchdog1, either on demand or from
 * a background thread until a deadline set by a caller. kick writes unless a restart was announced
 * through expectRestart or the kernel taint value is positive. kickPeriodically hands a deadline
 * to the PeriodicKicker thread through a SynchronousQueue, and that thread kicks at least once
 * every 10 seconds while the deadline lies ahead. If the device cannot be opened, wdt stays null,
 * the thread is never started, and both kick and kickPeriodically return with a warning.
 */
package com.albenex.pss.discovery.util;

import com.albenex.pss.discovery.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class LinuxWatchdog implements Watchdog{

    private static final Logger LOG = Log.makeLog();
    /**
     * The product is exact in int arithmetic because it fits in an int, and is then widened to
     * long.
     */
    private static final long NANOS_PER_SEC = 1000 * 1000 * 1000;
    private static final String KERNEL_TAINTED_PATH = "/proc/sys/kernel/tainted";

    private OutputStream wdt;
    /**
     * Guarded by this; once set by expectRestart it is never cleared in this class, so every later
     * kick is refused.
     */
    private boolean restartPending;
    private PeriodicKicker periodicKicker = new PeriodicKicker();
    private Path kernelTaintedPath;
    /**
     * Carries the deadline and the caller's name together, so the kicker thread swaps both in one
     * handoff.
     */
    private static class DeadlineUpdate{
        public final String who;
        public final long deadline;
        public DeadlineUpdate(String who, long deadline){
            this.who = who;
            this.deadline = deadline;
        }
    }


    /**
     * Its deadline and who are written only by its own thread from queue handoffs; the deadline
     * starts at construction time, so nothing is kicked until a deadline arrives.
     */
    private class PeriodicKicker extends Thread{
        private SynchronousQueue<DeadlineUpdate> queue = new SynchronousQueue<DeadlineUpdate>();
        private long deadline = System.nanoTime();
        private String who = "no-one";
        public PeriodicKicker(){
            super("watchdog-kicker");
        }

        @Override
        public void run(){
            while(true){
                try{
                    // The 10-second poll doubles as the kick interval: a new deadline is applied
                    // and kicked at once, otherwise the thread wakes after 10 s and checks again.
                    DeadlineUpdate update = queue.poll(10, TimeUnit.SECONDS);
                    if(update != null){
                        deadline = update.deadline;
                        who = update.who;
                    }
                }catch(InterruptedException e){
                    LOG.info("Periodic kicker exiting");
                    return;
                }
                long now = System.nanoTime();
                // Comparing the difference rather than the raw values keeps nanoTime wraparound
                // from flipping the result; e.g. kickPeriodically("x", 60) yields about six kicks
                // over the next minute, each labelled "x-periodic".
                if(deadline - now > 0){
                    kick(who + "-periodic");
                }
            }
        }

        /**
         * put blocks the caller until the kicker thread takes the update in its next poll; if
         * interrupted, the update is dropped after logging.
         */
        public void setDeadline(DeadlineUpdate deadline){
            try{
                queue.put(deadline);
            }catch(InterruptedException e){
                LOG.error(deadline.who + ": could not set periodic kicker deadline", e);
            }
        }
    }

    public LinuxWatchdog(){
        try{
            // On failure wdt stays null and the thread is not started, which is why the public
            // methods check wdt first: otherwise they would write to nothing or block on a queue
            // no thread reads.
            wdt = new FileOutputStream(new File("/dev/watchdog1"));
            kernelTaintedPath = Paths.get(KERNEL_TAINTED_PATH);
            // Daemon, so this thread does not keep the JVM alive.
            periodicKicker.setDaemon(true);
            periodicKicker.start();
            LOG.info("Periodic kicker started");

        }catch(FileNotFoundException e){
            LOG.error("Could not open watchdog", e);
        }
    }

    @Override
    public void kick(String who){
        if(wdt == null){
            LOG.warn(who + ": not kicking watchdog: null");
            return;
        }
        // The restart flag and the taint value are checked under the lock, but the write itself
        // happens after the lock is released.
        synchronized(this){
            if(restartPending){
                LOG.warn(who + ": not kicking watchdog: restart pending");
                return;
            }
            try{
                // A positive taint value skips this kick without setting restartPending; if
                // reading or parsing the file fails, the error is logged and the kick still goes
                // ahead.
                int tainted = Integer.parseInt(new String(Files.readAllBytes(kernelTaintedPath), StandardCharsets.US_ASCII).trim());
                if(tainted > 0){
                    LOG.warn("kernel tainted (" + tainted + "): restart pending");
                    return;
                }
            }catch(Throwable error){
                LOG.error("failed to read kernel taint file", error);
            }
        }

        try{
            wdt.write('x');
        }catch(IOException e){
            LOG.error(who + ": could not kick watchdog", e);
        }
        
    }

    @Override
    public void kickPeriodically(String who, long secs){
        // secs becomes nanoseconds from now, e.g. 30 gives now + 30,000,000,000.
        long until = System.nanoTime() + secs * NANOS_PER_SEC;
        if(wdt == null){
            LOG.warn(who + ": not updating periodic kicker: wdt null");
            return;
        }
        synchronized(this){
            if(restartPending){
                LOG.warn(who + ": not updating periodic kicker: restart pending");
                return;
            }
        }
        // Called outside the lock because it can block until the kicker thread takes the update.
        periodicKicker.setDeadline(new DeadlineUpdate(who, until));

    }

    @Override
    public void expectRestart(String who){
        synchronized(this){
            // Stops both kick and kickPeriodically; a periodic deadline already set stays in
            // place, but each of its kicks is refused inside kick.
            restartPending = true;
        }
    }
}
