package com.selverel.math;

import android.graphics.Matrix;

/**
 * Reads rotation and scale out of an affine {@link Matrix} (rotation, scale, translation; no skew).
 */
public final class MatrixUtils {

    private MatrixUtils() {
    }

    /**
     * Rotation of the matrix' x axis, in degrees when {@code inDegrees} is true, else in radians.
     * {@code m.postRotate(-angle)} (degrees) removes it.
     */
    public static float getAngle(Matrix m, boolean inDegrees) {
        float[] v = new float[9];
        m.getValues(v);
        double angle = Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X]);
        return (float) (inDegrees ? Math.toDegrees(angle) : angle);
    }

    /** Length of the mapped x axis, i.e. the x scale whatever the rotation. */
    public static float getScaleX(Matrix m) {
        float[] v = new float[9];
        m.getValues(v);
        return (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
    }
}
