package com.albenex.pss.util.redact;

//Shapes are written to the filter command in ordinal order, so add items in correct place
public enum RedactFilterRenderingOrder {
    /**
     * OVERLAY_ICON is written first and OTHER last.
     */
    OVERLAY_ICON,
    CLEAR,
    SOLID,
    BLUR,
    PIXELATE,
    OTHER
}
