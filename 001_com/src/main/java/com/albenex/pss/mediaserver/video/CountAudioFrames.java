/*
 * Loads the fragmented MP4 file named by the single argument fully into memory and walks its
 * top-level boxes, descending into each movie fragment and its track fragments. A running media
 * time starts from the first base media decode time seen, and each track-run sample adds its
 * duration to that time, to a duration total and to a sample count. Later decode times are checked
 * against the running time, so a mismatch reports a jump. The summary compares the decode-time
 * span and the summed durations with an expected 1024 ticks per sample. Unexpected boxes are
 * reported on stderr and otherwise skipped.
 */
package com.albenex.pss.mediaserver.video;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.FileTypeBox;
import com.coremedia.iso.boxes.fragment.MovieFragmentBox;
import com.coremedia.iso.boxes.fragment.MovieFragmentHeaderBox;
import com.coremedia.iso.boxes.fragment.TrackFragmentBaseMediaDecodeTimeBox;
import com.coremedia.iso.boxes.fragment.TrackFragmentBox;
import com.coremedia.iso.boxes.fragment.TrackFragmentHeaderBox;
import com.coremedia.iso.boxes.fragment.TrackRunBox;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.mp4.Mp4BoxParser;
import com.albenex.pss.util.mp4.MyMemoryDataSourceImpl;
import com.albenex.pss.util.mp4.PssMediaDataBox;

import java.io.File;

public class CountAudioFrames {

    /**
     * Reports sample counts, durations and timing gaps of a fragmented MP4 file.
     */
    public static void main(String args[]) {
        if (args.length != 1) {
            System.err.println("Usage: CountAudioFrames <filename>");
            return;
        }
        try {
            byte[] fileBytes = IoUtil.readFile(new File(args[0]));
            try (IsoFile isoFile = new IsoFile(new MyMemoryDataSourceImpl(fileBytes), Mp4BoxParser.get())) {
                int sampleCount = 0;
                // -1 means no decode time has been seen yet; until one is, trun durations are
                // still added onto currTime's starting -1.
                long baseTime = -1;
                long currTime = -1;
                long totalDuration = 0;
                for (Box box : isoFile.getBoxes()) {
                    if (box instanceof MovieFragmentBox) {
                        MovieFragmentBox moof = (MovieFragmentBox) box;
                        for (Box mfbox : moof.getBoxes()) {
                            if (mfbox instanceof MovieFragmentHeaderBox) {
                                // The fragment header carries nothing that is counted here.
                                continue;
                            }
                            if (mfbox instanceof TrackFragmentBox) {
                                TrackFragmentBox traf = (TrackFragmentBox)mfbox;
                                // Reset for each track fragment, so a trun is counted only if a
                                // tfhd came before it in the same traf.
                                TrackFragmentHeaderBox tfhd = null;
                                for (Box tfbox : traf.getBoxes()) {
                                    if (tfbox instanceof TrackFragmentHeaderBox) {
                                        tfhd = (TrackFragmentHeaderBox) tfbox;
                                    } else if (tfbox instanceof TrackFragmentBaseMediaDecodeTimeBox) {
                                        TrackFragmentBaseMediaDecodeTimeBox tfdt = (TrackFragmentBaseMediaDecodeTimeBox) tfbox;
                                        if (baseTime == -1) {
                                            currTime = tfdt.getBaseMediaDecodeTime();
                                            baseTime = currTime;
                                        } else if (currTime != tfdt.getBaseMediaDecodeTime()) {
                                            System.err.println("Media time jumped from " + currTime + " to " + tfdt.getBaseMediaDecodeTime());
                                            currTime = tfdt.getBaseMediaDecodeTime();
                                        }
                                    } else if (tfbox instanceof TrackRunBox) {
                                        TrackRunBox trun = (TrackRunBox)tfbox;
                                        if (tfhd == null) {
                                            System.err.println("trun with no tfhd - ignoring");
                                        } else {
                                            for (TrackRunBox.Entry entry : trun.getEntries()) {
                                                // Uses the per-sample duration when the run carries
                                                // one, otherwise the default from the fragment
                                                // header.
                                                long duration = trun.isSampleDurationPresent() ? entry.getSampleDuration() : tfhd.getDefaultSampleDuration();
                                                currTime += duration;
                                                totalDuration += duration;
                                                sampleCount++;
                                            }
                                        }
                                    } else {
                                        System.err.println("Unexpected traf box " + tfbox.getType());
                                    }
                                }
                            } else {
                                System.err.println("Unexpected moof box " + mfbox.getType());
                            }
                        }
                    } else if (box instanceof PssMediaDataBox) {
                        // Expected; nothing to count
                    } else if (box instanceof FileTypeBox) {
                        // Expected; nothing to count
                    } else {
                        System.err.println("Unexpected outer box " + box.getType());
                    }
                }
                System.out.println("Media time:       " + baseTime + " -> " + currTime + " (+" + (currTime - baseTime) + ")");
                System.out.println("Sample count:     " + sampleCount);
                System.out.println("Sample durations: " + totalDuration);
                // Assumes 1024 ticks per sample, so 10 samples expect 10240.
                System.out.println("Expected duration:" + (sampleCount * 1024));
                System.out.println("Duration gaps:    " + ((sampleCount * 1024) - totalDuration));
                // This is nonzero only when decode-time jumps moved currTime. With base 0, one
                // forward jump of 1024 and summed durations of 10240, the span is 11264 and the
                // gap is 1024.
                System.out.println("Trun Gaps:        " + ((currTime - baseTime) - totalDuration));
            }
        } catch (Throwable t) {
            // Any failure, including a read or parse error, ends the run with only a stack trace.
            t.printStackTrace(System.err);
        }
    }

}
