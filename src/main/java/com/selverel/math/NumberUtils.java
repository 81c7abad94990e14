package com.selverel.math;

/**
 * Clamping helpers. The two bounds may be given in either order: the result lies between the
 * smaller and the larger one.
 */
public final class NumberUtils {

    private NumberUtils() {
    }

    public static int clamp(int value, int bound1, int bound2) {
        int min = Math.min(bound1, bound2);
        int max = Math.max(bound1, bound2);
        return value < min ? min : (value > max ? max : value);
    }

    public static float clamp(float value, float bound1, float bound2) {
        float min = Math.min(bound1, bound2);
        float max = Math.max(bound1, bound2);
        return value < min ? min : (value > max ? max : value);
    }

    public static double clamp(double value, double bound1, double bound2) {
        double min = Math.min(bound1, bound2);
        double max = Math.max(bound1, bound2);
        return value < min ? min : (value > max ? max : value);
    }
}
