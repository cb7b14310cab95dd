package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.NullVideoSource;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.video.dash.PassthroughPeriod;
import com.albenex.pss.util.dash.DashManifest;
import com.google.common.primitives.Doubles;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Class for streaming a concatenated sequence of frames from a sequence of sources, and providing metadata about them.
 */
public class ConcatRandomAccessVideoSource extends ConcatRandomAccessFrameSource implements RandomAccessVideoSource {

    private final RandomAccessVideoSource[] entries;
    private double duration;
    private RandomAccessVideoSource firstNonPad;
    private RandomAccessVideoSource lastNonPad;
    private int nonPadCount;
    private double prePadCount;

    /**
     * Create a source for streaming frames from the given sequence of sources (entries).
     *
     * @param entries Contributors to this concatenated frame sequence, in order.
     * @param durations Durations corresponding to the component sources, in order (required)
     */
    public ConcatRandomAccessVideoSource(List<RandomAccessVideoSource> entries, List<Double> durations) {
        // durations reaches the superclass before the asserts run, so a null list fails in
        // Doubles.toArray and not at the assert.
        super(Doubles.toArray(durations));
        assert entries != null;
        assert entries.size() > 0;
        assert durations.size() == entries.size();
        this.entries = entries.toArray(new RandomAccessVideoSource[entries.size()]);
        for (int i = 0; i < this.entries.length; i++) {
            RandomAccessVideoSource source = this.entries[i];
            duration += this.durations[i];
            // Entries that are NullVideoSource count as padding; only padding before the first
            // real entry adds to prePadCount.
            if (!(source instanceof NullVideoSource)) {
                if (firstNonPad == null) {
                    firstNonPad = source;
                }
                lastNonPad = source;
                nonPadCount++;
            } else if (firstNonPad == null){
                prePadCount += this.durations[i];
            }
        }
    }

    /**
     * Return descriptive info on the source's leading padding and its first and last non-padding entries.
     */
    @Override
    public String toString() {
        if (nonPadCount == 0) {
            return "[empty]";
        }
        String padStr = prePadCount == 0 ? "" : "(pad " + prePadCount + ") ";
        if (nonPadCount == 1) {
            return "[" + padStr + firstNonPad + "]";
        }
        if (entries.length == 2) {
            return "[" + padStr + firstNonPad + ", " + lastNonPad + "]";
        }
        return "[" + padStr + firstNonPad + " - " + lastNonPad + "]";
    }

    @Override
    public void close() {
        for (int i = 0; i < entries.length; i++) {
            entries[i].close();
        }
    }

    /**
     * Stream frames from one of the component files.
     *
     * @param entryIndex Index in the source's entries list.
     * @param startTime Start time for streaming frames, relative to this entry's start time.
     * @param duration Stream frames up to this time from startTime, relative to this entry.
     * @param clipStart Start time to use for truncating frames, relative to this entry.
     * @param clipEnd End time to use for truncating frames, relative to this entry.
     * @param flags Standard frame metadata flags (see {@link VideoFrameReceiver}).
     * @param maxFps Maximum frames per second.
     * @param vfr Handler for received frames and completion notification.
     * @param flowControl Flow control for requesting the source to send more frames.
     * @param metrics Perf record for the operations done on this request.
     */
    @Override
    protected void readEntryFrames(int entryIndex, double startTime, double duration, double clipStart, double clipEnd,
            int flags, int maxFps, VideoFrameReceiver vfr, ReadFrameFlowControl flowControl, Metrics metrics) {
        entries[entryIndex].readFrames(startTime, duration, clipStart, clipEnd, flags, maxFps, vfr, flowControl, metrics);
    }

    /**
     * Retrieve descriptive info on the entries and provide it combined to the receiver.
     * @param flags Frame metadata flags.
     * @param vmr Receives the metadata once it is gathered from the underlying sources.
     * @param metrics Perf record for the operations done on this request.
     */
    @Override
    public void readMetadata(int flags, VideoSourceMetadataReceiver vmr, Metrics metrics) {
        new MetadataReader(flags, vmr, metrics).proceed();
    }

