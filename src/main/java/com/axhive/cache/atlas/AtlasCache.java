/*
 * A request goes from loadOrGetDrawable into the pending queue, and one executor task is scheduled
 * for it. A worker in loadNext takes the oldest request and fetches the raw image without holding
 * any lock. It then reserves a cell under the instance lock, decodes into it under the atlas
 * bitmap's lock and frees the cell again, and deliver posts the result. The instance lock guards
 * the cells, the cache map, the queue, the use counter and the generation. init must run before
 * the first request because it supplies the loader and decoder the workers call; the atlas itself
 * may be created later by initAtlas.
 */
package com.axhive.cache.atlas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.utils.ImageDecoder;
import com.mirabex.tunekast3.utils.ImageLoader;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Keeps images in the cells of one atlas bitmap. A request loads the image through the
 * ImageLoader on a worker thread, decodes it with the ImageDecoder into a free cell (or the least
 * recently used one) and posts a Drawable showing that cell to the caller's Handler. Cells of ids
 * for which needCache is true are kept mapped to their request, so the same request is answered
 * at once later. A cell that is taken again changes every Drawable still showing it.
 */
public abstract class AtlasCache {

    /**
     * Called on the Handler given with the request, and never for a request that was dropped from
     * a full queue or made before cancelAll.
     */
    public interface LoadDrawableCallback {
        /**
         * drawable is null when the image could not be loaded or decoded.
         */
        void loaded(Drawable drawable, Object context);
    }

    /**
     * One area of the atlas. busy marks a cell a worker is filling, so takeCell passes it over.
     * lastUse is a stamp from useCounter, and the lowest stamp is the least recently used cell.
     * key is set only while the cell is in cachedCells under that key. size is the decoded size,
     * null until a decode succeeds.
     */
    private static class Cell {
        final Rect rect;
        String key;
        ImageSize size;
        boolean busy;
        long lastUse;

        Cell(Rect rect) {
            this.rect = rect;
        }
    }

    /**
     * One call of loadOrGetDrawable. key joins url, width and height, so url a with width 200 and
     * no height gives a|200|null, and the same url at another size takes another cell. generation
     * is the cache's generation at request time and is compared in deliver.
     */
    private static class Request {
        String url;
        String name;
        String md5;
        Integer width;
        Integer height;
        boolean failOverToLocal;
        Object context;
        LoadDrawableCallback callback;
        Handler handler;
        String key;
        int generation;
    }

    private ImageLoader imageLoader;
    private ImageDecoder imageDecoder;

    private Bitmap atlas;
    private Cell[] cells;
    /**
     * Grows by one on every cell use, so each new stamp is later than all others.
     */
    private long useCounter;
    /**
     * Maps a request key to the cell holding that image, only for ids where needCache holds; load
     * removes an entry as soon as its cell is taken for another image.
     */
    private final HashMap<String, Cell> cachedCells = new HashMap<String, Cell>();
    /**
     * Requests not yet taken by a worker, oldest first.
     */
    private final LinkedList<Request> pending = new LinkedList<Request>();
    /**
     * Null before the first request or activate, and null again after cancelAll.
     */
    private ThreadPoolExecutor executor;
    /**
     * Raised by cancelAll; requests made before it are never answered.
     */
    private int generation;
    /**
     * Made once by getEmptyDrawable and shared by every drawable it returns.
     */
    private Bitmap emptyBitmap;

    protected AtlasCache() {
    }

    /**
     * Allocates the atlas now, unless lazyInitialization asks to wait for the first request.
     */
    protected void init(ImageLoader imageLoader, ImageDecoder imageDecoder) {
        this.imageLoader = imageLoader;
        this.imageDecoder = imageDecoder;
        // With lazy initialization the atlas is made by initAtlas on the first loadOrGetDrawable.
        if (!lazyInitialization()) {
            initAtlas();
        }
    }

    /**
     * Draws the picture that stands for a missing image into rect.
     */
    protected abstract void drawLoadingImage(Canvas canvas, Rect rect);

    protected abstract Context getContext();

    /**
     * Whether the image of this id stays mapped to its cell so that later requests reuse it.
     */
    protected abstract boolean needCache(String id);

    protected abstract EnumSet<ImageDecoder.CenteringOptions> getCenteringOptions(String id);

    /**
     * The colour the cells are cleared with, or null to leave them as they are.
     */
    protected abstract Integer getClearColor();

    protected abstract boolean lazyInitialization();

    public abstract AtlasImageDistributor getImageDistributor();

    protected Bitmap.Config getBitmapFormat() {
        return Bitmap.Config.ARGB_8888;
    }

    protected Bitmap.Config getEmptyBitmapFormat() {
        return Bitmap.Config.ARGB_8888;
    }

    /**
     * Requests waiting for a worker; when full, the oldest waiting one is dropped.
     */
    protected int getMaxRequestQueueSize() {
        return 10;
    }

