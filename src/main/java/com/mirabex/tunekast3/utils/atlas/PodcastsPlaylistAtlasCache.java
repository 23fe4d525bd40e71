/*
 * Singleton atlas cache for podcast playlist artwork, with square cells one third of the screen
 * wide in a 3-by-5 distributor. There is no preInit work: the item size is read from display
 * metrics when the distributor is first built. Images are fitted and centred horizontally only,
 * and the request queue (15) matches 3 × 5.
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
public class PodcastsPlaylistAtlasCache extends TunekastAtlasCache {

    private AtlasImageDistributor imageDistributor;

    @Inject
    public PodcastsPlaylistAtlasCache(Context context, ImageDecoder imageDecoder, ImageLoader imageLoader) {
        super(context, imageDecoder, imageLoader);
    }

    protected int getItemWidth() {
        // Integer division, so 1080 gives 360 and 1000 gives 333. The metrics are read on every
        // call.
        return this.context.getResources().getDisplayMetrics().widthPixels / 3;
    }

    protected int getItemHeight() {
        return getItemWidth();
    }

    @Override
    protected void preInit() {

    }

    @Override
    protected boolean needCache(String id) {
        return false;
    }

    @Override
    protected EnumSet<ImageDecoder.CenteringOptions> getCenteringOptions(String id) {
        return EnumSet.of(ImageDecoder.CenteringOptions.Fit, ImageDecoder.CenteringOptions.CenterHorizontal);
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
    protected int getMaxRequestQueueSize() {
        // Overrides the base default of 10.
        return 3 * 5;
    }

    @Override
    public AtlasImageDistributor getImageDistributor() {
        if(imageDistributor == null) {
            // The size is read only here, on the first call, so a later change in screen width
            // does not resize the cached distributor.
            imageDistributor = new SimpleRectangleImageDistributor(3, 5, getItemWidth(), getItemHeight());
        }
        return imageDistributor;
    }
}
