/*
 * Builds a redaction command that the filter animates itself. Each shape carries start and end
 * positions plus times in 90000-tick units, and a ZOOM writes a crop expression that is linear in
 * t between two keyframe rectangles. Shapes added after a zoom are re-mapped into the zoomed area
 * at both ends of their span, trimmed to the zoom's times where they overlap. clear resets both
 * zoom rects and the top-left burn-in flag, which addWatermark reads, so the watermark belongs
 * after the other shapes.
 */
package com.albenex.pss.util.redact;

import com.albenex.pss.mediaserver.burnin.BurninMetadata;
import com.albenex.pss.mediaserver.codec.VideoCropAndTransform;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class RedactFilterInBetweeningCommand extends BaseVideoRedactionBuffer implements VideoRedactionBuffer {
    /**
     * For example, 1.5 s is written as 135000 ticks.
     */
    private static final long REDACTION_FILTER_TICKS_PER_SEC = 90000;

    Rectangle2D.Double zoomCurr;
    double zoomCurrTime;
    Rectangle2D.Double zoomNext;
    double zoomNextTime;
    boolean hasTopLeftBurnin;
    Dimension postTransformAspectRatio;

    public RedactFilterInBetweeningCommand(VideoCropAndTransform cropAndTransform, Dimension postTransformAspectRatio) {
        super(true, cropAndTransform, 1);
        this.postTransformAspectRatio = postTransformAspectRatio;
    }

    @Override
    public void clear() {
        zoomCurr = postTransformCrop;
        zoomNext = postTransformCrop;
        this.hasTopLeftBurnin = false;
        super.clear();
    }

    @Override
    public boolean useBurninCmdForMetadataText() {
        return true;
    }

    @Override
    public BurninMetadata getBurninMetadata() {
        return BurninMetadata.createEmpty();
    }

    @Override
    public Dimension getDisplaySize() {
        return postTransformAspectRatio;
    }

    @Override
    public void addRedaction(RedactFilterShape shape, RedactFilterShapeInfo shapeInfo, RedactFilterKeyFrame currf, RedactFilterKeyFrame nextf, double time, boolean eased) {

        if (!eased) {
            // Without easing, both ends use the same keyframe and both times become -1, which
            // marks a static shape.
            nextf = currf;
        }

        Point2D.Double[] curr = currf.points;
        Point2D.Double[] next = nextf.points;

        if (next == curr) {
            // Gives next its own array whenever both ends share one.
            next = clone(curr);
        }

        double currTime = eased ? currf.time : -1;
        double nextTime = eased ? nextf.time : -1;

        if (shape == RedactFilterShape.ZOOM) {
            Rectangle2D.Double currRect = toRect(curr);
            Rectangle2D.Double nextRect = toRect(next);

            sanitizeZoomRect(currRect);
            sanitizeZoomRect(nextRect);

            // The 0.001 s floor keeps the rate division finite when both times are equal,
            // including the -1/-1 static case.
            double zoomTime = Math.max(0.001, nextTime - currTime);

            Rectangle2D cropFilterRectCurr = postCropTransform.invert().flipYcoords().apply(currRect, 0.5, 0.5);
            Rectangle2D cropFilterRectNext = postCropTransform.invert().flipYcoords().apply(nextRect, 0.5, 0.5);

            // Each crop term is start + (t - currTime) * rate. For example, a transformed x going
            // from 0.2 at 2 s to 0.4 at 4 s gives iw*(0.2+(t-2.0)*0.1).
            cropCmd = String.format("iw*(%s+(t-%s)*%s):ih*(%s+(t-%s)*%s):iw*(%s+(t-%s)*%s):ih*(%s+(t-%s)*%s)",
                    cropFilterRectCurr.getX(), currTime, (cropFilterRectNext.getX() - cropFilterRectCurr.getX()) / zoomTime,
                    cropFilterRectCurr.getY(), currTime, (cropFilterRectNext.getY() - cropFilterRectCurr.getY()) / zoomTime,
                    cropFilterRectCurr.getWidth(), currTime, (cropFilterRectNext.getWidth() - cropFilterRectCurr.getWidth()) / zoomTime,
                    cropFilterRectCurr.getHeight(), currTime, (cropFilterRectNext.getHeight() - cropFilterRectCurr.getHeight()) / zoomTime);

            zoomCurr = currRect;
            // Stores the raw keyframe times, not the -1 markers used for the crop expression.
            zoomCurrTime = currf.time;
            zoomNext = nextRect;
            zoomNextTime = nextf.time;

        } else {
            if (zoomCurr != null && !shapeInfo.ignoreZoom) {
                // Map into the coordinates of the zoomed area
                if (zoomCurr.equals(zoomNext) || zoomNextTime == -1 || Math.abs(zoomCurrTime - zoomNextTime) < 0.001) {
                    // Static zoom (or not keyframe-able zoom)
                    curr = zoomTo(curr, zoomCurr);
                    next = zoomTo(next, zoomCurr);
                } else {
                    // A static shape over an animated zoom takes the zoom's span, so it is
                    // re-mapped at both zoom keyframes.
                    if (!eased) {
                        currTime = zoomCurrTime;
                        nextTime = zoomNextTime;
                    } else {
                        // A shape starting before the zoom has its start moved to its position at
                        // zoomCurrTime. For example, a shape over 0–10 s with a zoom from 4 s
                        // gives curr a weight of 0.6.
                        if (currTime < zoomCurrTime) {
                            curr = inbetween(curr, next, (nextTime - zoomCurrTime) / (nextTime - currTime));
                            currTime = zoomCurrTime;
                            if (nextTime == -1) {
                                next = clone(curr);
                                nextTime = zoomNextTime;
                            }

                        }
                        // The end is trimmed the same way, using the already moved currTime. With
                        // currTime 4, nextTime 10 and a zoom ending at 8, curr gets weight 1/3,
                        // which is the position at 8 s.
                        if (nextTime > zoomNextTime) {
                            next = inbetween(curr, next, (nextTime - zoomNextTime) / (nextTime - currTime));
                            nextTime = zoomNextTime;
                        }
                    }

                    // Create zoom at currTime
                    Rectangle2D.Double zoomAtCurrTime = inbetween(zoomCurr, zoomNext, (zoomNextTime - currTime) / (zoomNextTime - zoomCurrTime));
                    // The zoom is interpolated at each end time, so each endpoint is mapped by the
                    // zoom in effect at that moment.
                    curr = zoomTo(curr, zoomAtCurrTime);

                    // Create zoom at nextTime
                    Rectangle2D.Double zoomAtNextTime = inbetween(zoomCurr, zoomNext, (zoomNextTime - nextTime) / (zoomNextTime - zoomCurrTime));
                    next = zoomTo(next, zoomAtNextTime);
                }
            }
            if (shapeInfo.ignoreZoom) {
                // An ignoreZoom shape whose first point lies within 0.2 of the top-left corner
                // sets the flag, which moves the watermark to x 0.5.
                if (currf.points[0].x < 0.2 && currf.points[0].y < 0.2) {
                    hasTopLeftBurnin = true;
                }
            }
            StringBuilder shapes = getShapes(shapeInfo.renderingOrder);

            shapes.append(':');
            // Times are written as whole ticks, truncated; -1 stays -1 for static shapes.
            shapes.append(currTime == -1 ? -1 : (long) (currTime * REDACTION_FILTER_TICKS_PER_SEC));
            shapes.append(':');
            shapes.append(nextTime == -1 ? -1 : (long) (nextTime * REDACTION_FILTER_TICKS_PER_SEC));
            shapes.append(':');
            shapes.append(shape.getFilterValue());
            shapes.append(':');
            append(shapes, shape, curr, next);
            shapes.append(':');
            shapes.append(shapeInfo);

            shapeCount++;
        }
    }

    public void addWatermark(String watermark, Rectangle2D.Double area) {
        RedactFilterKeyFrame frame = new RedactFilterKeyFrame();
        // The box is 0.49 wide and 0.05 tall at y 0.01. It sits at x 0.01, or at 0.5 when the
        // top-left is taken. With an area of x 0.2 and width 0.5, x 0.01 maps to 0.205.
        Point2D.Double topLeft = new Point2D.Double(hasTopLeftBurnin ? 0.5 : 0.01, 0.01);
        Point2D.Double botRight = new Point2D.Double(topLeft.x + 0.49, topLeft.y + 0.05);
        if (area != null) {
            topLeft = new Point2D.Double(topLeft.x * area.width + area.getMinX(), topLeft.y * area.height + area.getMinY());
            botRight = new Point2D.Double(botRight.x * area.width + area.getMinX(), botRight.y * area.height + area.getMinY());
        }

        frame.points = new Point2D.Double[] { topLeft, botRight };
        // Passed as non-eased with the same frame at both ends, so it is written as a static shape
        // with -1 times.
        addRedaction(RedactFilterShape.TEXT, RedactFilterShapeInfo.forExportWatermark(watermark, !hasTopLeftBurnin, area != null ? area.height : 1), frame, frame, 0, false);
    }
}
