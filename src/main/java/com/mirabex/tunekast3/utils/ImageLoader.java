/*
 * Declares image loading by url, name and md5, either returning the result or handing it to a
 * callback; a result carries a cached file, raw bytes or both.
 */
package com.mirabex.tunekast3.utils;

import android.os.Handler;

import java.io.File;

public interface ImageLoader {
    /**
     * The constructor chosen fixes which parts are set. The getters return null for an absent
     * part, so callers test hasCachedFile and hasRawImage first.
     */
    class ImageLoaderResult {
        private File cachedFile;
        private byte[] rawImage;

        public ImageLoaderResult(byte[] rawImage) {
            this.rawImage = rawImage;
            this.cachedFile = null;
        }

        public ImageLoaderResult(File cachedFile) {
            this.cachedFile = cachedFile;
            this.rawImage = null;
        }

        public ImageLoaderResult(File cachedFile, byte[] rawData) {
            this.cachedFile = cachedFile;
            this.rawImage = rawData;
        }

        public boolean hasCachedFile() {
            return cachedFile != null;
        }

        public boolean hasRawImage() {
            return rawImage != null;
        }

        public byte[] getRawImage() {
            return rawImage;
        }

        public File getCachedFile() {
            return cachedFile;
        }
    }

    public interface LoadedCallback {
        void loaded(ImageLoaderResult result);
    }

    ImageLoaderResult loadImage(String url, String name, String md5, boolean failOverToLocal);

    /**
     * Takes the same inputs as loadImage plus a Handler, but returns nothing: its result is meant
     * for LoadedCallback.loaded.
     */
    void asyncLoadImage(String url, String name, String md5, boolean failOverToLocal, LoadedCallback callback, Handler handler);
}
