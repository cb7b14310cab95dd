/*
 * Holds a per-stream frame index built in advance: display timestamps in seconds, and each frame's
 * data position and size packed into one long. A video index also has a flag byte per frame and
 * optional decode-to-display offsets. Callers build a Video, Audio or Subtitle index and call
 * populate before any lookup. populate fills the shared fields through doPopulate, derives a
 * duration when none is given, and for video and audio sets the stream bit rate. Timestamps are
 * looked up by display index and packed values by decode index; the two differ only in a Video
 * index that keeps offsets. fixArraysForComplexGop puts decode-ordered timestamps and flags into
 * display order and returns offsets in the form Video.populate takes.
 */
package com.albenex.pss.mediaserver.video;

import java.io.IOException;
import java.util.Arrays;

public abstract class PrecomputedVideoFileIndex implements VideoFileIndex
{
    /**
     * The low three bits (DISPLAY_FLAGS) describe a frame in display order and the next two
     * (DECODE_FLAGS) in decode order; fixArraysForComplexGop moves only the display bits.
     */
    public static final byte DISPLAY_SYNC_POINT = 0x01;
    public static final byte DISPLAY_IFRAME = 0x02;
    public static final byte DISPLAY_SEGMENT_START = 0x04;
    public static final byte DISPLAY_FLAGS = 0x07;
    public static final byte DECODE_SYNC_POINT = 0x08;
    public static final byte DECODE_DISCARDABLE = 0x10;
    public static final byte DECODE_FLAGS = 0x18;
    /**
     * A packed long holds the position in its low 39 bits and the size in the 25 bits above.
     * Positions up to 549755813887 and sizes up to 33554431 fit, and the size's top bit is the
     * long's sign bit.
     */
    public static final int POSITION_BITS = 39;
    public static final int SIZE_BITS = 25;
    public static final long POSITION_MASK = (1L << POSITION_BITS) - 1;
    public static final long SIZE_MASK = (1L << SIZE_BITS) - 1;
    public static final long SIZE_SHIFT = POSITION_BITS;

    /** Encode position and max size of container frame data into a long. Both size and position, though they might be
      * large, must be positive only. */
    public static long encodePositionAndSize(long position, long size) throws IOException
    {
        // A negative or oversized value loses bits under the mask and is rejected; position 1000
        // and size 500 pack to 1000 | (500 << 39).
        if ((position & POSITION_MASK) != position)
            throw new IOException("Offset in file for frame (" + position + ") exceeds maximum supported file size of " +
                                  POSITION_MASK);
        if ((size & SIZE_MASK) != size)
            throw new IOException("Size of frame in file (" + size + ") exceeds maximum supported frame size of " +
                                  SIZE_MASK);
        return position | (size << SIZE_SHIFT);
    }

    public abstract void populate(Double fileDuration, int size, double[] timestamps,
                                  long[] qboxPositionsAndContainerSizes, byte[] flags,
                                  byte[] decodeToDisplayOffsets);


    protected double duration;
    protected int size;
    protected double[] timestamps;
    protected long[] qboxPositionsAndContainerSizes;

    /**
     * Stores references to the caller's arrays, not copies; Video keeps its flags and offsets
     * itself.
     */
    protected void doPopulate(double duration, int size, double[] timestamps, long[] qboxPositionsAndContainerSizes,
                              @SuppressWarnings("UnusedParameters") byte[] flags,
                              @SuppressWarnings("UnusedParameters") byte[] decodeToDisplayOffsets)
    {
        assert(flags == null);
        assert(decodeToDisplayOffsets == null);
        this.duration = duration;
        this.size = size;
        this.timestamps = timestamps;
        this.qboxPositionsAndContainerSizes = qboxPositionsAndContainerSizes;
    }

    @SuppressWarnings("SameReturnValue")
    public boolean acceptsDecodeToDisplayOffsets() { return false; }


    @Override
    public Double getVideoDuration() { return duration; }

    @Override
    public int getSize() { return size; }

    @Override
    public int findDisplayIndex(double time)
    {
        // Returns the last frame whose timestamp is not after time, or -1 before the first frame
        // or when the index is empty; timestamps must be ascending.
        if (size == 0) return -1;
        int index = Arrays.binarySearch(timestamps, time);
        if (index >= 0) return index;
        // On a miss, binarySearch returns -(insertion point) - 1, so this gives insertion point -
        // 1. With timestamps 0, 1, 2 and time 1.5 the search returns -3 and the result is 1.
        return -(index+2);
    }

