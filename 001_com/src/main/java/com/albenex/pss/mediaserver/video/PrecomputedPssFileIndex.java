/*
 * Turns a QBox stream index into precomputed video and audio file indexes. Each create method
 * makes two passes over the entries. The first counts the entries of its kind so the arrays can be
 * sized exactly. The second fills them with timestamps in seconds, packed payload positions and
 * sizes, and frame flags for video. Entries keep their QBox index order and no reorder offsets are
 * passed, so decode order equals display order in the result.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.qbox.QBoxPssIndex;
import com.albenex.pss.qbox.QBoxPssIndex.QBoxPssIndexEntry;

import java.io.IOException;
import java.util.List;

public class PrecomputedPssFileIndex
{
    public static VideoFileVideoIndex createVideo(VideoStreamMetadata videoMeta, Double duration, QBoxPssIndex qboxIndex,
                                                  boolean qboxesHaveCrcs) throws IOException
    {
        List<QBoxPssIndexEntry> entries = qboxIndex.getEntries();
        int size = 0;
        int qboxIndexSize = entries.size();
        for (int i = 0; i < qboxIndexSize; ++i)
        {
            QBoxPssIndexEntry entry = entries.get(i);
            if (entry.isVideo()) ++size;
        }

        // Flag bytes start at 0, so frames that are not I-frames carry no sync or I-frame bits.
        double[] timestamps = new double[size];
        byte[] flags = new byte[size];
        long[] qboxPositionAndSizes = new long[size];

        int i = 0;
        for (int s = 0; s < qboxIndexSize; ++s)
        {
            QBoxPssIndexEntry entry = entries.get(s);
            if (entry.isVideo())
            {
                // Timestamps are in 90 kHz ticks; dividing by 90000 gives seconds, so 180000
                // becomes 2.0.
                timestamps[i] = entry.getTimestamp() / 90000.0;
                // An I-frame is marked as a sync point for both display and decoding, and as a
                // display I-frame.
                if (entry.isIFrame())
                    flags[i] = (byte)(PrecomputedVideoFileIndex.DISPLAY_SYNC_POINT | PrecomputedVideoFileIndex.DISPLAY_IFRAME |
                                                                    PrecomputedVideoFileIndex.DECODE_SYNC_POINT);
                qboxPositionAndSizes[i] = computeAndEncodeBoxPayloadPositionAndSize(entry, qboxesHaveCrcs);
                ++i;
            }
        }

        PrecomputedVideoFileIndex.Video index = new PrecomputedVideoFileIndex.Video(videoMeta);
        // Null offsets keep decode order equal to display order; populate also marks segment
        // starts in this flags array and sets the stream bit rate.
        index.populate(duration, size, timestamps, qboxPositionAndSizes, flags, null);
        return index;
    }

    public static VideoFileAudioIndex createAudio(AudioStreamMetadata audioMeta, Double duration, QBoxPssIndex qboxIndex,
                                                  boolean qboxesHaveCrcs) throws IOException
    {
        List<QBoxPssIndexEntry> entries = qboxIndex.getEntries();
        int size = 0;
        int qboxIndexSize = entries.size();
        for (int i = 0; i < qboxIndexSize; ++i)
        {
            QBoxPssIndexEntry entry = entries.get(i);
            if (entry.isAudio()) ++size;
        }

        double[] timestamps = new double[size];
        long[] qboxPositionAndSizes = new long[size];

        int i = 0;
        for (int s = 0; s < qboxIndexSize; ++s)
        {
            QBoxPssIndexEntry entry = entries.get(s);
            if (entry.isAudio())
            {
                timestamps[i] = entry.getTimestamp() / 90000.0;
                qboxPositionAndSizes[i] = computeAndEncodeBoxPayloadPositionAndSize(entry, qboxesHaveCrcs);
                ++i;
            }
        }

        PrecomputedVideoFileIndex.Audio index = new PrecomputedVideoFileIndex.Audio(audioMeta);
        // Audio gets no flag array; the Simple index treats every entry as a sync point.
        index.populate(duration, size, timestamps, qboxPositionAndSizes, null, null);
        return index;
    }


    /**
     * The payload starts 24 bytes into the box, and its size is the container size minus 24, or
     * minus 28 when boxes carry CRCs. For example, a box at 1000 with container size 1024 gives
     * position 1024 and size 1000, or 996 with CRCs. An IOException is thrown when either value
     * does not fit the packed form.
     */
    private static long computeAndEncodeBoxPayloadPositionAndSize(QBoxPssIndexEntry entry, boolean framesHaveCrcs)
            throws IOException
    {
        long entryPosition = entry.getPosition() + 24;
        long entrySize = entry.getContainerSize() - (framesHaveCrcs ? 28 : 24);
        return PrecomputedVideoFileIndex.encodePositionAndSize(entryPosition, entrySize);
    }
}
