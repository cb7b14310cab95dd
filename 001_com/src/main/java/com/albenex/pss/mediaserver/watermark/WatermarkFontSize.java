package com.albenex.pss.mediaserver.watermark;

/**
 * Font sizes as a share of the video height.
 */
public enum WatermarkFontSize {
    SMALL(3.5), //Small has a default 3.5% of the screen
    MEDIUM(5.0), //Medium has a default 5.0% of the screen
    LARGE(10.0); //Large has a default 10.0% of the screen

    private final double value;

    /**
     * For example, 3.5 becomes 0.035.
     */
    WatermarkFontSize(double defaultSize) {
        // Stored as a fraction rather than a percentage
        this.value = defaultSize / 100.0d;
    }

    public double getValue() {
        return value;
    }
}
