package com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.lcd;

/**
 * Manages creation of new image renderer instances given properties
 */
public class LcdBitmapRendererProvider {
    
    /**
     * Returns a correct renderer for the supplied dimensions
     *
     * @param width in pixels
     * @param height in pixels
     * @return the correct render
     */
    public LcdBitmapRenderer getForDimension(int width, int height) {
        // A new renderer is made on each call; none are cached.
        return new LcdBitmapRenderer(width, height);
    }
}
