/*
 * Chooses the field-offset decoder when a Golomb divisor is configured, otherwise the legacy
 * decoder.
 */
package com.albenex.pss.mediaserver;

import java.util.Properties;

public class BurninDecoderFactory {

    public static final String PROPERTY_DIVISOR = "golomb_divisor";

    public BurninDecoder create(int burninCount, Properties properties) {
        if (properties.containsKey(PROPERTY_DIVISOR)) {
            // The divisor must be stored as an Integer object, or the cast fails.
            int divisor = (Integer) properties.get(PROPERTY_DIVISOR);
            return new BurninWithFieldOffsetsDecoder(burninCount, divisor);
        }
        else {
            return new LegacyBurninDecoder();
        }
    }

}