    protected int getThreadPoolSize() {
        return 5;
    }

    /**
     * Answers through callback on handler with a Drawable of the image at url, fitted into
     * width x height (a null width means the cell's width; a null height follows the image's aspect
     * ratio at that width, or is the cell's height when both are null; neither goes beyond the
     * cell). name and md5 are the ImageLoader's cache file name and checksum, failOverToLocal lets
     * it use a stale file when the download fails. context is handed back to the callback as is.
     */
    public void loadOrGetDrawable(String url, String name, String md5, Integer width, Integer height,
            boolean failOverToLocal, Object context, LoadDrawableCallback callback, Handler handler) {
        Request request = new Request();
        request.url = url;
        request.name = name;
        request.md5 = md5;
        request.width = width;
        request.height = height;
        request.failOverToLocal = failOverToLocal;
        request.context = context;
        request.callback = callback;
        request.handler = handler;
        // A null width or height becomes the text null, so an explicit size and an unset one never
        // share a key.
        request.key = url + "|" + width + "|" + height;

        synchronized (this) {
            // Does nothing once the atlas exists.
            initAtlas();
            request.generation = generation;
            // Only cacheable ids are looked up; others always go through a worker, even when the
            // request repeats.
            Cell cell = needCache(url) ? cachedCells.get(request.key) : null;
            if (cell != null) {
                // Restamping keeps a cell that is in use from being the next one takeCell picks.
                cell.lastUse = ++useCounter;
                deliver(request, new AtlasDrawable(atlas, cell.rect, cell.size));
                return;
            }

            // Removes the oldest waiting request, whose callback is then never called; with the
            // default 10 and ten waiting, the eleventh request pushes out the first.
            if (pending.size() >= getMaxRequestQueueSize()) {
                Request dropped = pending.removeFirst();
                LogFactory.get().i(AtlasCache.class, "Request queue is full, dropped: " + dropped.url);
            }
            pending.addLast(request);
            // Restarts the executor if cancelAll shut it down.
            activate();
            // Tasks are not tied to requests: each one takes whatever is oldest. A dropped request
            // leaves one task too many, and that task finds the queue empty and returns.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    loadNext();
                }
            });
        }
    }

    /**
     * A drawable of one cell's size in the clear colour with the loading picture, for items that
     * have no image.
     */
    public synchronized Drawable getEmptyDrawable() {
        if (emptyBitmap == null) {
            // Cell 0 gives the size of every cell, which holds for an equal grid such as
            // SimpleRectangleImageDistributor.
            Rect cell = getImageDistributor().getCell(0);
            emptyBitmap = Bitmap.createBitmap(cell.width(), cell.height(), getEmptyBitmapFormat());
            if (getClearColor() != null) {
                emptyBitmap.eraseColor(getClearColor());
            }
            drawLoadingImage(new Canvas(emptyBitmap), new Rect(0, 0, cell.width(), cell.height()));
        }
        // Each call returns a new drawable over the same bitmap.
        return new BitmapDrawable(getContext().getResources(), emptyBitmap);
    }

    /**
     * Starts the workers again after cancelAll. A new request starts them as well, since screens
     * that share the cache do not all call this.
     */
    public synchronized void activate() {
        if (executor == null) {
            int threads = getThreadPoolSize();
            // Core and maximum sizes are the same, and core threads may time out, so workers idle
            // for 30 seconds end and an unused cache keeps no threads.
            executor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>());
            executor.allowCoreThreadTimeOut(true);
        }
    }

    /**
     * Stops the workers and drops every request not answered yet; their callbacks are never
     * called.
     */
    public synchronized void cancelAll() {
        // Raising the generation makes deliver skip every earlier request, including results
        // already posted to a Handler but not yet run.
        generation++;
        pending.clear();
        if (executor != null) {
            // Interrupts the running workers; one waiting in load for a free cell gets
            // InterruptedException, and loadNext then returns without delivering.
            executor.shutdownNow();
            executor = null;
        }
        // Wakes every worker waiting in load for a free cell.
        notifyAll();
    }

    /**
     * Sized and split by the image distributor. Every cell starts with lastUse 0, so the first
     * images go to the cells in index order.
     */
    private synchronized void initAtlas() {
        if (atlas == null) {
            AtlasImageDistributor distributor = getImageDistributor();
            atlas = Bitmap.createBitmap(distributor.getAtlasWidth(), distributor.getAtlasHeight(), getBitmapFormat());
            if (getClearColor() != null) {
                atlas.eraseColor(getClearColor());
            }
            cells = new Cell[distributor.getCellCount()];
            for (int i = 0; i < cells.length; i++) {
                cells[i] = new Cell(distributor.getCell(i));
            }
        }
    }

    /**
     * Runs on a worker thread. It takes the oldest request, if there is one, and answers it with
     * the drawable, or with null when loading or decoding failed.
     */
    private void loadNext() {
        Request request;
        synchronized (this) {
            request = pending.poll();
        }
        if (request == null) {
            return;
        }

        Drawable drawable = null;
        try {
            drawable = load(request);
        } catch (InterruptedException e) {
            return;
        } catch (Exception e) {
            LogFactory.get().e(AtlasCache.class, "Can't load image: " + request.url, e);
        }
        // deliver reads the generation, so it runs under the instance lock.
        synchronized (this) {
            deliver(request, drawable);
        }
    }

    /**
     * Fetches the image, reserves a cell and decodes into it. Returns a drawable of the decoded
     * part, or null when there is no raw image or decoding gave no size.
     */
    private Drawable load(Request request) throws InterruptedException {
        // Runs without the instance lock, so a slow fetch holds up no other request.
        ImageLoader.ImageLoaderResult result = imageLoader.loadImage(request.url, request.name, request.md5,
                request.failOverToLocal);
        if (result == null || !result.hasRawImage()) {
            return null;
        }

        Cell cell;
        synchronized (this) {
            // Waits until a worker frees a cell in its finally block; when there are more workers
            // than cells, the extra workers wait here.
            while ((cell = takeCell()) == null) {
                wait();
            }
            // The cell's old image is about to be overwritten, so its cache entry goes first and
            // no later request is answered with the new contents.
            if (cell.key != null) {
                cachedCells.remove(cell.key);
                cell.key = null;
            }
        }

        ImageSize size = null;
        try {
            // Example: a 300x200 cell gets a request of width 400 and no height for a 600x300
            // image. Width is min(400, 300) = 300, and height is the image scaled to width 300,
            // which is 150 and stays under 200. The image is decoded into a 300x150 rectangle at
            // the cell's top-left corner.
            int width = Math.min(request.width != null ? request.width : cell.rect.width(), cell.rect.width());
            int height = cell.rect.height();
            if (request.height != null) {
                height = request.height;
            } else if (request.width != null) {
                height = imageDecoder.getSize(result.getRawImage()).calculateHeight(width);
            }
            height = Math.min(height, cell.rect.height());
            Rect rect = new Rect(cell.rect.left, cell.rect.top, cell.rect.left + width, cell.rect.top + height);
            // All cells share one bitmap, so decoding into it goes one at a time.
            synchronized (atlas) {
                size = imageDecoder.decode(result.getRawImage(), atlas, rect, getCenteringOptions(request.url),
                        getClearColor());
            }
        } finally {
            synchronized (this) {
                cell.busy = false;
                cell.size = size;
                // A failed decode leaves the cell uncached, so the same request is tried again
                // later.
                if (size != null && needCache(request.url)) {
                    cell.key = request.key;
                    cachedCells.put(request.key, cell);
                }
                notifyAll();
            }
        }
        return size != null ? new AtlasDrawable(atlas, cell.rect, size) : null;
    }

    /**
     * The least recently used cell that no worker is filling, or null when all are busy.
     */
    private Cell takeCell() {
        // Strict less-than keeps the lowest index among equal stamps.
        Cell result = null;
        for (Cell cell : cells) {
            if (!cell.busy && (result == null || cell.lastUse < result.lastUse)) {
                result = cell;
            }
        }
        if (result != null) {
            // Marked and stamped under the same lock as the search, so two workers never take the
            // same cell.
            result.busy = true;
            result.lastUse = ++useCounter;
        }
        return result;
    }

    /**
     * Callers hold the instance lock. The generation is checked here and again on the Handler
     * thread, because cancelAll may run between the post and the run.
     */
    private void deliver(final Request request, final Drawable drawable) {
        if (request.generation != generation) {
            return;
        }
        request.handler.post(new Runnable() {
            @Override
            public void run() {
                boolean current;
                synchronized (AtlasCache.this) {
                    current = request.generation == generation;
                }
                if (current) {
                    request.callback.loaded(drawable, request.context);
                }
            }
        });
    }

    /**
     * Draws the part of the atlas holding one image; its intrinsic size is the decoded size.
     */
    private static class AtlasDrawable extends Drawable {
        /**
         * Shared with the cache, so drawing shows whatever the cell holds at that moment.
         */
        private final Bitmap atlas;
        private final Rect source;
        /**
         * Bitmap filtering smooths the image when the bounds scale it.
         */
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        AtlasDrawable(Bitmap atlas, Rect cell, ImageSize size) {
            this.atlas = atlas;
            // The source area is the decoded size measured from the cell's top-left corner, the
            // same corner that decode filled.
            this.source = new Rect(cell.left, cell.top, cell.left + size.getWidth(), cell.top + size.getHeight());
        }

        @Override
        public void draw(Canvas canvas) {
            // Scales the source area onto the bounds.
            canvas.drawBitmap(atlas, source, getBounds(), paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return source.width();
        }

        @Override
        public int getIntrinsicHeight() {
            return source.height();
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
