/*
 * Carries the overall sprite sheet size, serialized by Gson under the short keys w and h.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.lcd;

import com.google.gson.annotations.SerializedName;

/**
 * Descriptions of the image overall
 */
public class LcdSpriteSheetDescriptionMeta {
    public MetaSize size;

    public static class MetaSize {
        @SerializedName("w")
        public int width;

        @SerializedName("h")
        public int height;
    }
}
