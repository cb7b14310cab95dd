package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.Metrics;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Class to stream a concatenated sequence of frames from a sequence of component sources.
 */
public abstract class ConcatRandomAccessFrameSource {

    /**
     * Flags which, when all set on a read, request the fake segment-start read instead of a real one.
     */
    private static final int SHORTCUT_FRAME_FLAGS = 0x300002;

    private static final ByteBuffer EMPTY_BYTE_BUFFER = ByteBuffer.allocate(0);

    /**
     * Whether each component entry starts a segment.
     */
    private final boolean[] segmentStarts;

    /**
     * Durations of the component files, in order.
     */
    protected final double[] durations;

    /**
     * @param durations Durations of the component files, in order.
     */
    public ConcatRandomAccessFrameSource(double[] durations) {
        assert durations != null;
        this.durations = durations;
        segmentStarts = computeSegmentStarts();
    }

    /**
     * Work out which files start a segment, grouping entries into segments of at least 1.8 seconds.
     */
    private boolean[] computeSegmentStarts() {
        boolean[] result = new boolean[durations.length];
        if (durations.length == 0) {
            return result;
        }
        int segStartIndex = 0;
        double minSegEnd = 1.8;
        double currentOffset = durations[0];
        // Runs one step past the last entry so the final check can close the last complete segment
        // with the full total duration in hand.
        for (int i = 1; i <= durations.length; i++) {
            // A segment closes once the running offset reaches at least 1.8 s past the previous
            // segment start; e.g. durations {1, 1, 0.5, 2} give starts at indices 0 and 2 (offset
            // 2.0 reaches 1.8, then 4.5 reaches 3.8).
            if (currentOffset >= minSegEnd) {
                result[segStartIndex] = true;
                segStartIndex = i;
                minSegEnd = currentOffset + 1.8;
            }
            if (i < durations.length) {
                currentOffset += durations[i];
            }
        }
        // If no group ever reached 1.8 s, entry 0 is still flagged, so every non-empty source has
        // at least one segment start.
        if (segStartIndex == 0) {
            result[0] = true;
        }
        return result;
    }

    /**
     * Stream a contiguous sequence of frames from this source, starting at the given offset for the given time period.
     * Frame times are relative to the start of the source's first component file.
     *
     * @param startTime Start streaming from this time.
     * @param duration Stop streaming at startTime + duration.
     * @param truncateStart Constrain the start time to be no less than this value.
     * @param truncateEnd Constrain the end time to be no greater than this value.
     * @param flags Read flags; a plain forward read is used if no seek mode is given.
     * @param maxFps Maximum frames per second to provide.
     * @param vfr Handler for frames + completion notification.
     * @param flowControl Flow control for requesting the source to send more frames
     * @param metrics Record of operations performed within handling this request.
     */
    public void readFrames(double startTime, double duration, double truncateStart, double truncateEnd, int flags,
            int maxFps, final VideoFrameReceiver vfr, final ReadFrameFlowControl flowControl, Metrics metrics) {
        // Only the 0x7f00 bits select the seek mode; with none set, the 0x800 mode is used as a
        // plain forward read.
        if ((flags & 0x7f00) == 0) {
            flags |= 0x800;
        }
        new EntryIterator(startTime, duration, truncateStart, truncateEnd, flags, maxFps, vfr, flowControl, metrics)
                .next();
    }

    /**
     * Stream frames from one of the component files.
     *
     * @param entryIndex Index in the source's entries list.
     * @param startTime Start time for streaming frames, relative to this entry's start time.
     * @param duration Stream frames up to this time from startTime, relative to this entry.
     * @param truncateStart Start time to use for truncating frames, relative to this entry.
     * @param truncateEnd End time to use for truncating frames, relative to this entry.
     * @param flags Standard frame metadata flags (see {@link VideoFrameReceiver}).
     * @param maxFps Maximum frames per second.
     * @param vfr Handler for received frames and completion notification.
     * @param flowControl Flow control for requesting the source to send more frames.
     * @param metrics Perf record for the operations done on this request.
     */
    protected abstract void readEntryFrames(int entryIndex, double startTime, double duration, double truncateStart,
            double truncateEnd, int flags, int maxFps, VideoFrameReceiver vfr, ReadFrameFlowControl flowControl,
            Metrics metrics);

    /**
     * Indicates whether the source is part-way through an iteration through the component files.
     */
    enum NextResult {
        /** The source is not reading from a file component right now. */
        NO_READ,
        /** The source has requested frames from the current component file. */
        READ_IN_PROGRESS,
        /** The source has been asked, while a request to read frames was "in progress", to resume frame reading right away. */
        READ_AGAIN
    }

