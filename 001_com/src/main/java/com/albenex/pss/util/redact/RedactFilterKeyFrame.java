package com.albenex.pss.util.redact;

import java.awt.geom.Point2D;

/**
 * A time paired with a shape's points at that time.
 */
public class RedactFilterKeyFrame {
    public double time;
    public Point2D.Double[] points;
}
