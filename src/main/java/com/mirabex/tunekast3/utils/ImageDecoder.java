/*
 * Declares image decoding from raw bytes into a new Bitmap with a preferred config, size lookup on
 * its own, and decoding a region into an existing Bitmap with centering options and an optional
 * color.
 */
package com.mirabex.tunekast3.utils;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.axhive.cache.atlas.ImageSize;

import java.util.EnumSet;

public interface ImageDecoder {
    public enum CenteringOptions {
        CenterVertical,
        CenterHorizontal,
        Fit,
        Crop
    }

    Bitmap decode(byte[] rawData, boolean inputShareable, boolean purgeable, Bitmap.Config preferredConfig);

    ImageSize getSize(byte[] rawData);

    ImageSize decode(byte[] imageBytes, Bitmap dest, Rect rectInImage, EnumSet<CenteringOptions> options, Integer color);
}
