package com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.lcd;

import java.util.List;

/**
 * Additional settings for the display devices
 * 
 */
public class LcdSettings {
    /**
     * Additional sprite sheets to register 
     * <p>
     * Null or empty array if none to be registered
     */
    public List<LcdSpriteSheet> additionalSpritesheets;
    
    /**
     * One image blob paired with the frame layout that places it on screen.
     */
    public static class LcdSpriteSheet {
        public LcdSpriteSheetImageSettings image;
        
        public LcdSpriteSheetDescription description;
    }
}
