/*
 * Collects wall-clock timings in nanoseconds for pipe processing: the overall run, progress
 * updates, and each processor's offer, poll and endOfChunks calls, kept per processor and action
 * name. A single shared start time and current entry hold the timing in progress, so every start
 * call must be matched by its end call before the next start, and timings cannot be nested. dump
 * logs the totals.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.util.Log;

import java.util.HashMap;

class ProcessingStats {
    private static final Log LOG = Log.makeLog();
    long start, actionStart;
    /**
     * Grouped first by processor instance, then by action name; entries are created lazily by
     * startAction.
     */
    HashMap<ByteProcessingPipe.PipeProcessor, HashMap<String, Entry>> entries = new HashMap<>();
    Entry actionEntry;
    ProcessingStats.Entry overallEntry = new Entry();
    ProcessingStats.Entry progressEntry = new Entry();

    /**
     * Keeps a running count, total and maximum of durations in nanoseconds.
     */
    class Entry {
        int count;
        long total, max;
        void add(long start) {
            long duration = System.nanoTime() - start;
            count++;
            total += duration;
            max = Math.max(max, duration);
        }

        @Override
        public String toString() {
            // Converts nanoseconds to milliseconds. The average uses integer division before
            // scaling and shows 0 when the count is 0; for example, 2 calls totalling 3,000,000 ns
            // print avg 1.50ms.
            return String.format("num: %s, total: %.2fms, avg: %.2fms, max: %.2fms", count, total / 1000000.0, (count > 0 ? total / count / 1000000.0 : 0), max / 1000000.0);
        }
    }

    void start() {
        start = System.nanoTime();
    }

    void end() {
        overallEntry.add(this.start);
    }

    void startOffer(ByteProcessingPipe.PipeProcessor processor) {
        startAction(processor, "offer");
    }

    void endOffer() {
        // Adds to whichever entry the last startAction selected, so this behaves the same as
        // endPoll and endEndOfChunks.
        actionEntry.add(actionStart);
    }

    void startPoll(ByteProcessingPipe.PipeProcessor processor) {
        startAction(processor, "poll");
    }

    void endPoll() {
        actionEntry.add(actionStart);
    }

    void startEndOfChunks(ByteProcessingPipe.PipeProcessor processor) {
        startAction(processor, "endOfChunks");
    }

    void endEndOfChunks() {
        actionEntry.add(actionStart);
    }

    void startUpdateProgress() {
        // This overwrites the shared actionStart, so it must not fall between the start and end of
        // an action.
        this.actionStart = System.nanoTime();
    }

    void endUpdateProgress() {
        progressEntry.add(this.actionStart);
    }

    void startAction(ByteProcessingPipe.PipeProcessor p, String action) {
        HashMap<String, Entry> processorEntries = entries.get(p);
        if (processorEntries == null) {
            processorEntries = new HashMap<>();
            entries.put(p, processorEntries);
        }
        actionEntry = processorEntries.get(action);
        if (actionEntry == null) {
            actionEntry = new Entry();
            processorEntries.put(action, actionEntry);
        }
        this.actionStart = System.nanoTime();
    }

    void dump() {
        LOG.info("PIPE PROCESSING DUMP");
        LOG.info("Overall: %s", overallEntry);
        LOG.info("Progress: %s", progressEntry);
        // HashMap iteration gives no fixed order for processors or actions in the log.
        for (ByteProcessingPipe.PipeProcessor p : entries.keySet()) {
            for (String action : entries.get(p).keySet()) {
                LOG.info("Pipe: %s %s %s", p.getClass().getName(), action, entries.get(p).get(action));
            }
        }
    }
}
