/*
 * Holds a transform together with an optional fractional crop, which the codec setup treats as
 * applied after the transform; toString prints the crop only when there is one.
 */
package com.albenex.pss.mediaserver.codec;

import com.albenex.pss.manager.model.SimpleTransformMatrix;

import java.awt.geom.Rectangle2D;

public class VideoCropAndTransform {
    public final SimpleTransformMatrix transform;
    public final Rectangle2D.Double crop;

    public VideoCropAndTransform(SimpleTransformMatrix transform, Rectangle2D.Double crop) {
        this.transform = transform;
        this.crop = crop;
    }
    
    @Override
    public String toString() {
        if (crop == null) {
            return transform.toString();
        } else {
            return transform + " crop " + crop;
        }
    }
    
}