    @Override
    public double getDisplayTimestamp(int displayIndex) { return timestamps[displayIndex]; }

    @Override
    public long getFrameDataPosition(int decodeIndex)
    {
        return qboxPositionsAndContainerSizes[decodeIndex] & POSITION_MASK;
    }

    @Override
    public int getFrameDataSize(int decodeIndex)
    {
        // The arithmetic shift copies the sign bit, so the mask is needed to keep large sizes
        // positive.
        return (int)((qboxPositionsAndContainerSizes[decodeIndex] >> SIZE_SHIFT) & SIZE_MASK);
    }

    /**
     * Computes bits per second over the stream, so 250000 bytes over 10 s gives 200000. A duration
     * under 1 s is raised to 1 s in the field itself, and getVideoDuration then reports that
     * value.
     */
    protected double computeBitRate()
    {
        long totalSampleSize = 0;
        for (int i = 0; i < size; ++i) totalSampleSize += getFrameDataSize(i);
        if (duration < 1.0) duration = 1.0;
        return (totalSampleSize * 8.0) / duration;
    }

    public static class Video extends PrecomputedVideoFileIndex implements VideoFileVideoIndex
    {
        private final VideoStreamMetadata meta;
        private byte[] flags;
        private byte minDecodeToDisplayOffset;
        private byte maxDecodeToDisplayOffset;
        private byte[] decodeToDisplayOffsets;

        public Video(VideoStreamMetadata videoMeta) { meta = videoMeta; }
        @Override public VideoStreamMetadata getVideoMeta() { return meta; }

        @Override
        public boolean acceptsDecodeToDisplayOffsets() { return true; }

        @Override
        public void populate(Double fileDuration, int size, double[] timestamps, long[] qboxPositionsAndContainerSizes,
                             byte[] flags,
                             byte[] decodeToDisplayOffsets)
        {
            // Flags and offsets are passed as null because Video stores them in its own fields.
            doPopulate(computeDuration(meta, fileDuration, size, timestamps), size, timestamps,
                       qboxPositionsAndContainerSizes, null, null);
            this.flags = flags;
            byte minOffset = 0, maxOffset = 0;
            if (decodeToDisplayOffsets != null)
            {
                meta.reorderedFrames = true;
                for (int i = 0; i < decodeToDisplayOffsets.length; ++i)
                {
                    if (decodeToDisplayOffsets[i] < minOffset) minOffset = decodeToDisplayOffsets[i];
                    if (decodeToDisplayOffsets[i] > maxOffset) maxOffset = decodeToDisplayOffsets[i];
                }
            }

            //
            // Add DISPLAY_SEGMENT_START flags:
            //
            if (size > 0)
            {
                // Walks the display sync points and accepts one only if it is at least 1.8 s after
                // the last accepted one. The first accepted point is flagged at once, and each
                // later one when the next is accepted. The last one is flagged only if at least
                // 1.8 s remain before the duration. With sync points at 0, 1, 2 and 4 s and
                // duration 5 s, the flags land on 0 s and 2 s.
                int segStartIndex = -1;
                double minSegEnd = -10.0;
                for (int i = 0; i < size; ++i)
                {
                    if ((flags[i] & DISPLAY_SYNC_POINT) != 0)
                    {
                        double t = timestamps[i];
                        if (t < minSegEnd) continue;
                        flags[segStartIndex >= 0 ? segStartIndex : i] |= DISPLAY_SEGMENT_START;
                        segStartIndex = i;

                        // The next segment may not start less than 1.8 seconds after this one
                        minSegEnd = t + 1.8;
                    }
                }
                if ((duration >= minSegEnd) && (segStartIndex >= 0)) flags[segStartIndex] |= DISPLAY_SEGMENT_START;
            }

            // Offsets that form a permutation sum to zero, so any reordering has both a negative
            // and a positive entry. Otherwise the array is dropped and both index lookups return
            // their input.
            if ((minOffset == 0) || (maxOffset == 0)) decodeToDisplayOffsets = null;
            this.decodeToDisplayOffsets = decodeToDisplayOffsets;
            minDecodeToDisplayOffset = minOffset;
            maxDecodeToDisplayOffset = maxOffset;
            if (meta != null) meta.setBps(computeBitRate());
        }

