/*
 * A mutable pair of public int fields, both set by the constructor.
 */
package com.mirabex.tunekast3.utils.vector;

/**
 * Two ints, e.g. a width in x and a height in y.
 */
public class Vector2i {
    public int x;
    public int y;

    public Vector2i(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
