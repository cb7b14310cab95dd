/*
 * Builds a redaction command for a single point in time. Each non-zoom shape is written once, at
 * its keyframe position or interpolated between two keyframes, with no times attached. A ZOOM
 * shape replaces the crop command and sets zoomRect, which re-maps shapes added after it, so the
 * zoom must come before the shapes it should affect.
 */
package com.albenex.pss.util.redact;

import com.albenex.pss.mediaserver.burnin.BurninMetadata;
import com.albenex.pss.mediaserver.codec.VideoCropAndTransform;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class RedactFilterFrameCommand extends BaseVideoRedactionBuffer implements VideoRedactionBuffer {
    Rectangle2D.Double zoomRect;
    Dimension postTransformDisplaySize;
    BurninMetadata burninMetadata;

    public RedactFilterFrameCommand(VideoCropAndTransform cropAndTransform, Dimension postTransformDisplaySize, BurninMetadata burninMetadata, double zoomFactor) {
        super(false, cropAndTransform, zoomFactor);
        this.burninMetadata = burninMetadata;
        this.postTransformDisplaySize = postTransformDisplaySize;
    }

    @Override
    public void clear() {
        // zoomRect is null when there is no post-transform crop, and shapes are then not re-mapped
        // until a ZOOM is added.
        this.zoomRect = postTransformCrop;
        super.clear();
    }

    @Override
    public void addRedaction(RedactFilterShape shape, RedactFilterShapeInfo shapeInfo, RedactFilterKeyFrame curr, RedactFilterKeyFrame next, double time, boolean eased) {
        Point2D.Double[] pos;

        if (eased) {
            // fracCurr is curr's weight: 1 at curr.time and 0 at next.time. For example, keyframes
            // at 2 and 6 with time 3 give 0.75.
            double fracCurr = (next.time - time) / (next.time - curr.time);
            pos = inbetween(curr.points, next.points, fracCurr);
        } else {
            pos = curr.points;
        }

        if (shape == RedactFilterShape.ZOOM) {
            zoomRect = toRect(pos);
            sanitizeZoomRect(zoomRect);

            // The sanitized zoom replaces any earlier crop command and is mapped through the
            // inverted, Y-flipped transform, as the static crop is.
            createStaticCropCommand(postCropTransform.invert().flipYcoords().apply(zoomRect, 0.5, 0.5));

        } else {
            if (zoomRect != null && !shapeInfo.ignoreZoom) {
                // Map into the coordinates of the zoomed area
                pos = zoomTo(pos, zoomRect);
            }
            StringBuilder shapes = getShapes(shapeInfo.renderingOrder);

            shapes.append(':');
            shapes.append(shape.getFilterValue());
            shapes.append(':');
            append(shapes, shape, pos, null);
            shapes.append(':');
            shapes.append(shapeInfo);

            shapeCount++;
        }
    }

    @Override
    public BurninMetadata getBurninMetadata() {
        return burninMetadata;
    }

    @Override
    public boolean useBurninCmdForMetadataText() {
        return false;
    }

    @Override
    public Dimension getDisplaySize() {
        return postTransformDisplaySize;
    }
}
