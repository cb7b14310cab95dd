/*
 * Redaction effects for video and audio. getRenderingOrder maps the four video effects to their
 * matching rendering slot and sends every other effect, audio ones included, to OTHER.
 */
package com.albenex.pss.util.redact;

public enum RedactFilterEffect {
    BLUR,
    PIXELATE,
    SOLID,
    CLEAR,
    AUDIO_MUTE,
    AUDIO_BOOST,
    METADATA,
    NOOP,
    AUDIO_STREAM2,
    //Insert beep in audio
    AUDIO_BEEP;

    public RedactFilterRenderingOrder getRenderingOrder() {
        switch (this) {
        case CLEAR:
            return RedactFilterRenderingOrder.CLEAR;
        case SOLID:
            return RedactFilterRenderingOrder.SOLID;
        case BLUR:
            return RedactFilterRenderingOrder.BLUR;
        case PIXELATE:
            return RedactFilterRenderingOrder.PIXELATE;
        default:
            return RedactFilterRenderingOrder.OTHER;
        }
    }
}
