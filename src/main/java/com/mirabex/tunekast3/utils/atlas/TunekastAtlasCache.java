/*
 * Abstract base for the app's atlas caches. Its constructor stores the context, calls the
 * subclass's preInit, then calls the library's init with the loader and decoder, so subclasses can
 * compute sizes before initialization. It also draws the loading placeholder into a cell and
 * supplies shared defaults: ARGB_4444 empty bitmaps, a queue of 10 and a pool of 5 threads, which
 * subclasses override.
 */
package com.mirabex.tunekast3.utils.atlas;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.ImageDecoder;
import com.mirabex.tunekast3.utils.ImageLoader;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;

import java.io.IOException;
import java.io.InputStream;

public abstract class TunekastAtlasCache extends AtlasCache {

    protected Context context;

    public TunekastAtlasCache(Context context, ImageDecoder imageDecoder, ImageLoader imageLoader) {
        this.context = context;
        // This runs before the subclass's field initializers, so fields set in preInit must have
        // no initializer, or the initializer would overwrite the value.
        preInit();
        init(imageLoader, imageDecoder);
    }

    @Override
    protected void drawLoadingImage(Canvas canvas, Rect rect) {
        Resources resources = context.getResources();
        // The loading drawable is decoded from its raw resource on every call and scaled from its
        // full size into the target rectangle.
        InputStream stream = resources.openRawResource(R.drawable.loading);
        try {
            Bitmap icon = BitmapFactory.decodeStream(stream);
            Rect source = new Rect(0, 0, icon.getWidth(), icon.getHeight());
            canvas.drawBitmap(icon, source, rect, null);
            // The bitmap is recycled right after drawing, because the canvas keeps the drawn
            // pixels rather than the bitmap.
            icon.recycle();
            System.gc();
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                // A failure to close is only logged as a warning and not rethrown.
                LogFactory.get().w(TunekastAtlasCache.class, "Can't close stream", e);
            }
        }
    }

    @Override
    protected Context getContext() {
        return context;
    }

    // Called from the constructor before the cache is initialized
    protected abstract void preInit();

    /**
     * Starts at 0, so an empty argument list or all-negative values return 0; for example (3, 7,
     * 5) gives 7 and (-2, -5) gives 0.
     */
    protected int getMaxValue(int... values) {
        int max = 0;
        for(int i=0; i < values.length; i++) {
            if(values[i] > max) {
                max = values[i];
            }
        }
        return max;
    }

    @Override
    protected Bitmap.Config getEmptyBitmapFormat() {
        return Bitmap.Config.ARGB_4444;
    }

    @Override
    protected int getMaxRequestQueueSize() {
        return 10;
    }

    @Override
    protected int getThreadPoolSize() {
        return 5;
    }

}