        @Override
        public int getDecodeIndex(int displayIndex)
        {
            if ((decodeToDisplayOffsets == null) || (displayIndex >= size) || (displayIndex < 0)) return displayIndex;
            // Decode index d shows at d + offset[d], and offsets lie between min and max, so only
            // decode indexes from displayIndex - max to displayIndex - min can match. With min -1,
            // max 2 and displayIndex 5, that is 3 to 6.
            int start = Math.max(0, displayIndex - maxDecodeToDisplayOffset);
            int end = Math.min(size - 1, displayIndex - minDecodeToDisplayOffset);
            for (int decodeIndex = start; decodeIndex <= end; ++decodeIndex)
            {
                int thisDisplayIndex = decodeIndex + decodeToDisplayOffsets[decodeIndex];
                if (thisDisplayIndex == displayIndex) return decodeIndex;
            }
            // Reached when no decode index maps to displayIndex.
            throw new Error("Invalid displayIndex in getDecodeIndex");
        }

        @Override
        public int getDisplayIndex(int decodeIndex)
        {
            int displayIndex = decodeIndex;
            if (decodeToDisplayOffsets != null) displayIndex += decodeToDisplayOffsets[decodeIndex];
            return displayIndex;
        }

        @Override
        public boolean isDisplaySyncPoint(int index) { return (flags[index] & DISPLAY_SYNC_POINT) != 0; }

        @Override
        public boolean isDecodeSyncPoint(int index) { return (flags[index] & DECODE_SYNC_POINT) != 0; }

        @Override
        public boolean isDisplayIFrame(int index) { return (flags[index] & DISPLAY_IFRAME) != 0; }

        @Override
        public boolean isDisplaySegmentStartFrame(int index) { return (flags[index] & DISPLAY_SEGMENT_START) != 0; }

