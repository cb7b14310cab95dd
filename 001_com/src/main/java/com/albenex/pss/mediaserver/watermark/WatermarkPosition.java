/*
 * Nine placements, each encoding its sides as bit flags: left 1<<8, right 1<<9, top 1<<10, bottom
 * 1<<11, and none for the centre.
 */
package com.albenex.pss.mediaserver.watermark;

public enum WatermarkPosition {

    TOP_LEFT(1 << 8 | 1 << 10),
    TOP_MIDDLE(1 << 10),
    TOP_RIGHT(1 << 9 | 1 << 10),
    CENTRE_LEFT(1 << 8),
    CENTRE_MIDDLE(0),
    CENTRE_RIGHT(1 << 9),
    BOTTOM_LEFT(1 << 8 | 1 << 11),
    BOTTOM_MIDDLE(1 << 11),
    BOTTOM_RIGHT(1 << 9 | 1 << 11)
    ;

    public final int redactionFilterTextFlags;

    WatermarkPosition (int redactionFilterTextFlags) {
        this.redactionFilterTextFlags = redactionFilterTextFlags;
    }
}
