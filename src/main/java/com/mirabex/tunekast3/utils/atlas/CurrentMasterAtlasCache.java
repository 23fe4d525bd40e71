/*
 * Singleton atlas cache for the current master image, with square cells as wide as the screen up
 * to 640 pixels. preInit runs inside the base constructor and sets the width, and
 * getImageDistributor later turns it into a 2-by-1 layout. Images are fitted and centred both ways
 * on a black clear colour, and every id is cached.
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
public class CurrentMasterAtlasCache extends TunekastAtlasCache {

    private int width;
    private AtlasImageDistributor imageDistributor;

    @Inject
    public CurrentMasterAtlasCache(Context context, ImageDecoder imageDecoder, ImageLoader imageLoader) {
        super(context, imageDecoder, imageLoader);
    }

    @Override
    protected void preInit() {
        // For example, a 1080-pixel-wide display gives 640 and a 480-pixel one keeps 480. The
        // field has no initializer, so the value set here during the base constructor is not
        // overwritten afterwards.
        this.width = context.getResources().getDisplayMetrics().widthPixels;
        if (width > 640) {
            width = 640;
        }
    }

    @Override
    protected boolean needCache(String id) {
        return true;
    }

    @Override
    protected EnumSet<ImageDecoder.CenteringOptions> getCenteringOptions(String id) {
        return EnumSet.of(ImageDecoder.CenteringOptions.Fit, ImageDecoder.CenteringOptions.CenterHorizontal, ImageDecoder.CenteringOptions.CenterVertical);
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
            // The distributor is built on the first call and then reused, so it keeps the width
            // read during construction.
            imageDistributor = new SimpleRectangleImageDistributor(2, 1, width, width);
        }
        return imageDistributor;
    }
}
