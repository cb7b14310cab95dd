package com.albenex.pss.manager.logic.device.stream;

/**
 * Ordered from least to most usable for a stream consumer.
 */
public enum AvStreamConsumerAvailability {
    /**
     * One or more required device features are disabled.
     */
    UNSUPPORTED,
    /**
     * Device has the required features but they are unavailable.
     */
    UNAVAILABLE,
    /**
     * The required features are available.
     */
    AVAILABLE
    ;
}
