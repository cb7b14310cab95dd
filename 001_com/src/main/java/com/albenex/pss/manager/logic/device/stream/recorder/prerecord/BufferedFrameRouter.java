/*
 * Passes every frame through an ordered chain of receivers: a frame store that keeps the
 * pre-record window, followed by recordings and further stores as recordings start and stop. The
 * receiver array is replaced under the write lock while handleFrame iterates it under the read
 * lock. A single drain thread repeatedly drains the first receiver, either pushing a store's
 * frames back through the chain or waiting for a recording to finish, then removes it, so frames
 * move from old receivers to newer ones. Shutdown ends the chain and waits for that thread.
 */
package com.albenex.pss.manager.logic.device.stream.recorder.prerecord;

import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

/**
 * All frames go through the Frame Router.  May be other frame storage or recording receivers.
 *
 */
class BufferedFrameRouter {

    private static final Log LOG = Log.makeLog();

    private Lock readLock;
    private Lock writeLock;
    private long videoPrerecordMillis;
    private long audioPrerecordMillis;
    private BufferedFrameReceiver[] receivers;
    private boolean shutdown;

    private DrainBlocker drainBlocker = new DrainBlocker();
    private Object drainMutex = new Object();
    private Thread drainThread;

    BufferedFrameRouter(long videoPrerecordMillis, long audioPrerecordMillis) {
        this.videoPrerecordMillis = videoPrerecordMillis;
        this.audioPrerecordMillis = audioPrerecordMillis;
        // Starts with one store so frames are buffered before any recording exists.
        receivers = new BufferedFrameReceiver[1];
        receivers[0] = new BufferedFrameStore(videoPrerecordMillis, audioPrerecordMillis);
        ReadWriteLock rwLock = new ReentrantReadWriteLock(false); // non-fair ordering
        readLock = rwLock.readLock();
        writeLock = rwLock.writeLock();
    }

    /**
     * Shutdown. No one reads frames anymore.
     */
    public void shutdown() {
        // If a recording is last, a store is appended after it, so the recording can be drained
        // and removed.
        endRecording(); // ensure final frame store setup
        readLock.lock();
        try {
            shutdown = true;
            // Lets recordings stop waiting for their finalize time.
            for (BufferedFrameReceiver r : receivers) {
                r.aboutToShutdown();
            }
        } finally {
            readLock.unlock();
        }
        startDraining();
        // The thread is read under drainMutex but joined outside it, since the drain thread needs
        // drainMutex to exit.
        Thread drainThread;
        synchronized (drainMutex) {
            drainThread = this.drainThread;
        }
        if (drainThread != null) {
            LOG.info("Await drain thread");
            try {
                drainThread.join();
                LOG.info("Drain complete");
            } catch (InterruptedException ex) {
                LOG.error(ex, "Failed to stop pre-record drain thread");
                Thread.currentThread().interrupt();
            }
        }
        // The running flag is also cleared here because the drain thread clears it only on its
        // normal exit path.
        drainBlocker.setThreadRunning(false);
    }

    /**
     * ignoreReceiver is the store being drained, so its own frames are not added back into it.
     */
    public void handleFrame(BufferedFrame f, BufferedFrameReceiver ignoreReceiver) {
        readLock.lock();
        try {
            for (BufferedFrameReceiver receiver : receivers) {
                // The first receiver that returns true consumes the frame; a false return passes
                // it on, as when a stopped recording hands post-end frames to the store behind it.
                if (receiver != ignoreReceiver && receiver.addFrame(f)) {
                    return;
                }
            }
            // No receiver kept the frame
            f.release();
            
        } finally {
            readLock.unlock();
        }
    }

    public void addRecording(BufferedFrameRecordingReceiver rr) {
        updateReceiversList(rlist -> {
            // After shutdown the drain thread may have removed every receiver, leaving no last
            // receiver to hand over from.
            if (shutdown && rlist.isEmpty()) {
                return;
            }
            BufferedFrameReceiver lastReceiver = rlist.get(rlist.size() - 1);
            // The start time comes from the current last receiver: a store gives a time inside its
            // buffered window, and a recording gives its own end time.
            rr.startTime = lastReceiver.replaceWithNewRecording(videoPrerecordMillis, audioPrerecordMillis);
            rlist.add(rr);
        });
    }

