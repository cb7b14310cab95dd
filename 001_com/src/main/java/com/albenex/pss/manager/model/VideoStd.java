/*
 * Fixed catalogue of video standards, each with an integer id, frame size, display aspect ratio,
 * composite flag and MPEG ticks per frame. Each constructor registers its instance in STDS_BY_ID
 * under its id, and forInt and getAll read that table. The table is declared above the constants,
 * so it already exists while they are built during class initialization.
 */
package com.albenex.pss.manager.model;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.List;

public class VideoStd extends CodecSetting.IntegerCodecSetting {

    public static class Dar {
        /**
         * Zero width and height mark square pixels rather than a ratio, so code must not divide by
         * them.
         */
        public static final Dar SQUARE_PIXELS = new Dar(0, 0);
        public static final Dar SIXTEEN_BY_NINE = new Dar(16, 9);
        public static final Dar FOUR_BY_THREE = new Dar(4, 3);

        public final int width;
        public final int height;

        private Dar(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private static final long serialVersionUID = 1L;

    /**
     * Must stay declared before the constants, otherwise it is still null when their constructors
     * store into it. Length 14 covers ids 0 to 13, and slot 0 is left empty.
     */
    private static final VideoStd[] STDS_BY_ID = new VideoStd[14];

    private VideoStd(
            int videoStd,
            Boolean composite,
            Dimension size,
            Dar dar,
            int mpegTicksPerFrame,
            String name
    ) {
        super(videoStd, name);
        this.composite = composite;
        this.size = size;
        this.dar = dar;
        this.mpegTicksPerFrame = mpegTicksPerFrame;
        // The checks run only with assertions enabled. Without them, an id of 14 or more throws
        // ArrayIndexOutOfBoundsException, and a repeated id silently replaces the earlier entry.
        assert videoStd < STDS_BY_ID.length : "stdsById array not big enough"; //$NON-NLS-1$
        assert STDS_BY_ID[videoStd] == null : "Multiple vstds for id " + videoStd; //$NON-NLS-1$
        STDS_BY_ID[videoStd] = this;
    }

    public final Dimension size;
    public final Boolean composite;
    public final Dar dar;

    /**
     * Ticks on the 90 kHz MPEG clock: 90000 / 3600 = 25 fps, 90000 / 3003 ≈ 29.97 fps and 90000 /
     * 6006 ≈ 14.99 fps.
     */
    public final int mpegTicksPerFrame;

    public static final VideoStd
        PAL = new VideoStd(1, true, new Dimension(720, 576), Dar.FOUR_BY_THREE, 3600, "PAL"), //$NON-NLS-1$
        NTSC = new VideoStd(2, true, new Dimension(720, 480), Dar.FOUR_BY_THREE, 3003, "NTSC"), //$NON-NLS-1$
        DV_720P_25 = new VideoStd(3, false, new Dimension(1280, 720), Dar.SQUARE_PIXELS, 3600, "720p@25"), //$NON-NLS-1$
        DV_720P_30 = new VideoStd(4, false, new Dimension(1280, 720), Dar.SQUARE_PIXELS, 3003, "720p@30"), //$NON-NLS-1$
        DV_720P_15 = new VideoStd(5, false, new Dimension(1280, 720), Dar.SQUARE_PIXELS, 6006, "720p@15"), //$NON-NLS-1$
        DV_656P_25 = new VideoStd(6, false, new Dimension(1152, 656), Dar.SQUARE_PIXELS, 3600, "656p@25"), //$NON-NLS-1$
        DV_656P_30 = new VideoStd(7, false, new Dimension(1152, 656), Dar.SQUARE_PIXELS, 3003, "656p@30"), //$NON-NLS-1$
        DV_656P_15 = new VideoStd(8, false, new Dimension(1152, 656), Dar.SQUARE_PIXELS, 6006, "656p@15"), //$NON-NLS-1$
        DV_1056x720_25 = new VideoStd(9, false, new Dimension(1056, 720), Dar.SQUARE_PIXELS, 3600, "1056x720@25"), //$NON-NLS-1$
        DV_1056x720_30 = new VideoStd(10, false, new Dimension(1056, 720), Dar.SQUARE_PIXELS, 3003, "1056x720@30"), //$NON-NLS-1$
        DV_1056x720_15 = new VideoStd(11, false, new Dimension(1056, 720), Dar.SQUARE_PIXELS, 6006, "1056x720@15"), //$NON-NLS-1$
        DV_1080P_30 = new VideoStd(12, false, new Dimension(1920, 1080), Dar.SQUARE_PIXELS, 3003, "1080p@30"), //$NON-NLS-1$
        DV_1080P_25 = new VideoStd(13, false, new Dimension(1920, 1080), Dar.SQUARE_PIXELS, 3600, "1080p@25"); //$NON-NLS-1$

    public Boolean isComposite() {
        return composite;
    }

    public Dimension getSize() {
        return size;
    }

    /**
     * Returns null for a negative or too-large id, and also for id 0, whose slot is empty.
     */
    public static VideoStd forInt(int videoStd) {
        if (videoStd >= 0 && videoStd < STDS_BY_ID.length) {
            return STDS_BY_ID[videoStd];
        }
        return null;
    }

    public static List<VideoStd> getAll() {
        // subList(1, 14) skips the empty slot 0 and yields the 13 standards. It is a fixed-size
        // view backed by the table itself.
        return Arrays.asList(STDS_BY_ID).subList(1, STDS_BY_ID.length);
    }
}
