package com.albenex.pss.manager.model;

import java.awt.Dimension;
import java.io.Serializable;

/**
 * Immutable display aspect ratio stored as reduced width:height; a zero element means square
 * pixels, so the display size equals the frame size.
 */
public class VideoDar implements Serializable {
    public static final VideoDar SQUARE_PIXELS = new VideoDar(0, 0);

    public static final VideoDar SIXTEEN_BY_NINE = new VideoDar(16, 9);

    public static final VideoDar FOUR_BY_THREE = new VideoDar(4, 3);

    /**
     * The maximum value supported because the ratio is packed as a short (16 bits)
     * into database
     */
    private static final int MAX_ELEMENT = Short.MAX_VALUE;

    private final int width;

    private final int height;

    /**
     *
     * @param width must be greater than or equal to {@code 0}
     * @param height must be greater than or equal to {@code 0}
     */
    private VideoDar(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Dimension getDisplaySize(int frameWidth, int frameHeight) {
        // Scales width from frame height with rounding, e.g. 16:9 at height 1080 gives
        // (1080*16+4)/9 = 1920.
        return (this.width == 0) ? new Dimension(frameWidth, frameHeight) :
            new Dimension((frameHeight * this.width + (this.height >> 1)) / this.height, frameHeight);
    }

    public Dimension getDisplaySize(Dimension frameSize) {
        return (this.width == 0) ? frameSize :
            new Dimension((frameSize.height * this.width + (this.height >> 1)) / this.height, frameSize.height);
    }

    /**
     * Null, zero or missing inputs count as square pixels; otherwise frame and ratio are compared
     * by cross-multiplying so no division is needed.
     */
    public static boolean hasSquarePixels(Dimension frameSize, VideoDar dar) {
        return (dar == null || dar.width == 0 || dar.height == 0 || frameSize == null)
                || (frameSize.width * dar.height == dar.width * frameSize.height);
    }

    public static boolean hasSquarePixels(final int width, final int height, VideoDar dar) {
        return (dar == null || dar.width == 0 || dar.height == 0)
                || (width * dar.height == dar.width * height);
    }

    /**
     * Returns SQUARE_PIXELS when the reduced display ratio already matches the frame shape, so
     * only anamorphic video keeps a real ratio.
     */
    public static VideoDar from(final long displayWidth, final long displayHeight, final int frameWidth, final int frameHeight) {
        final VideoDar dar = from(displayWidth, displayHeight);
        return hasSquarePixels(frameWidth, frameHeight, dar) ? SQUARE_PIXELS : dar;
    }

    /**
     * Create a {@code VideoDar}
     *
     * @param w the width of the DAR, must be a positive non-zero value
     * @param h the height of the DAR, must be a positive non-zero value
     * @return the VideoDar equivalent of the given values
     */
    public static VideoDar from(int w, int h) {
        // Zero or negative elements cannot form a ratio and fall back to square pixels.
        if ((w <= 0) || (h <= 0)) {
            return SQUARE_PIXELS;
        }
        // reduce the ratio, then halve both elements until they fit the packed form
        int hcd = computeHcd(w, h);
        if (hcd > 1) {
            w /= hcd;
            h /= hcd;
        }
        // After reduction an element may still exceed 16 bits; halving both keeps the ratio
        // approximately and may leave common factors, hence the second reduction.
        if ((w > MAX_ELEMENT) || (h > MAX_ELEMENT)) {
            while ((w > MAX_ELEMENT) || (h > MAX_ELEMENT)) {
                w /= 2;
                h /= 2;
            }
            hcd = computeHcd(w, h);
            if (hcd > 1) {
                w /= hcd;
                h /= hcd;
            }
        }
        // Returning the shared constants lets callers compare common ratios by identity as well as
        // by equals.
        if (w == 16 && h == 9) {
            return SIXTEEN_BY_NINE;
        }
        if (w == 4 && h == 3) {
            return FOUR_BY_THREE;
        }
        return new VideoDar(w, h);
    }

    /**
     * Same rules as the int overload, for products of frame size and ratio that may exceed int;
     * the cast at the end is in range because both elements are then at most MAX_ELEMENT.
     */
    public static VideoDar from(long w, long h) {
        if ((w <= 0) || (h <= 0)) {
            return SQUARE_PIXELS;
        }
        // reduce the ratio, then halve both elements until they fit the packed form
        long hcd = computeHcd(w, h);
        if (hcd > 1) {
            w /= hcd;
            h /= hcd;
        }
        if ((w > MAX_ELEMENT) || (h > MAX_ELEMENT)) {
            while ((w > MAX_ELEMENT) || (h > MAX_ELEMENT)) {
                w /= 2;
                h /= 2;
            }
            hcd = computeHcd(w, h);
            if (hcd > 1) {
                w /= hcd;
                h /= hcd;
            }
        }
        if (w == 16 && h == 9) {
            return SIXTEEN_BY_NINE;
        }
        if (w == 4 && h == 3) {
            return FOUR_BY_THREE;
        }
        return new VideoDar((int) w, (int) h);
    }

    public int toPacked() {
        // Width in the high 16 bits, height in the low 16, e.g. 16:9 packs to 0x00100009; square
        // pixels pack to 0.
        return width << 16 | height;
    }

    public static VideoDar fromPacked(int value) {
        // A very common case
        if (value == 0) {
            return SQUARE_PIXELS;
        }

        // These values of constants are chosen to be equal to the packed form of
        // SIXTEEN_BY_NINE and FOUR_BY_THREE, so they can be directly tested
        switch (value) {
            case (16 << 16 | 9):
                return SIXTEEN_BY_NINE;
            case (4 << 16 | 3):
                return FOUR_BY_THREE;
            default:
                // fall through and compute
        }

        // Masking undoes the shift regardless of sign, so each element reads back as 0 to 65535.
        int width = (value >> 16) & 0xffff;
        int height = value & 0xffff;
        // A packed value with either element zero is read as square pixels, matching the
        // constructor rule.
        return (width > 0 && height > 0) ? new VideoDar(width, height) : SQUARE_PIXELS;
    }

    /**
     * Pixel aspect ratio is DAR height-scaled by the frame: par = (darW*frameH):(darH*frameW),
     * computed in long to avoid overflow; e.g. 16:9 on 1440x1080 gives 4:3.
     */
    public static Dimension computePixelAspectRatio(final Dimension frameSize, final VideoDar dar) {
        if ((dar == null) || dar.width == 0 || dar.height == 0) {
            // The pixel aspect ratio can be square for both the non-anamorphic case and the case when DAR is not present
            return new Dimension(1, 1);
        }
        final VideoDar par = VideoDar.from(dar.width * (long) frameSize.height, dar.height * (long) frameSize.width);
        // A degenerate result from the reduction is reported as 1:1 rather than 0:0.
        return (par.width == 0) ? new Dimension(1, 1) : new Dimension(par.width, par.height);
    }

    /**
     * Inverse of computePixelAspectRatio: display ratio is frame size multiplied element-wise by
     * the pixel ratio, collapsing to square pixels when it matches the frame.
     */
    public static VideoDar fromPixelAspectRatio(final Dimension frameSize, final Dimension pixelAspectRatio) {
        if ((pixelAspectRatio.width == 0) || (pixelAspectRatio.height == 0)) {
            // The display aspect ratio can be square for both the non-anamorphic case and the case when PAR is not present
            return SQUARE_PIXELS;
        }
        long w = frameSize.width * (long) pixelAspectRatio.width;
        long h = frameSize.height * (long) pixelAspectRatio.height;
        return from(w, h, frameSize.width, frameSize.height);
    }

    @Override
    public int hashCode() {
        return this.toPacked();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof VideoDar)) {
            return false;
        }
        final VideoDar o = (VideoDar) obj;
        return this.width == o.width && this.height == o.height;
    }

    @Override
    public String toString() {
        return (this.width > 0 && this.height > 0) ? width + ":" + height : "";
    }

    /**
     * Euclid's greatest common divisor; called only with positive arguments here.
     */
    private static int computeHcd(int a, int b) {
        return (b == 0) ? a : computeHcd(b, a % b);
    }

    private static long computeHcd(long a, long b) {
        return (b == 0) ? a : computeHcd(b, a % b);
    }
}
