package com.albenex.pss.mediaserver;

/**
 * Quality levels in order from full resolution down to the lowest, with INVALID declared first.
 */
public enum PlayQuality {
    INVALID, FULL_RES, HIGHEST, STANDARD, LOW, LOWER, VERY_LOW, LOWEST
}
