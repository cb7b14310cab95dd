package com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.lcd;

import com.albenex.pss.manager.metadata.JsonRedact;

/**
 * Sprite sheet blob to be registered
 *
 */
public class LcdSpriteSheetImageSettings {
    /**
     * Marked for redaction, since it holds the rendered operator name as base64.
     */
    @JsonRedact
    public String data;
    
    /**
     * Width of the image in pixels
     */
    public int width;
    /**
     * Height of the image in pixels
     */
    public int height;
}
