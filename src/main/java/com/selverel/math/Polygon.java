package com.selverel.math;

/**
 * Polygon given by its vertices, in order. For a rectangle built clockwise from the top-left,
 * vertex 0 is the top-left and vertex 2 the bottom-right corner.
 */
public class Polygon {
    private final double[] mX;
    private final double[] mY;

    public Polygon(int vertexCount) {
        mX = new double[vertexCount];
        mY = new double[vertexCount];
    }

    public int getVertexCount() {
        return mX.length;
    }

    public double getX(int vertex) {
        return mX[vertex];
    }

    public double getY(int vertex) {
        return mY[vertex];
    }

    public void set(int vertex, double x, double y) {
        mX[vertex] = x;
        mY[vertex] = y;
    }
}
