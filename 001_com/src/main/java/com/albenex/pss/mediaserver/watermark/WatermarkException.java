/*
 * Checked exception carrying only a message, thrown by watermark preview rendering.
 */
package com.albenex.pss.mediaserver.watermark;

public class WatermarkException extends Exception {

    public WatermarkException(String message) {
        super(message);
    }

    private static final long serialVersionUID = 2526806785690126975L;
}
