package com.albenex.pss.util.redact;

/**
 * Brightness levels from very dark to very bright, plus NOOP.
 */
public enum RedactFilterBrightness {
    NOOP, V_DARK, DARK, NORMAL, BRIGHT, V_BRIGHT;
}
