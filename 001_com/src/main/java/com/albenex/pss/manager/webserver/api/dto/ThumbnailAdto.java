/*
 * Describes a thumbnail in one of two forms. The first is an image given by uri, pixel size and
 * gallery offsets. The second, for non-video media, is an icon type with text shown below it. Each
 * public constructor fills only the fields of its own form and leaves the other form's fields
 * null.
 */
package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.awt.Dimension;
import java.util.List;

public class ThumbnailAdto {

    public enum ThumbnailExpressionType {
        AUDIO,
        PDF,
        OTHER,
        MISSING,
        ERROR;

        /**
         * Availability is checked first, so an unavailable file maps to MISSING whatever its media
         * type; for example, PDF with false gives MISSING. Otherwise AUDIO and PDF map by name and
         * every other media type becomes OTHER. This method never returns ERROR.
         */
        public static ThumbnailExpressionType fromMediaType(VideoFileMediaType type, boolean fileAvailable) {
            if (!fileAvailable) {
                return ThumbnailExpressionType.MISSING;
            }

            switch (type) {
                case AUDIO:
                    return ThumbnailExpressionType.AUDIO;
                case PDF:
                    return ThumbnailExpressionType.PDF;
                default:
                    return ThumbnailExpressionType.OTHER;
            }
        }
    }

    @Schema(description = "Uri of the thumbnail")
    public String uri;
    @Schema(description = "Width of the thumbnail in pixels")
    public Integer width;
    @Schema(description = "Height of the thumbnail in pixels")
    public Integer height;
    @Schema(description = "Thumbnail offsets for multi thumbnail gallery view")
    public List<Double> offsets;

    @Schema(description = "Icon used for non video thumbnails", defaultValue = "OTHER")
    public ThumbnailExpressionType expressionType;
    @Schema(description = "Text to be displayed below non video thumbnail icons")
    public String expressionText;

    protected ThumbnailAdto() {
    }

    public ThumbnailAdto(String uri, Dimension size, List<Double> offsets) {
        this.uri = uri;

        // A null size leaves width and height null instead of throwing.
        if (size != null) {
            this.width = size.width;
            this.height = size.height;
        }

        this.offsets = offsets;
    }

    public ThumbnailAdto(ThumbnailExpressionType expressionType, String expressionText) {
        this.expressionType = expressionType;
        this.expressionText = expressionText;
    }
}
