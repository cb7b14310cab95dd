/*
 * Coordinates the drain thread with unit tests: it records which receiver the drain thread waits
 * on and whether the thread runs, so a test can wake that wait and then block until the thread
 * waits again or stops.
 */
package com.albenex.pss.manager.logic.device.stream.recorder.prerecord;

class DrainBlocker {

    private BufferedFrameReceiver blockedReceiver;
    private boolean threadRunning;

    void drainWait(BufferedFrameReceiver receiver, int ms) throws InterruptedException {
        synchronized (this) {
            blockedReceiver = receiver;
            notifyAll();
        }
        try {
            // The caller must hold the receiver's monitor, as Object.wait requires; the recording
            // receiver's synchronized drain does.
            receiver.wait(ms);
        } finally {
            synchronized (this) {
                blockedReceiver = null;
            }
        }
    }

    synchronized void setThreadRunning(boolean running) {
        threadRunning = running;
        notifyAll();
    }

    // For use in unit testing the buffer mechanism
    void unitTest_drainAsFarAsPossible() throws InterruptedException {
        BufferedFrameReceiver br;
        synchronized (this) {
            br = blockedReceiver;
            blockedReceiver = null;
        }
        if (br != null) {
            synchronized (br) {
                br.notifyAll(); // wake the receiver waiting in drainWait
            }
        }
        synchronized (this) {
            while (threadRunning && blockedReceiver == null) {
                wait();
            }
        }
    }

}
