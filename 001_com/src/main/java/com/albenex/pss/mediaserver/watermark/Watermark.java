/*
 * Mutable settings for one text watermark: placement, text, colour, font size category, opacities,
 * rotation, line spacing and tiling. Each instance carries a final UUID that is random unless
 * supplied, so its id stays the same while the other fields change. The public constructors set
 * only the first six settings; rotation and line spacing stay at zero and tiling at false until
 * assigned.
 */
package com.albenex.pss.mediaserver.watermark;

import java.util.UUID;

public class Watermark {

    public WatermarkPosition position;

    public String text;

    public int textColour;

    public WatermarkFontSize fontSize;

    public double fontOpacity;

    public double backgroundOpacity;

    public double rotationAngle;

    public double lineSpace;

    public  boolean autoTilingEnabled;

    public final UUID id;

    /**
     * Even this no-argument path assigns a random id, leaving every other field at its default.
     */
    protected Watermark() {
        id = UUID.randomUUID();
    }

    public Watermark(
            WatermarkPosition position, //
            final String text, //
            int textColour, //
            WatermarkFontSize fontSize, //
            double fontOpacity, //
            double backgroundOpacity
    ){
        this(UUID.randomUUID(), position, text, textColour, fontSize, fontOpacity, backgroundOpacity);
    }

    public Watermark(
            UUID id, //
            WatermarkPosition position, //
            String text, //
            int textColour, //
            WatermarkFontSize fontSize, //
            double fontOpacity, //
            double backgroundOpacity
    ) {
        this.id = id;
        this.position = position;
        this.text = text;
        this.textColour = textColour;
        this.fontSize = fontSize;
        this.fontOpacity = fontOpacity;
        this.backgroundOpacity = backgroundOpacity;
    }
}