    public void endRecording() {
        updateReceiversList(rlist -> {
            if (shutdown && rlist.isEmpty()) {
                return;
            }
            BufferedFrameReceiver lastReceiver = rlist.get(rlist.size() - 1);
            // Only a recording returns true, so repeated calls never stack stores.
            if (lastReceiver.stopRecording()) {
                rlist.add(new BufferedFrameStore(videoPrerecordMillis, audioPrerecordMillis));
            }
        });
    }

    private void updateReceiversList(Consumer<ArrayList<BufferedFrameReceiver>> listUpdater) {
        writeLock.lock();
        try {
            // The updater edits a list copy, and the new array is published before the write lock
            // is released.
            ArrayList<BufferedFrameReceiver> newReceivers = CollectionUtil.list(receivers); // copy
            listUpdater.accept(newReceivers);
            receivers = newReceivers.toArray(new BufferedFrameReceiver[newReceivers.size()]);
            LOG.info("Receiver list is %s", CollectionUtil.linkedList(receivers));
        } finally {
            writeLock.unlock();
        }
        // Any list change may leave two or more receivers, so the drain thread is started if idle.
        startDraining();
    }

    /**
     * Start the pre-record drain thread (if not already running).  The
     * drain thread continually uses receivers to drain frames from the
     * first receivers into the later ones.  It exits when only one
     * receiver remains, or once shut down, when none remain.
     */
    @SuppressWarnings("ConstantConditions")
    private void startDraining() {
        synchronized (drainMutex) {
            // Only one drain thread exists at a time; the thread clears this field under
            // drainMutex when it exits, so a later call can start a new one.
            if (drainThread == null) {
                drainBlocker.setThreadRunning(true);
                drainThread = new Thread(this::drainThreadProc, "pre-record-drain");
                drainThread.start();
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void drainThreadProc() {
        LOG.info("pre-record draining starting");
        try {
            while (true) {
                final BufferedFrameReceiver receiver;
                final boolean lastReceiver;
                // The exit check and the clearing of drainThread happen under drainMutex, so
                // startDraining cannot see a thread that is about to quit and skip starting
                // another.
                synchronized (drainMutex) {
                    readLock.lock();
                    try {
                        // After shutdown the last receiver is drained as well
                        if (receivers.length < (shutdown ? 1 : 2)) {
                            LOG.info("pre-record draining ended");
                            drainThread = null;
                            drainBlocker.setThreadRunning(false);
                            return;
                        }
                        receiver = receivers[0];
                        // Only true after shutdown, when the final store must release its frames
                        // instead of forwarding them.
                        lastReceiver = receivers.length == 1;
                    } finally {
                        readLock.unlock();
                    }
                }
                // Blocking drain: a recording waits here until it can complete, and a store
                // forwards all its buffered frames.
                receiver.drain(this, lastReceiver, drainBlocker);
                BufferedFrameReceiver removeReceiver = receiver;
                // The final pass runs under the write lock, which blocks handleFrame from
                // producers, so no frame lands in the receiver between this drain and its removal;
                // forwarding still works because the write-lock holder may also take the read
                // lock.
                updateReceiversList(flist -> {
                    // Final non-blocking drain before removal
                    try {
                        removeReceiver.drain(this, lastReceiver, null);
                    } catch (InterruptedException ex) {
                        // not expected without a drain blocker
                    }
                    flist.remove(removeReceiver);
                });
            }
        } catch (Throwable t) {
            LOG.error(t, "Error on pre-record drain thread");
        }
    }

    // For use in unit testing
    public void unitTest_drainAsFarAsPossible() throws InterruptedException {
        drainBlocker.unitTest_drainAsFarAsPossible();
    }

}
