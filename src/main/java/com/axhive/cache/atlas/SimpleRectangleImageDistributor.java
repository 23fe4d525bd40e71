/*
 * Fixed grid layout for AtlasCache: the atlas is exactly columns by rows cells, with no gaps and
 * no spacing.
 */
package com.axhive.cache.atlas;

import android.graphics.Rect;

/**
 * A grid of columns x rows cells of equal size, numbered row by row from the top-left corner.
 */
public class SimpleRectangleImageDistributor implements AtlasImageDistributor {

    private final int columns;
    private final int rows;
    private final int itemWidth;
    private final int itemHeight;

    public SimpleRectangleImageDistributor(int columns, int rows, int itemWidth, int itemHeight) {
        this.columns = columns;
        this.rows = rows;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
    }

    @Override
    public int getAtlasWidth() {
        return columns * itemWidth;
    }

    @Override
    public int getAtlasHeight() {
        return rows * itemHeight;
    }

    @Override
    public int getCellCount() {
        return columns * rows;
    }

    @Override
    public Rect getCell(int index) {
        // E.g. 3 columns of 100x80 cells, index 4: column 4 % 3 = 1 and row 4 / 3 = 1, so the rect
        // runs from 100,80 to 200,160.
        int left = (index % columns) * itemWidth;
        int top = (index / columns) * itemHeight;
        return new Rect(left, top, left + itemWidth, top + itemHeight);
    }
}
