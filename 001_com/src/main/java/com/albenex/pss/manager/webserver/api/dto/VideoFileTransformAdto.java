/*
 * Pairs a transform matrix with a nullable flag that picks its target; the field's own description
 * gives the three states.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.SimpleTransformMatrix;

import io.swagger.v3.oas.annotations.media.Schema;

public class VideoFileTransformAdto {

    @Schema(description = "Video file transform")
    public SimpleTransformMatrix transform;
    @Schema(description = "Where the transform applies. If null it applies to the default, if true it applies to the original video file and if false it applies to the preparation")
    public Boolean original;

}
