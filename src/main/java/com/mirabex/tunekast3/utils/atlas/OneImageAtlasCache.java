/*
 * Singleton atlas cache holding a single square cell, as wide as the screen up to 640 pixels.
 * needCache returns false for every id, and no centring options are passed to the decoder. The
 * width is set in preInit during the base constructor and read once when the 1-by-1 distributor is
 * first requested.
 */
package com.mirabex.tunekast3.utils.atlas;

import android.content.Context;
import android.graphics.Color;

import com.mirabex.tunekast3.utils.ImageDecoder;
import com.mirabex.tunekast3.utils.ImageLoader;
import com.axhive.cache.atlas.AtlasImageDistributor;
import com.axhive.cache.atlas.SimpleRectangleImageDistributor;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.EnumSet;

@Singleton
public class OneImageAtlasCache extends TunekastAtlasCache {

    private int width;
    private AtlasImageDistributor imageDistributor;

    @Inject
    public OneImageAtlasCache(Context context, ImageDecoder imageDecoder, ImageLoader imageLoader) {
        super(context, imageDecoder, imageLoader);
    }

    @Override
    protected void preInit() {
        // Capped at 640, so a 1440-pixel display gives 640.
        this.width = context.getResources().getDisplayMetrics().widthPixels;
        if (width > 640) {
            width = 640;
        }
    }

    @Override
    protected boolean needCache(String id) {
        // Returns false for every id, unlike the master, menu and slider caches.
        return false;
    }

    @Override
    protected EnumSet<ImageDecoder.CenteringOptions> getCenteringOptions(String id) {
        return EnumSet.noneOf(ImageDecoder.CenteringOptions.class);
    }

    @Override
    protected Integer getClearColor() {
        return Color.argb(255, 0, 0, 0);
    }

    @Override
    protected boolean lazyInitialization() {
        return false;
    }

    @Override
    public AtlasImageDistributor getImageDistributor() {
        if(imageDistributor == null) {
            // Created once; later calls return the same object.
            imageDistributor = new SimpleRectangleImageDistributor(1, 1, width, width);
        }
        return imageDistributor;
    }
}
