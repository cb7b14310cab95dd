/*
 * Shared state and encoding helpers for video redaction buffers. Subclasses write shape text into
 * per-rendering-order builders and may set a crop command. toRedactCommandArgs joins a header of
 * shape count, pixelate subdivisions and the inbetweening flag with the shape text in enum ordinal
 * order. clear empties the shapes and rebuilds the static crop, so overriding subclasses reset
 * their own state and then call it. Static helpers interpolate, clamp and re-map coordinates in
 * the 0..1 range.
 */
package com.albenex.pss.util.redact;

import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.mediaserver.codec.VideoCropAndTransform;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class BaseVideoRedactionBuffer {
    protected static final double MIN_ZOOM = 0.02;
    protected boolean inbetweening;
    protected Rectangle2D.Double preTransformCrop;
    protected Rectangle2D.Double postTransformCrop;
    protected SimpleTransformMatrix postCropTransform;
    /**
     * One builder per RedactFilterRenderingOrder value, indexed by ordinal and created lazily by
     * getShapes, so output order follows the enum's declaration order.
     */
    private StringBuilder[] shapes = new StringBuilder[RedactFilterRenderingOrder.values().length];
    protected String cropCmd;
    protected int shapeCount;
    protected int pixelateSubdivisions;

    protected BaseVideoRedactionBuffer(boolean inbetweening, VideoCropAndTransform cropAndTransform, double zoomFactor) {
        this.inbetweening = inbetweening;
        this.postCropTransform = cropAndTransform.transform;
        this.postTransformCrop = cropAndTransform.crop;
        // Subdivisions shrink as zoom grows: zoomFactor 1 gives 20 and 4 gives 5. The int cast
        // truncates, so 3 gives 6. Anything above 20 is floored at 1.
        this.pixelateSubdivisions = (int) Math.max(1, 20 / zoomFactor);

        if (cropAndTransform.crop != null) {
            // Stays null when there is no crop, which makes clear leave cropCmd null.
            preTransformCrop = postCropTransform.invert().flipYcoords().apply(postTransformCrop, 0.5, 0.5);
        }
    }

    // Override clear in sub-classes - still include call to super.clear() if implementing class extends this
    public void clear() {
        shapeCount = 0;
        // Builders are emptied rather than dropped, so later getShapes calls reuse them.
        for (StringBuilder sb : shapes) {
            if (sb!=null)
                sb.setLength(0);
        }

        // cropCmd is only set here or by subclasses, so the static crop takes effect only once
        // clear has run.
        if (preTransformCrop != null) {
            createStaticCropCommand(preTransformCrop);
        } else {
            cropCmd = null;
        }
    }

    public boolean hasRedactions() {
        return shapeCount > 0 || cropCmd != null;
    }

    public String toRedactCommandArgs(boolean nullIfBlank) {
        // Only shapeCount decides blankness here, so a crop alone still gives null when
        // nullIfBlank is set.
        if (shapeCount == 0 && nullIfBlank) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // For example, three shapes with 20 subdivisions and no inbetweening give the header
        // "3:20:0". Each shape text already starts with ':', so it joins directly.
        sb.append(shapeCount);
        sb.append(':');
        sb.append(pixelateSubdivisions);
        sb.append(':');
        sb.append(inbetweening ? '1' : '0');
        for (StringBuilder sh : shapes) {
            if (sh != null && sh.length()>0) {
                sb.append(sh);
            }
        }

        return sb.toString();
    }

    public String toCropArgs(boolean nullIfBlank) {
        return cropCmd != null ? cropCmd : (nullIfBlank ? null : "0:0:iw:ih");
    }

    protected void createStaticCropCommand(Rectangle2D cropFilterRect) {
        // Fractions become multipliers of input width and height; for example, x 0.25 is written
        // as "iw*0.25".
        cropCmd = String.format("iw*%s:ih*%s:iw*%s:ih*%s",
                cropFilterRect.getX(),
                cropFilterRect.getY(),
                cropFilterRect.getWidth(),
                cropFilterRect.getHeight());
    }

    /**
     * p2 must have at least as many points as p1.
     */
    protected static Point2D.Double[] inbetween(Point2D.Double[] p1, Point2D.Double[] p2, double fracR1) {
        Point2D.Double[] result = new Point2D.Double[p1.length];
        for (int i = 0; i < p1.length; i++) {
            result[i] = inbetween(p1[i], p2[i], fracR1);
        }
        return result;
    }

    protected static Point2D.Double[] clone(Point2D.Double[] p) {
        Point2D.Double[] result = new Point2D.Double[p.length];
        for (int i = 0; i < p.length; i++) {
            result[i] = new Point2D.Double(p[i].x, p[i].y);
        }
        return result;
    }

    /**
     * fracR1 is the weight on p1, where 1 gives p1 and 0 gives p2. With p1.x 0, p2.x 4 and fracR1
     * 0.25, x is 3.
     */
    protected static Point2D.Double inbetween(Point2D.Double p1, Point2D.Double p2, double fracR1) {
        double fracR2 = 1 - fracR1;
        return new Point2D.Double(p1.x * fracR1 + p2.x * fracR2, p1.y * fracR1 + p2.y * fracR2);
    }

    protected static Rectangle2D.Double inbetween(Rectangle2D.Double r1, Rectangle2D.Double r2, double fracR1) {
        double fracR2 = 1 - fracR1;
        return new Rectangle2D.Double(
                r1.x * fracR1 + r2.x * fracR2,
                r1.y * fracR1 + r2.y * fracR2,
                r1.width * fracR1 + r2.width * fracR2,
                r1.height * fracR1 + r2.height * fracR2);
    }

    protected StringBuilder getShapes(RedactFilterRenderingOrder renderOrder) {
        int o = renderOrder.ordinal();
        StringBuilder sb = shapes[o];
        // Created on first use, so orders that never receive shapes stay null and are skipped.
        if (sb == null) sb = shapes[o] = new StringBuilder();
        return sb;
    }

    protected void append(StringBuilder shapes, RedactFilterShape shape, Point2D.Double[] points1, Point2D.Double[] points2) {
        if (shape == RedactFilterShape.POLY) {
            // The point count comes first, then each point, each followed by its matching point
            // from points2 when there is one.
            shapes.append(points1.length);
            for (int i = 0; i < points1.length; i++) {
                shapes.append(':');
                appendPoint(shapes, points1[i]);
                if (points2 != null) {
                    shapes.append(':');
                    appendPoint(shapes, points2[i]);
                }
            }
        } else {
            appendRect(shapes, points1);
            if (points2 != null) {
                shapes.append(':');
                appendRect(shapes, points2);
            }
        }
    }

    private void appendRect(StringBuilder shapes, Point2D.Double[] points) {
        // The two corners are scaled to units of 1/10000, rounded, and written as left, top,
        // width, height. For example, (0.1, 0.2)-(0.35, 0.5) gives 1000:2000:2500:3000.
        int l = (int) Math.round(10000 * points[0].x);
        int r = (int) Math.round(10000 * points[1].x);
        int t = (int) Math.round(10000 * points[0].y);
        int b = (int) Math.round(10000 * points[1].y);

        shapes.append(l).append(':').append(t).append(':').append(r - l).append(':').append(b - t);
    }

    private void appendPoint(StringBuilder shapes, Point2D.Double point) {
        // Adds 0.5 before the int cast; for example, 0.25 gives 2500.
        int l = (int) (10000 * point.x + 0.5);
        int t = (int) (10000 * point.y + 0.5);

        shapes.append(l).append(':').append(t);
    }

    protected static Rectangle2D.Double toRect(Point2D.Double[] points) {
        // Only checked when assertions are enabled. The first point is the origin corner and the
        // second is the opposite corner.
        assert points.length == 2;
        return new Rectangle2D.Double(points[0].x, points[0].y, points[1].x - points[0].x, points[1].y - points[0].y);
    }

    protected static void sanitizeZoomRect(Rectangle2D.Double z) {
        // Size is clamped to [MIN_ZOOM, 1] before the position, so the later shift keeps the rect
        // inside the unit square. For example, x 0.9 with width 0.3 moves x to 0.7.
        if (z.width < MIN_ZOOM) z.width = MIN_ZOOM;
        if (z.width > 1) z.width = 1;
        if (z.height < MIN_ZOOM) z.height = MIN_ZOOM;
        if (z.height > 1) z.height = 1;
        if (z.x < 0) z.x = 0;
        if (z.x + z.width > 1.0d) z.x = 1.0d - z.width;
        if (z.y < 0) z.y = 0;
        if (z.y + z.height > 1.0d) z.y = 1.0d - z.height;
    }

    protected static Point2D.Double[] zoomTo(Point2D.Double[] points, Rectangle2D.Double zoomRect) {
        Point2D.Double[] result = new Point2D.Double[points.length];
        for (int i = 0; i < points.length; i++) {
            Point2D.Double pos = points[i];
            // Maps into the zoom rect's own 0..1 space: a point on its left edge gets x 0, and one
            // on its right edge gets x 1.
            result[i] = new Point2D.Double((pos.x - zoomRect.x) / zoomRect.width, (pos.y - zoomRect.y) / zoomRect.height);
        }
        return result;
    }
}