    /**
     * Moves through each of the entries, calculating which ranges of times relative to each entry start/end belong to the requested range
     * in this source, then reading the matching ranges of each component file in turn.
     */
    private class EntryIterator implements VideoFrameReceiver {

        // Data used throughout the iteration:

        /** Number of frame sources to iterate through */
        private int entryCount;
        /** Index of the component entry currently being read */
        private int i = 0;

        /** Indicates whether the source is part-way through an iteration through the component files. */
        private AtomicReference<NextResult> nextResult = new AtomicReference<>(NextResult.NO_READ);

        // Iteration-persistent variables:

        /**
         * Duration of the component entries before the current one (relative to the start of the composite entry).
         */
        private double totalPreviousEntryDuration;
        /**
         * Start time for reading frames in this request, relative to the composite entry start.
         */
        private double startTime;
        /** Duration from startTime to read, relative to the composite entry. */
        private double duration;
        /**
         * Last time in this request which will be reported to the caller on completion.
         */
        private double lastFrameTimeIncluded;
        /** Counts the iterations of next(). */
        private int nextCount;

        /** Offset added to the display sequence numbers of the current entry. */
        private int baseDisplaySeqNo;
        /** Highest display sequence number passed on so far. */
        private int maxDisplaySeqNo;
        /** Used to record metrics for this request. */
        private final Metrics metrics;

        /** Whether to move through the entries backwards. */
        private boolean searchBack;
        /** Start time for truncating frames, relative to the composite entry start. */
        private double truncateStart;
        /** End time for truncating frames, relative to the composite entry start. */
        private double truncateEnd;
        /** Entry index the iteration started from. */
        private int initialIndex;
        /**
         * Requirements and behavior for the request.
         */
        private int readFlags;
        /** Max frame(s) per second returned by the request. */
        private int maxFps;
        /** Handler for received frames and completion notification. */
        private VideoFrameReceiver userVfr;
        /** Flow control for requesting the source to send more frames. */
        private ReadFrameFlowControl flowControl;
        /** Whether to drop the next received frame. */
        private boolean ignoreFirstFrame;
        /** Flags that accumulate throughout the iterator's work and are reported on completion. */
        private int resultFlags;

        public EntryIterator(double startTime, double duration, double truncateStart, double truncateEnd, int readFlags,
                int maxFps, VideoFrameReceiver userVfr, ReadFrameFlowControl flowControl, Metrics metrics) {
            this.entryCount = durations.length;
            this.totalPreviousEntryDuration = 0;
            this.truncateStart = truncateStart;
            this.truncateEnd = truncateEnd;
            this.readFlags = readFlags;
            this.maxFps = maxFps;
            this.userVfr = userVfr;
            this.flowControl = flowControl;
            lastFrameTimeIncluded = startTime + duration;
            this.resultFlags |= readFlags & 0x3f;
            this.metrics = metrics;

            // When the request starts before the truncation start, the 0x80 result flag is raised
            // and the start is moved forward to the truncation start, except in 0x400 mode, where
            // nothing lies before the start and the iteration ends at once.
            if (startTime < truncateStart) {
                resultFlags |= 0x80;
                switch (readFlags & 0x7f00) {
                case 0x100:
                case 0x200:
                case 0x800:
                case 0x1000:
                case 0x2000:
                case 0x4000:
                    // Unless 0x10000 is set, the duration is shortened by the clipped amount, so
                    // the requested end stays fixed; a zero or negative result ends the iteration.
                    if ((readFlags & 0x10000) == 0) {
                        duration = duration - truncateStart + startTime;
                        if (duration <= 0) {
                            i = entryCount;
                        }
                    }
                    startTime = truncateStart;
                    break;
                case 0x400:
                    i = entryCount;
                    break;
                default:
                    break;
                }
            }

            double frameTimeEpsilon;
            switch (readFlags & 0x7f00) {
            case 0x1000:
            case 0x2000:
            case 0x4000:
                // Modes 0x1000, 0x2000 and 0x4000 use a half-second tolerance, so a start within
                // 0.5 s of an entry's end already moves on to the next entry.
                frameTimeEpsilon = 0.5;
                break;
            default:
                frameTimeEpsilon = 1E-6;
            }

            this.startTime = startTime;
            this.duration = duration;

            // Skips entries that end before the start time; in modes other than 0x800 the last
            // entry is never skipped, so a seek always has an entry to search.
            while (i < entryCount && Math.max(startTime, truncateStart) + frameTimeEpsilon >= totalPreviousEntryDuration + durations[i]
                    && (i != entryCount - 1 || (readFlags & 0x800) != 0)) {
                totalPreviousEntryDuration += durations[i];
                i++;
            }
            // Running past every entry sets the 0x100 result flag before any read is made.
            if (i == entryCount) {
                resultFlags |= 0x100;
            }

            // Move back to the start of the segment containing the target entry
            if ((readFlags & 0x7f00) == 0x4000 && i < entryCount && !segmentStarts[i]) {
                // Walks back no further than the truncation start, so the target may end up inside
                // a segment that starts before the clip.
                while (i > 0 && !segmentStarts[i] && truncateStart < totalPreviousEntryDuration) {
                    totalPreviousEntryDuration -= durations[--i];
                }
            }

            this.initialIndex = i;
            // Modes 0x100 and 0x400 start by reading backwards through the entries.
            this.searchBack = (readFlags & 0x500) != 0;
        }

