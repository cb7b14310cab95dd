/*
 * Sums up the quality checks of a list of video files into a three-state verdict, counts of checks
 * and failures, and each video's start and end time. Each constructor that takes videos runs
 * assess once. The device constructor logs each unset, unknown or failing result. The single-file
 * constructor turns logging off because it never creates a log. toString and createLogOutput turn
 * the counts into text, and toIcon maps the verdict to one of three icons cached in a static array
 * shared by all instances. The static helpers judge single videos by the same frame-loss and audio
 * rules that assess uses.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.Ternary;
import com.albenex.pss.util.media.ResourceLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

public class QualityReport
    implements Serializable
{
    private static final Logger CLASS_LOGGER = Log.makeClassLogger();

    private static final long serialVersionUID = -5916806806588691004L;

    /**
     * The start and end time of one assessed video. A null time prints as "unknown".
     */
    public static class VideoInfo
        implements Serializable
    {
        private static final long serialVersionUID = -3911165620193455356L;

        public Date startTimestamp;
        public Date endTimestamp;

        public VideoInfo(Date startTimestamp, Date endTimestamp)
        {
            this.startTimestamp = startTimestamp;
            this.endTimestamp = endTimestamp;
        }

        @Override
        public String toString()
        {
            return "Start: " + (this.startTimestamp == null ? "unknown" : this.startTimestamp.toString())
                    + " - End: " + (this.endTimestamp == null ? "unknown" : this.endTimestamp.toString());
        }
    }

    /**
     * The index matches the verdict picked in toIcon: 0 for no verdict, 1 for passed and 2 for
     * failed.
     */
    private static final String[] iconPaths = {
        "com/albenex/pss/manager/resources/blank_16.png",
        "com/albenex/pss/manager/resources/ok_16.png",
        "com/albenex/pss/manager/resources/warning_16.png",
    };

    /**
     * Filled lazily by toIcon, so each image is loaded at most once per class.
     */
    private static final ImageIcon[] icons = new ImageIcon[iconPaths.length];

    /**
     * Transient, so a deserialized report has a null log. Logging happens only inside assess,
     * which only constructors call.
     */
    private transient Log log;
    /**
     * OTHER means no verdict: no video failed and none counted as a good sample.
     */
    Ternary passed = Ternary.OTHER;

    int totalVideos;
    int frameSkipChecksPerformed;
    int frameSkipFailures;
    int audioChecksPerformed;
    int audioFailures;

    ArrayList<VideoInfo> timestamps = new ArrayList<>();

    /**
     * An empty report with verdict OTHER and no videos, so isEmpty is true. The static toIcon uses
     * it for a null report.
     */
    public QualityReport()
    {
    }

    public QualityReport(Device device, List<VideoFile> videos)
    {
        this.log = Log.makeLog(CLASS_LOGGER, device.getLogId());
        this.assess(videos, true);
    }

    public QualityReport(VideoFile videoFile)
    {
        // Logging stays off here because this constructor never sets this.log, and any warn call
        // would fail on null.
        this.assess(Collections.singletonList(videoFile), false);
    }

    private void assess(List<VideoFile> videos, boolean logEnabled)
    {
        boolean failure = false;
        boolean goodSample = false;

        for (VideoFile v : videos)
        {
            // Times are recorded before the unset check, so every video appears in the log output,
            // even one that is skipped below.
            this.timestamps.add(new VideoInfo(v.getStartTimeStamp(), v.getEndTimeStamp()));

            // Check that we have results
            boolean unset = false;

            if (v.getHasFrameLoss() == null)
            {
                if (logEnabled)
                    this.log.warn("Frame loss result unset: %s", v);

                unset = true;
            }

            if (v.getHasAcceptableAudio() == null)
            {
                if (logEnabled)
                    this.log.warn("Audio result unset: %s", v);

                unset = true;
            }

            // A video with either result null is skipped completely. It still counts in
            // totalVideos but not in either check count, so toString reports it as untested.
            if (unset)
                continue;

            // Some results needn't break the quality report, but should be logged
            if (v.getHasFrameLoss() == Ternary.OTHER)
            {
                if (logEnabled)
                    this.log.warn("Frame loss result unknown: %s", v);
            }
            else
            {
                this.frameSkipChecksPerformed++;
            }

            if (v.getHasAcceptableAudio() == Ternary.OTHER)
            {
                if (logEnabled)
                    this.log.warn("Audio result unknown: %s", v);
            }
            else
            {
                this.audioChecksPerformed++;
            }

            // Frame loss TRUE or audio FALSE fails the video, and any one failing video makes the
            // whole report fail. A video can add to both failure counts.
            if (v.getHasFrameLoss().isTrue() || v.getHasAcceptableAudio().isFalse())
            {
                failure = true;

                if (v.getHasFrameLoss().isTrue())
                {
                    if (logEnabled)
                        this.log.error("Frame loss: %s", v);

                    this.frameSkipFailures++;
                }

                if (v.getHasAcceptableAudio().isFalse())
                {
                    if (logEnabled)
                        this.log.error("Audio failed: %s", v);

                    this.audioFailures++;
                }
            }
            else
            {
                // A good sample: one test passed and the other passed or is unknown
                goodSample = goodSample
                             || (v.getHasFrameLoss().isFalse() && v.getHasAcceptableAudio().isTrue())
                             || (v.getHasFrameLoss().isFalse() && v.getHasAcceptableAudio().isOther())
                             || (v.getHasFrameLoss().isOther() && v.getHasAcceptableAudio().isTrue());
            }
        }

        // Failure wins over good samples. For example, one clean video plus one with frame loss
        // gives FALSE. Videos that are all OTHER/OTHER or all skipped give OTHER.
        this.passed = failure ? Ternary.FALSE : (goodSample ? Ternary.TRUE : Ternary.OTHER);
        this.totalVideos = videos.size();
    }

    public Ternary getPassed()
    {
        return this.passed;
    }

    public boolean isEmpty()
    {
        // A report built from videos whose results were all unknown is not empty, because
        // totalVideos is non-zero.
        return this.passed == Ternary.OTHER && this.totalVideos == 0;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("Videos in latest trip assessed: " + this.totalVideos + "\n");

        sb.append("Video test: " + StringUtil.pluralise(this.frameSkipFailures,
                "passed",
                "1 failure",
                "%d failures"));
        // Untested is the total minus checks performed. For example, 5 videos with 3 frame-loss
        // checks adds " (2 untested)".
        if (this.frameSkipChecksPerformed < this.totalVideos)
        {
            sb.append(" (" + (this.totalVideos - this.frameSkipChecksPerformed) + " untested)");
        }
        sb.append("\n");

        sb.append("Audio test: " + StringUtil.pluralise(this.audioFailures,
                "passed",
                "audio quiet in 1 file",
                "audio quiet in %d files"));

        if (this.audioChecksPerformed < this.totalVideos)
        {
            sb.append(" (" + (this.totalVideos - this.audioChecksPerformed) + " untested)");
        }

        // Added whenever any audio check failed, after the untested note.
        if (this.audioFailures > 0)
        {
            sb.append(" - recorder used in quiet environment?");
        }

        return sb.toString();
    }

    public String createLogOutput()
    {
        // Log output must be all on one line.
        return this.passed + ": " + this.toString().replace("\n", "; ") + "; Videos: [" + StringUtil.cList(this.timestamps) + "]";
    }

    public ImageIcon toIcon()
    {
        // Locks the shared array so two threads cannot load and store the same slot at once.
        synchronized (icons)
        {
            int i = 0;

            // A null verdict falls back to index 0, the same as OTHER.
            if (this.passed != null)
            {
                if (this.passed.isTrue())
                {
                    i = 1;
                }
                else if (this.passed.isFalse())
                {
                    i = 2;
                }
            }

            ImageIcon icon = icons[i];

            if (icon == null)
            {
                icon = ResourceLoader.createIcon(iconPaths[i]);
                icons[i] = icon;
            }

            return icon;
        }
    }

    public static ImageIcon toIcon(QualityReport report)
    {
        // A null report shows the blank icon of an empty report.
        if (report == null)
            report = new QualityReport();

        return report.toIcon();
    }

    public static boolean videoFailsTest(VideoFile v)
    {
        // Unset results count as not failing, in line with assess skipping such videos.
        if (v.getHasFrameLoss() == null || v.getHasAcceptableAudio() == null)
            return false;

        return v.getHasFrameLoss().isTrue() || v.getHasAcceptableAudio().isFalse();
    }

    public static boolean videosHaveSameResults(VideoFile v1, VideoFile v2)
    {
        // Compares with ==, so two null results also count as the same.
        return v1.getHasFrameLoss() == v2.getHasFrameLoss() && v1.getHasAcceptableAudio() == v2.getHasAcceptableAudio();
    }

    public static String getVideoWarningParagraphs(VideoFile v)
    {
        StringBuilder warnings = new StringBuilder();

        if (v.getHasFrameLoss() == Ternary.TRUE)
            warnings.append("ERROR: Video test failed\n");

        if (v.getHasAcceptableAudio() == Ternary.FALSE)
            warnings.append("ERROR: Audio test failed - recorder used in quiet environment?\n");

        // Returns null rather than an empty string when neither test failed.
        return warnings.length() > 0 ? warnings.toString() : null;
    }

    public static String getVideoAuditText(VideoFile v)
    {
        List<String> msgs = new ArrayList<>();

        if (v.getHasFrameLoss() == Ternary.TRUE)
            msgs.add("Video test failed");

        if (v.getHasAcceptableAudio() == Ternary.FALSE)
            msgs.add("Audio test failed - recorder used in quiet environment?");

        // Returns null when neither test failed. Otherwise the messages are joined by
        // StringUtil.listC with "; ".
        return msgs.size() > 0 ? StringUtil.listC("; ", "; ", "", msgs) : null;
    }
}
