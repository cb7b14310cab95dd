/*
 * Checked exception, thrown without a message or a cause.
 */
package com.albenex.pss.mediaserver.codec;

public class CodecBandwidthExhaustedException extends Exception {
    private static final long serialVersionUID = 1L;
}
