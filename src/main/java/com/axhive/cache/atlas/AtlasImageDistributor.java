/*
 * AtlasCache reads the atlas size and every cell once when it allocates the atlas, and reads cell
 * 0's size for its empty drawable.
 */
package com.axhive.cache.atlas;

import android.graphics.Rect;

/**
 * Lays out the cells of an atlas bitmap: its size, how many images it holds and where each one
 * goes.
 */
public interface AtlasImageDistributor {

    int getAtlasWidth();

    int getAtlasHeight();

    int getCellCount();

    /**
     * The area of cell index (0 .. getCellCount() - 1) in the atlas bitmap.
     */
    Rect getCell(int index);
}
