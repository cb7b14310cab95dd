/*
 * A log4j filter that adds each event's rendered message length to a running total. Once that
 * total exceeds maxSize, it denies every event.
 */
package com.albenex.pss.discovery.util;

import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class FixedSizeFilter extends Filter {

    private int maxSize;
    private int size;

    public FixedSizeFilter(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public int decide(LoggingEvent event) {
        size += event.getRenderedMessage().length();
        if (size > maxSize)
            return DENY;
        return NEUTRAL;
    }
}