        public void next() {
            // A call made while a read is still in progress only records READ_AGAIN; the loop
            // below that started the read then runs another pass, which keeps the call stack from
            // growing one level per entry.
            if (nextResult.compareAndSet(NextResult.READ_IN_PROGRESS, NextResult.READ_AGAIN)) {
                return;
            }

            String error = null;
            NextResult finalResult;
            do {
                // Caps the passes at twice the entry count, so a chain of callbacks that never
                // moves forward still ends with an error result.
                if (nextCount++ > entryCount << 1) {
                    error = String.format("Too many next() iterations in media request %s > %s; aborting request", nextCount, entryCount << 1);
                    finalResult = NextResult.NO_READ;
                    break;
                }
                if (i < entryCount) {
                    double effectiveStartTime = startTime - totalPreviousEntryDuration;

                    int thisReadFlags = readFlags;
                    switch (readFlags & 0x7f00) {
                    case 0x100:
                        // Once the truncation start lies in an earlier entry, a later entry in
                        // 0x100 mode is read as 0x400, because the search carries on in earlier
                        // entries.
                        if (i > 0 && truncateStart < totalPreviousEntryDuration) {
                            thisReadFlags = (thisReadFlags & ~0x7f00) | 0x400;
                        }
                        break;
                    case 0x200:
                        // If the truncation end lies past this entry and a later entry exists,
                        // 0x200 is read as 0x800, so this entry is read through to its end.
                        if (i < entryCount - 1 && truncateEnd > totalPreviousEntryDuration + durations[i]) {
                            thisReadFlags = (thisReadFlags & ~0x7f00) | 0x800;
                        }
                        break;
                    default:
                    }

                    // With 0x40000, a short entry (under 3.6 s) is read whole; the extra 0.01 s
                    // when the next entry continues the same segment lets the read reach past this
                    // entry's end.
                    if (!searchBack
                            && (readFlags & 0x40000) != 0
                            && duration < durations[i] && durations[i] < 3.6) {
                        // Extend the request to cover the whole entry
                        if (i + 1 < entryCount && !segmentStarts[i + 1]) {
                            duration = durations[i] + 0.01;
                        } else {
                            duration = durations[i];
                        }
                    }

                    // A forward 0x800 read whose window ends at or before this entry's start is
                    // skipped; nextResult stays NO_READ, so the loop ends and the caller is told
                    // the request is finished.
                    if ((thisReadFlags & 0x800) == 0 ||
                            (thisReadFlags & 0x10000) != 0 ||
                            effectiveStartTime + duration > 0) {

                        nextResult.set(NextResult.READ_IN_PROGRESS);

                        // Short entries with every SHORTCUT_FRAME_FLAGS bit set are answered
                        // without reading the entry.
                        if ((thisReadFlags & SHORTCUT_FRAME_FLAGS) == SHORTCUT_FRAME_FLAGS &&
                                durations[i] < 3.6) {
                            doFakeSegmentStartRead(truncateStart - totalPreviousEntryDuration);

                        } else {
                            // With 0x200000, the first frame of an entry that does not start a
                            // segment is dropped.
                            ignoreFirstFrame = (readFlags & 0x200000) != 0 &&
                                    !segmentStarts[i];
                            readEntryFrames(i, effectiveStartTime, duration, truncateStart - totalPreviousEntryDuration,
                                    truncateEnd - totalPreviousEntryDuration, thisReadFlags, maxFps, this, flowControl,
                                    metrics);
                        }
                    }
                }
                // READ_AGAIN here means finished() asked for the next entry during this pass, so
                // the loop runs again; READ_IN_PROGRESS means the read is still pending, and its
                // callbacks will finish the request.
                finalResult = nextResult.getAndSet(NextResult.NO_READ);
            } while (finalResult == NextResult.READ_AGAIN);

            if (finalResult == NextResult.NO_READ) {
                userVfr.finished(lastFrameTimeIncluded, error, resultFlags);
            }
        }

