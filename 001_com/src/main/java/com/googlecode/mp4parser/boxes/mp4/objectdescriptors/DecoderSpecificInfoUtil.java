package com.googlecode.mp4parser.boxes.mp4.objectdescriptors;

/**
 * The raw bytes of a DecoderSpecificInfo descriptor, which mp4parser keeps package-private (so
 * this project helper lives in mp4parser's package).
 */
public class DecoderSpecificInfoUtil {

    /**
     * Null when no bytes are stored; otherwise a copy, so callers can't alter the descriptor.
     */
    public static byte[] getBytes(DecoderSpecificInfo info) {
        return info.bytes == null ? null : info.bytes.clone();
    }
}
