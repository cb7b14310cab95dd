/*
 * Names the target dialects that withParameters accepts for a burn-in format.
 */
package com.albenex.pss.mediaserver;

public enum BurninTextFormatDialect {
    PSS2,
    PSSX,
    VIDEOMANAGER_LIVE,
    VIDEOMANAGER_EXPORT
}
