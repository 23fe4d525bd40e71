/*
 * Immutable; AtlasCache gets it from ImageDecoder.decode and sizes each AtlasDrawable by it.
 */
package com.axhive.cache.atlas;

/**
 * Width and height of an image in pixels.
 */
public class ImageSize {

    private final int width;
    private final int height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The height this image has when scaled to targetWidth with its aspect ratio kept, e.g. 400x100
     * scaled to 1080 gives 270.
     */
    public int calculateHeight(int targetWidth) {
        // Multiplies before dividing so the ratio is not lost to integer rounding. The result is
        // truncated, e.g. 3x2 at width 4 gives 8 / 3 = 2, and a width of 0 throws
        // ArithmeticException.
        return height * targetWidth / width;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
