package com.selverel.libs.widget;

import android.graphics.Matrix;
import android.view.View;
import android.view.ViewParent;

import com.selverel.math.Polygon;

/**
 * Helpers for locating a view's rectangle in another view's coordinates, taking into account
 * positions, scrolling and view transformations (translation, scale, rotation).
 */
public class FloatingLayout {

    /**
     * The view's rectangle in its own coordinates, clockwise from the top-left: vertex 0 is the
     * top-left corner and vertex 2 the bottom-right corner.
     */
    public static Polygon viewPolygon(View view) {
        Polygon poly = new Polygon(4);
        poly.set(0, 0, 0);
        poly.set(1, view.getWidth(), 0);
        poly.set(2, view.getWidth(), view.getHeight());
        poly.set(3, 0, view.getHeight());
        return poly;
    }

    /**
     * Maps poly, given in view's coordinates, in place into container's coordinates. Both views
     * must be in the same view tree; container need not be an ancestor of view.
     */
    public static void polygonInView(View view, View container, Polygon poly) {
        Matrix toContainer = new Matrix();
        toRoot(container).invert(toContainer);
        Matrix m = toRoot(view);
        m.postConcat(toContainer);
        float[] pt = new float[2];
        for (int i = 0; i < poly.getVertexCount(); i++) {
            pt[0] = (float) poly.getX(i);
            pt[1] = (float) poly.getY(i);
            m.mapPoints(pt);
            poly.set(i, pt[0], pt[1]);
        }
    }

    /** The matrix from view's coordinates to those of the root of its tree. */
    private static Matrix toRoot(View view) {
        Matrix m = new Matrix();
        View v = view;
        while (true) {
            m.postConcat(v.getMatrix());
            m.postTranslate(v.getLeft(), v.getTop());
            ViewParent parent = v.getParent();
            if (!(parent instanceof View)) return m;
            v = (View) parent;
            m.postTranslate(-v.getScrollX(), -v.getScrollY());
        }
    }
}
