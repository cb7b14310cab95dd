/*
 * Watches the video timestamps of a stream of QBox headers to judge whether frames were lost. The
 * first video box with meta info sets the expected frame duration. After a warm-up of leading
 * frames, each frame's CTS delta feeds a histogram and a list of frame-skip runs. Each second of
 * ticks is also checked against a fraction of the expected rate. hasFrameLoss reports the verdict,
 * and getDebugOutput renders the gathered statistics.
 */
package com.albenex.pss.qbox;

import com.albenex.pss.util.Ternary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class PssFrameRateChecker {
    public Ternary hasFrameLoss(){
        return hasFrameLoss;
    }
    /**
     * Resets only the histogram, the skip runs and the skip flag; frame counts, the period timers,
     * criticalCount and the verdict keep their values.
     */
    public void clear() {
        histogram.clear();
        frameSkips.clear();
        lastFrameSkippped = false;

    }
    public void addQBox(QBoxHeader header, QBox qbox, byte[] data) throws IOException {
        if (header == null)
            return;
        // acceptableFramerate stays 0 until the first full period is evaluated, so until then each
        // video meta-info box replaces the base frame duration.
        if (acceptableFramerate == 0 && header.hasSampleMetaInfo() && header.isVideo()) {
            if (qbox == null) {
                // With no parsed box, the raw bytes are parsed here; a malformed box is ignored
                // and the whole call returns early.
                try {
                    qbox = QBoxReader.readQBoxContainer(data);
                } catch (MalformedQBoxException e) {
                    return;
                }
            }
            QBoxMetaInfo qbm = qbox.getMetaInfo();
            baseFrameticks = qbm.getFrameticks();
            // For example, frameticks 3600 gives 90000 / 3600 = 25 fps; zero frameticks leaves the
            // base rate at 0.
            baseFramerate = baseFrameticks == 0 ? 0: MPEG_TICKS_PER_SEC / baseFrameticks ;
        }

        if(header.isVideoSampleCts()) {
            // previousVideoTimestamp is still updated for the skipped frames, so the first counted
            // delta is measured against a real timestamp.
            if(++videoFrameCount>SKIP_LEADING_FRAMES_COUNT) { // skip the first few frames
                if(hasFrameLoss==Ternary.OTHER)
                    hasFrameLoss=Ternary.FALSE;
                periodFrameCount++;
                long delta = header.getSampleCts() - previousVideoTimestamp;
                periodTimer += delta;
                addHistogramEntry(delta);
                // With base frameticks 3600, any delta above 4320 ticks starts a skip run, each
                // further large delta extends that run, and the first normal delta ends it.
                if (!lastFrameSkippped && delta > baseFrameticks  * FRAME_SKIP_TOLERANCE) {
                    frameSkips.add(new FrameSkipPeriod(videoFrameCount, delta));
                    lastFrameSkippped = true;
                } else if (lastFrameSkippped && delta <= baseFrameticks  * FRAME_SKIP_TOLERANCE) {
                    lastFrameSkippped = false;
                } else if(lastFrameSkippped && delta > baseFrameticks  * FRAME_SKIP_TOLERANCE) {
                    frameSkips.get(frameSkips.size()-1).addFrame(delta);
                }
                // count the frames per second, compare to the reported framerate*FRAMERATE_PERCENTAGE_CRITICAL and
                // determine if we have the 'vast' amount of frames reported to be present
                if(periodTimer>=MPEG_TICKS_PER_SEC) {
                    double ratio = periodTimer / (double)MPEG_TICKS_PER_SEC;
                    // For example, at 25 fps over a 99000-tick period the ratio is 1.1, so 25 *
                    // 1.1 * 0.10 = 2.75 frames; a period with only 2 frames counts as critical.
                    acceptableFramerate = baseFramerate * ratio * FRAMERATE_PERCENTAGE_CRITICAL; // 10% of reported framerate is a critically low framerate
                    if(acceptableFramerate>0 && periodFrameCount < acceptableFramerate) {
                        // increase a counter
                        criticalCount++;
                        // criticalCount is not reset between periods, and once the verdict is TRUE
                        // it stays TRUE.
                        if(criticalCount>=CRITICAL_FAIL_LIMIT) {
                            hasFrameLoss = Ternary.TRUE;
                        }
                    }
                    periodFrameCount = 0;
                    periodTimer = 0;
                }
            }
            previousVideoTimestamp = header.getSampleCts();
        }
    }

    public String getDebugOutput() {
        StringBuilder debug = new StringBuilder();

        debug.append("Frame skip periods: "+frameSkips.size()+"\n");
        for (FrameSkipPeriod p: frameSkips) {
            debug.append(String.format("start: %6s, no. frames: %3s, ticks: %6s, fps: %6.2f\n", p.getStart(), p.getFrames(), p.getTicks(), p.getFps()));
        }
        debug.append("\nHistogram:\n");
        for (Map.Entry<Long, Integer> entry : histogram.entrySet()) {
            // Each line shows the delta in hex, that delta in milliseconds (1000 * delta / 90000,
            // integer division), the equivalent fps and how often it occurred.
            debug.append(String.format("delta: %08x, ticks: %6s ms, fps: %6.2f, count: %s\n", entry.getKey(), (1000 * entry.getKey() / MPEG_TICKS_PER_SEC), (entry.getKey() == 0 ? 0 : ( MPEG_TICKS_PER_SEC / (double) entry.getKey())), entry.getValue()));
        }
        return debug.toString();
    }

    private void addHistogramEntry(long delta) {
        if (histogram.containsKey(delta)) {
            histogram.put(delta, histogram.get(delta) + 1);
        } else {
            histogram.put(delta, 1);
        }
    }

    /**
     * A run of consecutive over-long deltas, starting at the video frame number where it began,
     * with the number of frames and the total ticks.
     */
    private class FrameSkipPeriod {
        public FrameSkipPeriod (int start, long ticks) {
            frames++;
            this.start = start;
            this.ticks = ticks;
        }
        public void addFrame(long ticks) {
            frames++;
            this.ticks += ticks;
        }
        public int getFrames() {
            return frames;
        }
        public int getStart(){
            return start;
        }
        public long getTicks() { return ticks; }
        public double getFps() {
            return ticks == 0 ? 0 : MPEG_TICKS_PER_SEC / (double)ticks;
        }
        private int start;
        private int frames;
        private long ticks;
    }

    private static final int SKIP_LEADING_FRAMES_COUNT = 25;
    private static final int MPEG_TICKS_PER_SEC=90000;
    private static final double FRAMERATE_PERCENTAGE_CRITICAL=0.10; // 10% of reported framerate
    private static final double FRAME_SKIP_TOLERANCE=1.2; // 20% more latency gets detected as a frame skip
    private static final int CRITICAL_FAIL_LIMIT=3;

    /**
     * OTHER until the first video frame past the warm-up, then FALSE, then TRUE after three
     * critical periods.
     */
    private Ternary hasFrameLoss=Ternary.OTHER;
    private int videoFrameCount=0;
    private long previousVideoTimestamp=0;
    private double acceptableFramerate=0;
    private long periodTimer=0;
    private int periodFrameCount = 0;
    private double baseFramerate;
    private double baseFrameticks;
    private TreeMap<Long, Integer> histogram = new TreeMap<Long, Integer>();
    private ArrayList<FrameSkipPeriod> frameSkips = new ArrayList<FrameSkipPeriod>();
    private boolean lastFrameSkippped = false;
    private int criticalCount=0;
}
