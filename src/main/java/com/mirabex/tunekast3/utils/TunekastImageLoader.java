/*
 * Fetches images by checking a named cache file against an expected MD5, downloading when that
 * fails, and optionally falling back to an unchecked cached copy. loadImage does the work
 * synchronously; asyncLoadImage runs it on a fresh thread per call and delivers through the
 * callback. download, store and md5Of are its helpers, and all files live in the one directory
 * resolved in the constructor.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.os.Handler;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

/**
 * Images are kept as files by name in the internal "cachedImages" directory. A file is used as is
 * while the MD5 of its bytes (32 hex digits) equals the md5 asked for; otherwise the url is
 * downloaded again and stored under the name. A null url reads the stored file only, a null name
 * downloads without storing.
 */
@Singleton
public class TunekastImageLoader implements ImageLoader {

    /**
     * Milliseconds: 25 s to connect and 40 s for each blocking read, so a stalled download fails
     * instead of holding its thread.
     */
    private static final int READ_TIMEOUT = 40000;
    private static final int CONNECTION_TIMEOUT = 25000;

    private File dir;

    @Inject
    public TunekastImageLoader(Context context) {
        dir = FileStorage.getDirectoryForType("cachedImages", context.getApplicationContext(), FileStorage.TYPE_INTERNAL);
    }

    /**
     * Returns null when there is neither a valid stored file nor a download, and, with
     * failOverToLocal, no stored file at all.
     */
    @Override
    public ImageLoaderResult loadImage(String url, String name, String md5, boolean failOverToLocal) {
        File file = name != null ? new File(dir, name) : null;

        // Without an md5 the stored file is never trusted here, so a non-null url always downloads
        // again.
        if (file != null && md5 != null && file.exists()) {
            byte[] stored = FileStorage.readAllBytes(file.getAbsolutePath());
            // md5Of writes lowercase hex, so an uppercase expected value still matches.
            if (stored != null && md5.equalsIgnoreCase(md5Of(stored))) {
                return new ImageLoaderResult(file, stored);
            }
        }

        if (url != null) {
            byte[] downloaded = download(url);
            if (downloaded != null) {
                // A failed store still returns the downloaded bytes, but with a null file, so the
                // result never points at a missing or partial file.
                if (file != null && !store(file, downloaded)) {
                    file = null;
                }
                return new ImageLoaderResult(file, downloaded);
            }
        }

        // Reached when the download failed or url is null; here the stored file is used even if
        // its MD5 no longer matches.
        if (failOverToLocal && file != null && file.exists()) {
            byte[] stored = FileStorage.readAllBytes(file.getAbsolutePath());
            if (stored != null) {
                LogFactory.get().i(TunekastImageLoader.class, "Using stored image: " + name);
                return new ImageLoaderResult(file, stored);
            }
        }

        return null;
    }

    /**
     * Loads on a new thread. The result (null on failure) is posted on handler, or handed over on
     * that thread when handler is null.
     */
    @Override
    public void asyncLoadImage(final String url, final String name, final String md5, final boolean failOverToLocal,
            final LoadedCallback callback, final Handler handler) {
        // One new thread per call, with no pool or limit.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ImageLoaderResult result = loadImage(url, name, md5, failOverToLocal);
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.loaded(result);
                        }
                    });
                } else {
                    // Without a handler the callback runs on the worker thread, not the caller's.
                    callback.loaded(result);
                }
            }
        }).start();
    }

    private byte[] download(String url) {
        try {
            URLConnection urlConnection = new URL(url).openConnection();
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(READ_TIMEOUT);
            InputStream stream = urlConnection.getInputStream();
            try {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                // Bytes are collected in memory, so the whole image is held before being returned
                // or stored.
                byte[] buf = new byte[FileStorage.MAX_BUFFER_SIZE];
                int read;
                while ((read = stream.read(buf)) != -1) {
                    content.write(buf, 0, read);
                }
                return content.toByteArray();
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            // Any failure, including a timeout or a malformed url, is logged and gives null.
            LogFactory.get().e(TunekastImageLoader.class, "Can't download image: " + url, e);
        }
        return null;
    }

    private boolean store(File file, byte[] data) {
        try {
            // Creates the directory if it is missing; opening the file would fail without it.
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            LogFactory.get().e(TunekastImageLoader.class, "Can't store image: " + file, e);
            // A partly written file is removed so a later load doesn't find a truncated image.
            file.delete();
        }
        return false;
    }

    private static String md5Of(byte[] data) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder result = new StringBuilder();
            for (byte b : hash) {
                // b & 0xff makes the byte unsigned, so -1 prints as "ff"; each of the 16 digest
                // bytes gives two digits, 32 in all.
                result.append(String.format("%02x", b & 0xff));
            }
            return result.toString();
        } catch (Exception e) {
            LogFactory.get().e(TunekastImageLoader.class, "MD5 is not available", e);
        }
        // A null result never equals an md5, so the stored file is passed over and the url
        // downloaded.
        return null;
    }
}