        @Override
        public boolean isDiscardableFrame(int index) { return (flags[index] & DECODE_DISCARDABLE) != 0; }


        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("Video Index: %s\n", size));
            for (int i = 0; i < Math.min(30, size); ++i)
            {
                sb.append(String.format("  %.3f: %08x +%08x %s %s%s%s\n", timestamps[i], getFrameDataPosition(i),
                                        getFrameDataSize(i), getDecodeIndex(i), (flags[i] & DISPLAY_SYNC_POINT) != 0 ?
                                        "VSYNC " : "", (flags[i] & DECODE_SYNC_POINT) != 0 ? "DI " : "",
                                        (flags[i] & DISPLAY_IFRAME) != 0 ? "VI" : "",
                                        (flags[i] & DECODE_DISCARDABLE) != 0 ? "DB" : ""));
            }
            return sb.toString();
        }

        private static double computeDuration(VideoStreamMetadata meta, Double duration, int size, double[] timestamps)
        {
            if (duration != null) return duration;
            if (size == 0) return 0.0;
            // Without a file duration, one frame period is added to the last timestamp, so a last
            // frame at 9.96 s at 25 fps gives 10.0 s.
            return timestamps[size - 1] + 1.0 / meta.fps;
        }
    }

    /**
     * Index without reordering or frame types: decode and display indexes match, and every frame
     * is a sync point, I-frame and segment start, never discardable.
     */
    public static abstract class Simple extends PrecomputedVideoFileIndex
    {
        @Override
        public void populate(Double fileDuration, int size, double[] timestamps, long[] qboxPositionsAndContainerSizes,
                             @SuppressWarnings("UnusedParameters") byte[] flags, byte[] decodeToDisplayOffsets)
        {
            doPopulate(computeDuration(fileDuration, size, timestamps), size, timestamps,
                       qboxPositionsAndContainerSizes, null, decodeToDisplayOffsets);
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("Index: %s\n", size));
            for (int i = 0; i < Math.min(30, size); ++i)
                sb.append(String.format("  %.3f: %08x +%08x\n", timestamps[i], getFrameDataPosition(i),
                                        getFrameDataSize(i)));
            return sb.toString();
        }

        private static double computeDuration(Double duration, int size, double[] timestamps)
        {
            if (duration != null) return duration;
            if (size == 0) return 0.0;
            return timestamps[size - 1] + 0.1;
        }

        @Override public int getDecodeIndex(int index) { return index; }
        @Override public int getDisplayIndex(int decodeIndex) { return decodeIndex; }

        @Override public boolean isDisplaySyncPoint(@SuppressWarnings("UnusedParameters") int index) { return true; }
        @Override public boolean isDecodeSyncPoint(@SuppressWarnings("UnusedParameters") int index) { return true; }
        @Override public boolean isDisplayIFrame(@SuppressWarnings("UnusedParameters") int index) { return true; }
        @Override public boolean isDisplaySegmentStartFrame(int nextSyncIndex) { return true; }
        @Override public boolean isDiscardableFrame(@SuppressWarnings("UnusedParameters") int index) { return false; }
    }

    public static class Audio extends Simple implements VideoFileAudioIndex
    {
        private final AudioStreamMetadata meta;

        public Audio(AudioStreamMetadata meta) { this.meta = meta; }

        @Override
        public void populate(Double fileDuration, int size, double[] timestamps, long[] qboxPositionsAndContainerSizes,
                             byte[] flags, byte[] decodeToDisplayOffsets)
        {
            super.populate(fileDuration, size, timestamps, qboxPositionsAndContainerSizes, flags,
                           decodeToDisplayOffsets);
            if (meta != null) meta.setBps(computeBitRate());
        }

        @Override public AudioStreamMetadata getAudioMeta() { return meta; }
    }

    public static class Subtitle extends Simple implements VideoFileSubtitleIndex
    {
        private final SubtitleStreamMetadata meta;

        public Subtitle(SubtitleStreamMetadata meta) { this.meta = meta; }

        @Override public SubtitleStreamMetadata getSubtitleMeta() { return meta; }
    }

    /**
     * Sorts decode-ordered timestamps into display order by swapping neighbours, stepping back
     * after each swap. For each display slot it tracks how far away that frame's decode index is,
     * then returns the inverse offsets. Example: 0, 0.12, 0.04, 0.08 become 0, 0.04, 0.08, 0.12,
     * with display offsets 0, 1, 1, -2 and returned offsets 0, 2, -1, -1.
     */
    public static byte[] fixArraysForComplexGop(double[] timestamps, byte[] flags, int size) throws IOException
    {
        byte[] displayIndexToDecodeIndexOffset = new byte[size];

        for (int i = 1; i < size; )
        {
            double dt1 = timestamps[i - 1];
            double dt2 = timestamps[i];
            if (dt1 > dt2)
            {
                // Swap adjacent frames in display order:
                timestamps[i - 1] = dt2;
                timestamps[i] = dt1;
                byte ditodio1 = displayIndexToDecodeIndexOffset[i - 1];
                byte ditodio2 = displayIndexToDecodeIndexOffset[i];
                // These checks keep every offset within -127..127, so negating it below still fits
                // a byte.
                if (ditodio1 == Byte.MIN_VALUE + 1)
                    throw new IOException("Display to decode offset exceeds " + (Byte.MIN_VALUE + 1));
                if (ditodio2 == Byte.MAX_VALUE)
                    throw new IOException("Display to decode offset exceeds " + Byte.MAX_VALUE);
                displayIndexToDecodeIndexOffset[i - 1] = (byte)(ditodio2 + 1);
                displayIndexToDecodeIndexOffset[i] = (byte)(ditodio1 - 1);

                // Display bits move with the timestamps, while decode bits stay at their decode
                // index. A display sync point on the earlier slot stays there instead of moving
                // with its frame.
                int flags1 = flags[i - 1] & PrecomputedVideoFileIndex.DISPLAY_FLAGS;
                int flags2 = flags[i] & PrecomputedVideoFileIndex.DISPLAY_FLAGS;
                if ((flags1 & PrecomputedVideoFileIndex.DISPLAY_SYNC_POINT) != 0)
                {
                    flags1 &= ~ PrecomputedVideoFileIndex.DISPLAY_SYNC_POINT;
                    flags2 |= PrecomputedVideoFileIndex.DISPLAY_SYNC_POINT;
                }
                flags[i - 1] = (byte)((flags[i - 1] & (~ PrecomputedVideoFileIndex.DISPLAY_FLAGS)) | flags2);
                flags[i] = (byte)((flags[i] & (~ PrecomputedVideoFileIndex.DISPLAY_FLAGS)) | flags1);
                if (i > 1) --i;
            }
            else
                ++i;
        }

        byte[] decodeToDisplayOffsets = new byte[size];
        // Display slot d holds decode index d + o, so that decode index shows at offset -o.
        for (int i = 0; i < size; ++i) decodeToDisplayOffsets[i + displayIndexToDecodeIndexOffset[i]] =
                (byte)-displayIndexToDecodeIndexOffset[i];

        return decodeToDisplayOffsets;
    }


}
