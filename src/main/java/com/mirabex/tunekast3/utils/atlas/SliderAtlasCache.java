/*
 * Singleton atlas cache for slider images, sized from the "SliderHeight" value in default shared
 * preferences instead of the display. Width and height come from the same field, loaded on first
 * use, and feed a 1-by-5 distributor that is built on first request. It uses lazy initialization
 * and raises both the request queue and the thread pool to 20, against the base defaults of 10 and
 * 5.
 */
package com.mirabex.tunekast3.utils.atlas;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.ImageDecoder;
import com.mirabex.tunekast3.utils.ImageLoader;
import com.axhive.cache.atlas.AtlasImageDistributor;
import com.axhive.cache.atlas.SimpleRectangleImageDistributor;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.EnumSet;

@Singleton
public class SliderAtlasCache extends TunekastAtlasCache {

    @Inject
    private Config config;

    /**
     * A value of -1 means the preference has not been read yet. This initializer runs after the
     * base constructor returns, so it is already in place for any later call.
     */
    private int itemHeight = -1;
    private int itemsCount = -1;
    private AtlasImageDistributor imageDistributor;

    @Inject
    public SliderAtlasCache(Context context, ImageDecoder imageDecoder, ImageLoader imageLoader) {
        super(context, imageDecoder, imageLoader);
    }

    // Slider items are square, so the width is the stored slider height
    protected int getItemWidth() {
        if(itemHeight < 0) {
            // 200 is the default when the key is absent; a stored negative value leaves the field
            // negative, so the next call reads the preference again.
            itemHeight = PreferenceManager.getDefaultSharedPreferences(context).getInt("SliderHeight", 200);
        }
        // A stored 0 is turned into 200, so a preference of 0 yields 200-pixel items. Both getters
        // apply the same two steps to the one field.
        if(itemHeight == 0) {
            itemHeight = 200;
        }
        return itemHeight;
    }

    protected int getItemHeight() {
        if(itemHeight < 0) {
            itemHeight = PreferenceManager.getDefaultSharedPreferences(context).getInt("SliderHeight", 200);
        }
        if(itemHeight == 0) {
            itemHeight = 200;
        }
        return itemHeight;
    }

    @Override
    protected void preInit() {

    }

    @Override
    protected boolean needCache(String id) {
        return true;
    }

    @Override
    protected EnumSet<ImageDecoder.CenteringOptions> getCenteringOptions(String id) {
        return EnumSet.of(ImageDecoder.CenteringOptions.CenterHorizontal, ImageDecoder.CenteringOptions.Fit);
    }

    @Override
    protected Integer getClearColor() {
        return Color.argb(255, 0, 0, 0);
    }

    @Override
    protected boolean lazyInitialization() {
        return true;
    }

    @Override
    protected int getMaxRequestQueueSize() {
        return 20;
    }

    @Override
    protected int getThreadPoolSize() {
        return 20;
    }

    @Override
    public AtlasImageDistributor getImageDistributor() {
        if(imageDistributor == null) {
            // The size is fixed by the first call, so a later change to "SliderHeight" has no
            // effect on this instance.
            imageDistributor = new SimpleRectangleImageDistributor(1, 5, getItemWidth(), getItemHeight());
        }
        return imageDistributor;
    }
}
