/*
 * Measures how closely each track's incoming timestamps follow wall-clock time, and its bitrate,
 * using a timer started in the constructor that fires every second until close. Each packet
 * updates per-interval counters; each tick copies them into snapshot fields and resets packet and
 * byte counts, so reports describe the last completed interval. dump compares the snapshot's
 * timestamp range with the range expected from elapsed time, and burninDump gives the last
 * interval's kbps beside an average over up to five intervals. A track is analysed only after its
 * metadata has been set.
 */
package com.albenex.pss.manager.webserver.rtsp.datasource;

import com.albenex.pss.util.Log;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class RtspTimingAnalyzer {
    private static final Log LOG = Log.makeLog();

    private final String name;
    private final boolean log;
    private StreamTimingAnalyzer video;
    private StreamTimingAnalyzer audio;
    private ScheduledFuture<?> timer;

    public RtspTimingAnalyzer(String name, ScheduledExecutorService executor, boolean log) {
        this.name = name;
        this.log = log;
        timer = executor.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
    }

    private void tick() {
        if (audio != null) {
            audio.tick();
        }
        if (video != null) {
            video.tick();
        }

        if (log) {
            LOG.info("%s TIMING: audio %s video %s",
                    name,
                    audio == null ? "null" : audio.dump(),
                    video == null ? "null" : video.dump());
        }
    }

    /**
     * Builds a short text for whichever tracks exist, or a placeholder when neither does.
     */
    public String getBurnin() {
        if (audio != null && video != null) {
            return "v:" + video.burninDump() + " a: " + audio.burninDump();
        } else if (audio != null) {
            return "a: " + audio.burninDump();
        } else if (video != null) {
            return "v: " + video.burninDump();
        } else {
            return "--";
        }
    }

    public void setVideo(RtspVideoStreamMetadata videoMeta) {
        if (videoMeta != null) {
            video = new StreamTimingAnalyzer(videoMeta.clock);
        }
    }

    public void addVideoPacket(RtspFrameMeta meta, int frameSize) {
        if (video != null) {
            video.addPacket(meta.timestamp, frameSize);
        }
    }

    public void setAudio(RtspAudioStreamMetadata audioMeta) {
        if (audioMeta != null) {
            audio = new StreamTimingAnalyzer(audioMeta.clock);
        }
    }

    public void addAudioPacket(RtspFrameMeta meta, int frameSize) {
        if (audio != null) {
            audio.addPacket(meta.timestamp, frameSize);
        }
    }

    public void close() {
        timer.cancel(false);
    }

    class StreamTimingAnalyzer {
        private int clock;
        /**
         * First packet's timestamp; later timestamps are stored relative to it.
         */
        private long baseTimestamp;
        private long baseSysTime;
        private boolean baseSet;
        private long minTimestamp;
        private long maxTimestamp;
        private int packetCount;
        private long byteCount;
        private long snapshotMinTimestamp;
        private long snapshotMaxTimestamp;
        private int snapshotPacketCount;
        private long snapshotByteCount;
        private long snapshotStartSysTime;
        private long snapshotEndSysTime;
        /**
         * Ring of the last five per-interval byte counts; longSnapshotByteCount is their running
         * sum.
         */
        private long[] snapshotByteCounts;
        private int numSnapshotByteCounts;
        private long longSnapshotByteCount;

        public StreamTimingAnalyzer(int clock) {
            this.clock = clock;
            baseSysTime = snapshotStartSysTime = System.currentTimeMillis();
            snapshotByteCounts = new long[5];
        }

        public synchronized void addPacket(long timestamp, int frameSize) {
            // The first packet sets both bases, replacing the constructor's system time, so
            // expected timestamps count from the first packet's arrival.
            if (!baseSet) {
                baseSet = true;
                baseTimestamp = timestamp;
                baseSysTime = System.currentTimeMillis();
            }
            timestamp -= baseTimestamp;
            byteCount += frameSize;
            // After each tick resets packetCount, the next packet restarts min and max, so they
            // cover one interval only.
            if (packetCount++ == 0) {
                maxTimestamp = timestamp;
                minTimestamp = timestamp;
            } else {
                minTimestamp = Math.min(minTimestamp, timestamp);
                maxTimestamp = Math.max(maxTimestamp, timestamp);
            }
        }

        public synchronized void tick() {
            snapshotMinTimestamp = minTimestamp;
            snapshotMaxTimestamp = maxTimestamp;
            snapshotPacketCount = packetCount;
            snapshotByteCount = byteCount;
            snapshotStartSysTime = snapshotEndSysTime;
            snapshotEndSysTime = System.currentTimeMillis();

            // Overwrites the oldest slot and keeps the sum in step; e.g. on the seventh tick index
            // 6 % 5 = 1 replaces the second tick's count.
            int index = numSnapshotByteCounts % snapshotByteCounts.length;
            longSnapshotByteCount -= snapshotByteCounts[index];
            snapshotByteCounts[index] = snapshotByteCount;
            longSnapshotByteCount += snapshotByteCount;
            ++numSnapshotByteCounts;

            packetCount = 0;
            byteCount = 0;
        }

        public synchronized String dump() {
            // No tick has completed yet.
            if (snapshotEndSysTime == 0) {
                return "analysing...";
            } else {
                // Elapsed milliseconds converted to clock units; e.g. 2000 ms at clock 90000 gives
                // 180000.
                long expectedStartTimestamp = (snapshotStartSysTime - baseSysTime) * clock / 1000;
                long expectedEndTimestamp = (snapshotEndSysTime - baseSysTime) * clock / 1000;

                if (snapshotPacketCount == 0) {
                    return String.format(
                            "est: %s-%s, actual: none",
                            expectedStartTimestamp,
                            expectedEndTimestamp);
                } else {
                    // How far the actual range reaches outside the expected window, zero when
                    // inside; e.g. expected 90000-180000 and actual 85000-175000 gives 5000.
                    long drift = Math.max(
                            0,
                            Math.max(
                                    expectedStartTimestamp - snapshotMinTimestamp,
                                    snapshotMaxTimestamp - expectedEndTimestamp));
                    // Flagged when either end lies more than one second of clock units outside the
                    // window.
                    boolean outOfRange =
                            snapshotMinTimestamp < expectedStartTimestamp - clock ||
                            snapshotMaxTimestamp > expectedEndTimestamp + clock;
                    // Bytes over one roughly one-second interval divided by 125 give kilobits per
                    // second (bytes × 8 / 1000).
                    return String.format(
                            "drift %s est: %s-%s, actual: %s-%s (%s)%s %skbps",
                            drift,
                            expectedStartTimestamp,
                            expectedEndTimestamp,
                            snapshotMinTimestamp,
                            snapshotMaxTimestamp,
                            snapshotPacketCount,
                            outOfRange ? " !!!!!" : "",
                            snapshotByteCount / 125);
                }
            }
        }

        public synchronized String burninDump() {
            // Averages over the slots filled so far, at most five; e.g. three ticks totalling
            // 375000 bytes give 375000 / 375 = 1000 kbps.
            int numSecs = Math.min(snapshotByteCounts.length, numSnapshotByteCounts);
            if (numSecs == 0) {
                return "analysing...";
            } else {
                return String.format(
                        "%skbps %skbps",
                        snapshotByteCount / 125,
                        longSnapshotByteCount / (125 * numSecs));
            }
        }
    }
}
