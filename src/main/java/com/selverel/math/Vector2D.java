/*
 * set and add change this object in place, so every holder of the same instance sees the new
 * values; the copy constructor gives a separate copy.
 */
package com.selverel.math;

/**
 * Mutable 2-D point or vector.
 */
public class Vector2D {
    public float x;
    public float y;

    public Vector2D() {
    }

    public Vector2D(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** From {@code {x, y}}. */
    public Vector2D(float[] xy) {
        // Reads only the first two elements; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        this(xy[0], xy[1]);
    }

    public Vector2D(Vector2D other) {
        this(other.x, other.y);
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void set(Vector2D other) {
        set(other.x, other.y);
    }

    /** {@code this += other}. */
    public void add(Vector2D other) {
        x += other.x;
        y += other.y;
    }

    /** Euclidean distance to {@code other}. */
    public float dis(Vector2D other) {
        // From (0, 0) to (3, 4) this gives 5.
        return (float) Math.hypot(other.x - x, other.y - y);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
