package com.googlecode.mp4parser.boxes.mp4.objectdescriptors;

/**
 * The AudioSpecificConfig bytes exactly as they stood in the file (mp4parser keeps them
 * package-private; its getConfigBytes() rebuilds them from the fields it parsed, losing what it
 * doesn't parse), so this project helper lives in mp4parser's package.
 */
public class AudioSpecificConfigUtil {

    /**
     * A copy of the stored bytes. Without them, falls back to bytes rebuilt from the parsed
     * fields.
     */
    public static byte[] getConfigBytes(AudioSpecificConfig config) {
        return config.configBytes != null ? config.configBytes.clone() : config.getConfigBytes();
    }
}