    /**
     * Assemble the lists of DASHManifest Passthrough Periods from all sources.  Call the receiver with the gathered list and
     * the error (if any).
     *
     * @param receiver receiver callback for the aggregated periods
     */
    @Override
    public void readPassthroughManifestPeriods(ManifestPeriodsReceiver receiver, Metrics metrics) {
        // Entries may answer on any thread and in any order; the last one to answer builds the
        // result.
        AtomicInteger remaining = new AtomicInteger(entries.length);
        AtomicReference<String> concatErr = new AtomicReference<>();
        AtomicInteger concatPeriodsCount = new AtomicInteger();
        // Filled with one slot per entry, so periods stay in entry order whatever order the
        // answers arrive in.
        ArrayList<List<PassthroughPeriod>> concatPeriods = new ArrayList<>(entries.length);
        for (int i = 0; i < entries.length; i++) {
            concatPeriods.add(null);
        }

        for (int i = 0; i < entries.length; i++) {
            int index = i;
            entries[i].readPassthroughManifestPeriods((periods, err) -> {
                if (periods == null) {
                    err = "No passthrough periods reported from " + entries[index].getClass();
                }

                if (err != null) {
                    // Only the first error is kept; any error makes the combined result null.
                    concatErr.compareAndSet(null, err);
                } else {
                    for (PassthroughPeriod period : periods) {
                        rewritePeriodURL(period.period, index);
                    }

                    concatPeriodsCount.addAndGet(periods.size());
                    concatPeriods.set(index, periods);
                }

                if (remaining.decrementAndGet() == 0) {
                    ArrayList<PassthroughPeriod> result = null;
                    err = concatErr.get();
                    if (err == null) {
                        result = new ArrayList<>(concatPeriodsCount.get());
                        for (List<PassthroughPeriod> p : concatPeriods) {
                            result.addAll(p);
                        }
                    }

                    receiver.gotManifestPeriods(result, err);
                }
            }, metrics);
        }
    }

    /**
     * Prefix each representation's base URL with the entry index, so segment requests can be routed back to the entry.
     */
    private void rewritePeriodURL(DashManifest.Period period, int index) {
        if (period != null && period.adaptationSets != null) {
            for (DashManifest.AdaptationSet adaptationSet : period.adaptationSets) {
                if (adaptationSet.representations != null) {
                    for (DashManifest.Representation representation : adaptationSet.representations) {
                        if (representation.baseURL != null) {
                            // The baseURL is prefixed with the entry index and "-", e.g.
                            // "3-seg.mp4", which getDashPassthroughSegmentStream splits on the
                            // first '-'.
                            representation.baseURL = index + "-" + representation.baseURL;
                        }
                    }
                }
            }
        }
    }

    @Override
    public MediaServerStream getDashPassthroughSegmentStream(String filename, boolean isVideo) {
        // The name must start with an entry index; a missing prefix, a non-number or an index out
        // of range all give null.
        int dashIndex = filename.indexOf('-');
        if (dashIndex == -1) {
            return null;
        }

        try {
            int index = Integer.parseInt(filename.substring(0, dashIndex));
            if (index < 0 || index >= entries.length) {
                return null;
            }

            return entries[index].getDashPassthroughSegmentStream(filename.substring(dashIndex + 1), isVideo);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Iteratively read the metadata from each entry, combine whenever things change, then report back with a (potentially) combined
     * VideoSourceMetadata.
     */
    private class MetadataReader implements VideoSourceMetadataReceiver {
        int flags;
        VideoSourceMetadataReceiver vmr;
        String error;
        int index;
        VideoSourceMetadata metadata;
        Metrics metrics;

        public MetadataReader(int flags, VideoSourceMetadataReceiver vmr, Metrics metrics) {
            this.flags = flags;
            this.vmr = vmr;
            this.metrics = metrics;
        }

        public void proceed() {
            // Entries are read one at a time until both video and audio are known, the entries run
            // out, or an error is reported.
            if (metadata == null
                    || metadata.video == null
                    || metadata.audio == null) {
                if (index < entries.length) {
                    if (error == null) {
                        // Flag 0x40 is cleared for each entry's metadata request.
                        entries[index++].readMetadata(flags & ~DURATION, this, metrics);
                        return;
                    }
                }
            }
            // The duration is replaced by the total of all entries and the format info is cleared;
            // if no entry has reported metadata, null is sent on with the error.
            if (metadata == null) {
                vmr.receiveMeta(null, error, flags);
                return;
            }
            vmr.receiveMeta(metadata.edit()
                    .duration(duration)
                    .formatInfo(null)
                    .toMeta(), error, flags);
        }

        @Override
        public void receiveMeta(VideoSourceMetadata metadata, String error, int flags) {
            if (this.metadata == null) {
                this.metadata = metadata;
            } else if (metadata != null) {
                VideoSourceMetadata.Builder edit = this.metadata.edit();
                // The first entry's metadata wins; later entries only fill in tracks still
                // missing.
                if (this.metadata.video == null && metadata.video != null) {
                    edit.video(metadata.video);
                }
                if (this.metadata.audio == null && metadata.audio != null) {
                    edit.audio(metadata.audio);
                }
                if (this.metadata.subtitle == null && metadata.subtitle != null) {
                    edit.subtitle(metadata.subtitle);
                }
                this.metadata = edit.toMeta();
            }
            // Each report replaces the error, so the last entry's error is the one sent on.
            this.error = error;
            proceed();
        }

    }
}
