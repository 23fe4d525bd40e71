/*
 * A mutable triple of public int fields x, y and z, all set by the constructor.
 */
package com.mirabex.tunekast3.utils.vector;

/**
 * Three ints, e.g. a width in x, a height in y and a top margin in z.
 */
public class Vector3i {
    public int x;
    public int y;
    public int z;

    public Vector3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
