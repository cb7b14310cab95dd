package com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.lcd;

/**
 * One image of an LCD sprite sheet: its name and where it lies in the sheet.
 */
public class LcdSpriteSheetDescriptionFrame {

    public static class FrameInfo {
        /**
         * x and y place the frame in the sheet; width and height give its size.
         */
        public int x;
        public int y;
        public int width;
        public int height;
    }

    public String filename;
    public FrameInfo frame;
}
