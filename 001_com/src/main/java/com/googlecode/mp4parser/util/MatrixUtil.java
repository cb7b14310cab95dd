package com.googlecode.mp4parser.util;

/**
 * Reads the rotation/scale coefficients of a track matrix, which Matrix keeps package-private
 * (so this project helper lives in mp4parser's package).
 */
public class MatrixUtil {

    /**
     * Each accessor returns the stored double unchanged; nothing is derived or normalised.
     */
    public static double a(Matrix m) {
        return m.a;
    }

    public static double b(Matrix m) {
        return m.b;
    }

    public static double c(Matrix m) {
        return m.c;
    }

    public static double d(Matrix m) {
        return m.d;
    }
}
