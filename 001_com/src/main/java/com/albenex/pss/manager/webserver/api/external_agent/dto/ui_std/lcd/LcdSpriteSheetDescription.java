package com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.lcd;

import java.util.List;

/**
 * Description of the actual sprite sheet used 
 * for loading of images and positioning of images within
 */
public class LcdSpriteSheetDescription {
    public List<LcdSpriteSheetDescriptionFrame> frames;

    public LcdSpriteSheetDescriptionMeta meta;

}
