/*
 * Singleton atlas cache for menu images, using square cells 40% of the screen wide and cropped to
 * fill. It keeps the base class flow (preInit sets the width, getImageDistributor builds the
 * layout) but stores bitmaps as ARGB_4444. Its request queue holds 54 entries, which equals the
 * product of the distributor's first two arguments (18 × 3).
 */
package com.mirabex.tunekast3.utils.atlas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.mirabex.tunekast3.utils.ImageDecoder;
import com.mirabex.tunekast3.utils.ImageLoader;
import com.axhive.cache.atlas.AtlasImageDistributor;
import com.axhive.cache.atlas.SimpleRectangleImageDistributor;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.EnumSet;

@Singleton
public class MenuAtlasCache extends TunekastAtlasCache {

    private int width;
    private AtlasImageDistributor imageDistributor;

    @Inject
    public MenuAtlasCache(Context context, ImageDecoder imageDecoder, ImageLoader imageLoader) {
        super(context, imageDecoder, imageLoader);
    }

    @Override
    protected void preInit() {
        // The cast truncates, so a 1080-pixel display gives 432 and a 1081-pixel one also gives
        // 432 (432.4 cut down).
        this.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.4);
    }

    @Override
    protected boolean needCache(String id) {
        return true;
    }

    @Override
    protected EnumSet<ImageDecoder.CenteringOptions> getCenteringOptions(String id) {
        return EnumSet.of(ImageDecoder.CenteringOptions.Crop);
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
    protected Bitmap.Config getBitmapFormat() {
        // ARGB_4444 uses two bytes per pixel instead of four.
        return Bitmap.Config.ARGB_4444;
    }

    @Override
    protected int getMaxRequestQueueSize() {
        // 54 replaces the base default of 10.
        return 9 * 6;
    }

    @Override
    public AtlasImageDistributor getImageDistributor() {
        if(imageDistributor == null) {
            imageDistributor = new SimpleRectangleImageDistributor(9 * 2, 3, width, width);
        }
        return imageDistributor;
    }
}
