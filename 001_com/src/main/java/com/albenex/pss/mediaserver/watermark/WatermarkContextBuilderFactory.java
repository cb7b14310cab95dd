/*
 * Creates a new WatermarkContextBuilderImpl on each call to create.
 */
package com.albenex.pss.mediaserver.watermark;

public class WatermarkContextBuilderFactory {
    public WatermarkContextBuilder create() {
        return new WatermarkContextBuilderImpl();
    }
}
