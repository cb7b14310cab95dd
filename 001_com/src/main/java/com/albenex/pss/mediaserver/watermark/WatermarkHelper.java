package com.albenex.pss.mediaserver.watermark;

import java.awt.Dimension;

public class WatermarkHelper {

    /**
     * Smallest allowed watermark height in pixels.
     */
    private static final double MIN_WATERMARK_SIZE = 9D;
    private static final double FONT_ADJUST_PORTRAIT = 0.61;

    private WatermarkHelper() {
    }

    /**
     * Returns the font height as a fraction of video height; 0.033 if size or dimensions are
     * unknown.
     */
    public static double calculateActualFontSize(Watermark watermark, Dimension videoDimension) {
        if (watermark.fontSize == null || videoDimension == null) {
            return 0.033; //3.3% of the video height
        }
        double actualFontSize = watermark.fontSize.getValue();
        if (videoDimension.width < videoDimension.height) {
            // Sizes are relative to the video height, so scale the font down for portrait videos
            actualFontSize = actualFontSize * FONT_ADJUST_PORTRAIT;
        }
        // Floor applies only above 9 pixels, where it stays under the full height; on 360 pixels,
        // SMALL 0.035 (12.6 px) stays, but a portrait 0.0214 is raised to 0.025 (9 px).
        if (videoDimension.height > MIN_WATERMARK_SIZE) {
            actualFontSize = Math.max(actualFontSize, MIN_WATERMARK_SIZE / videoDimension.height); //Watermarks should never be smaller than 9 pixels high
        }
        return actualFontSize;
    }

    /**
     * Pixel gap: height times font fraction times line spacing; 1080 × 0.05 × 1.5 gives 81.
     */
    public static double calculateActualLineSpace(double lineSpace, double fontSize, Dimension videoDimension) {
        if (videoDimension == null) {
            return 0.0D;
        }
        return videoDimension.height * fontSize * lineSpace;
    }

}