        private void doFakeSegmentStartRead(double clipStart) {
            ignoreFirstFrame = false;
            // Only a clip starting at or before this entry's start, on an entry that starts a
            // segment, gets the empty marker frame.
            if (clipStart <= 0 && segmentStarts[i]) {
                // Send an empty frame at time 0 to mark the segment start
                receiveFrame(0, 0, EMPTY_BYTE_BUFFER, 98);
            }
            // Reports the whole entry as read with fixed result flags.
            finished(durations[i], null, 386);
        }

        @Override
        public void receiveFrame(double frameTime, int frameDisplaySeqNo, ByteBuffer frameData, int frameFlags) {
            // The first frame without the 0x10 flag ends a seek: the request switches to a plain
            // 0x800 forward read, or, with 0x80000, all mode bits are cleared.
            if ((frameFlags & 0x10) == 0) {
                if ((readFlags & 0x80000) != 0) {
                    readFlags &= ~0x7f00;
                } else if ((readFlags & (0x7f00 | 0x10000)) != 0x800) {
                    if ((readFlags & 0x10000) != 0) {
                        // With 0x10000, the start time is re-anchored at the frame found, so later
                        // entries are read from there.
                        startTime = totalPreviousEntryDuration + frameTime;
                    }
                    readFlags &= ~(0x7f00 | 0x10000);
                    readFlags |= 0x800;
                    searchBack = false;
                }
            }
            if (ignoreFirstFrame) {
                ignoreFirstFrame = false;
                // A dropped frame still uses up a flow-control slot, so one more read is allowed
                // in its place.
                flowControl.allowReads(1);
            } else {
                int seqNo = baseDisplaySeqNo + frameDisplaySeqNo;
                if (seqNo > maxDisplaySeqNo) {
                    maxDisplaySeqNo = seqNo;
                }
                userVfr.receiveFrame(totalPreviousEntryDuration + frameTime, seqNo, frameData, frameFlags);
            }
        }

        @Override
        public void finished(double lastFrameTimeIncluded, String error, int flags) {
            // Frame times from the entry are relative to that entry; they are shifted by the
            // earlier entries' total to give composite time.
            this.lastFrameTimeIncluded = totalPreviousEntryDuration + lastFrameTimeIncluded;
            int thisbofeof = 0;
            // A direction change happens only on the boundary flag that matches the direction of
            // travel: 0x80 going backward, 0x100 going forward.
            if (searchBack) {
                thisbofeof |= flags & 0x80;
            } else {
                thisbofeof |= flags & 0x100;
            }

            // A boundary flag from an entry is passed on only when that entry holds the truncation
            // start or end, or is the first or last entry.
            if (i == 0 || truncateStart >= totalPreviousEntryDuration) {
                resultFlags |= flags & 0x80;
            }
            if (i == entryCount - 1 || truncateEnd <= totalPreviousEntryDuration + durations[i]) {
                resultFlags |= flags & 0x100;
            }

            if (error == null && thisbofeof != 0 && (readFlags & 0x7f00) != 0) {
                switch (readFlags & 0x7f00) {
                case 0x100:
                    if (i != 0 && !(truncateStart >= totalPreviousEntryDuration)) {
                        break;
                    }
                    // Reached the start: change direction
                    searchBack = false;
                    readFlags = (readFlags & ~0x7f00) | 0x800;
                    break;
                case 0x200:
                    if (i < entryCount - 1 && !(truncateEnd <= totalPreviousEntryDuration + durations[i])) {
                        break;
                    }
                    // Reached the end: change direction
                    searchBack = true;
                    readFlags = (readFlags & ~0x7f00) | 0x400;
                    break;
                case 0x1000:
                case 0x2000:
                case 0x4000:
                    // Reached the end: search back from the initial entry
                    if (!searchBack && (i >= entryCount - 1 || truncateEnd <= totalPreviousEntryDuration + durations[i])) {
                        // After a forward search reaches the end, the search restarts backwards
                        // from the entry it started at.
                        while (i > initialIndex) {
                            totalPreviousEntryDuration -= durations[--i];
                        }
                        searchBack = true;
                    }
                    break;
                default:
                    break;
                }
                if (searchBack) {
                    if (i > 0) {
                        totalPreviousEntryDuration -= durations[--i];
                        next(); // keep going
                        return;
                    }
                } else if (i < entryCount - 1) {
                    totalPreviousEntryDuration += durations[i];
                    // Forward reading stops once the next entry would start at or past the
                    // truncation end.
                    if (truncateEnd > totalPreviousEntryDuration) {
                        // Each new entry's sequence numbers start 100 past the highest number sent
                        // so far, so numbers keep increasing across entries.
                        baseDisplaySeqNo = maxDisplaySeqNo + 100;
                        i++;
                        next(); // keep going
                        return;
                    }
                }
            }
            // Reached for errors, for reads with no seek mode, and at the first or last entry.
            userVfr.finished(this.lastFrameTimeIncluded, error, resultFlags);
        }
    }

}
