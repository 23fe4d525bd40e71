/*
 * Exercises ImageLoader and the AtlasCache bound as "podcasts_playlist", both taken from the app's
 * RoboGuice injector, against the test server that setUp starts. Two tests check when loadImage
 * serves the file it stored under a name and when it downloads again: by comparing md5 values, and
 * by falling back after a failed download only when asked. The other two tests call
 * loadOrGetDrawable with a main-looper Handler. Those tests wait on the callbacks with
 * TestSupport.waitFor, because answers arrive later on that looper.
 */
package com.mirabex.tunekast3.utils;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.axhive.cache.atlas.AtlasCache;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.mirabex.tunekast3.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import roboguice.RoboGuice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The rules of the image loader and the atlas cache the screens load images through. */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

    private static final String BASE = "http://127.0.0.1:18080/img/";
    private static final String OTHER_MD5 = "00000000000000000000000000000000";

    private Injector injector;
    private ImageLoader loader;

    @Before
    public void setUp() throws Exception {
        // Called before every test; all the addresses under BASE are answered through this server.
        TestSupport.startServer();
        // Both the loader and the cache come from the app's own injector, so they are wired as in
        // the app.
        injector = RoboGuice.getBaseApplicationInjector(RuntimeEnvironment.getApplication());
        loader = injector.getInstance(ImageLoader.class);
    }

    /**
     * Gives the 32 lowercase hex digits used as loadImage's md5 argument; b & 0xff maps a signed
     * byte to 0 to 255, so -1 prints as "ff".
     */
    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    @Test
    public void storedImageIsUsedWhileItsMd5MatchesAndDownloadedAgainWhenNot() throws Exception {
        // With a null md5 the image is fetched from the address; the rest of the test relies on it
        // also being kept under the name station.png.
        byte[] logo = loader.loadImage(BASE + "logo.png", "station.png", null, false).getRawImage();
        // The address answers 404 now: only the stored file can give the image.
        assertArrayEquals(logo, loader.loadImage(BASE + "missing.png", "station.png", md5(logo), false).getRawImage());

        // An md5 that the kept file does not match makes the loader download icon1.png even though
        // station.png exists.
        byte[] icon = loader.loadImage(BASE + "icon1.png", "station.png", OTHER_MD5, false).getRawImage();
        assertFalse(Arrays.equals(logo, icon));
        // With no address at all, only the kept file can answer; matching icon's md5 shows that
        // the download above replaced the file kept before it.
        assertArrayEquals(icon, loader.loadImage(null, "station.png", md5(icon), false).getRawImage());
    }

    @Test
    public void failedDownloadFallsBackToTheStoredImageOnlyWhenAsked() throws Exception {
        byte[] logo = loader.loadImage(BASE + "logo.png", "station.png", null, false).getRawImage();
        // The md5 does not match and the download fails, so with the fallback flag false the
        // result is null rather than the old file.
        assertNull(loader.loadImage(BASE + "missing.png", "station.png", OTHER_MD5, false));
        // The same call with the flag true returns the kept logo bytes despite the md5 mismatch.
        assertArrayEquals(logo, loader.loadImage(BASE + "missing.png", "station.png", OTHER_MD5, true).getRawImage());
    }

    /** PodcastActivity asks for a width only and tells square images by the drawable's size. */
    @Test
    public void aMissingHeightFollowsTheImagesAspectRatio() throws Exception {
        AtlasCache cache = injector.getInstance(Key.get(AtlasCache.class, Names.named("podcasts_playlist")));
        final List<String> sizes = new ArrayList<String>();
        for (String image : new String[] {"pod_after_hours.png", "menu/alarm_enabled.png"}) {
            // answers is the list size expected once this image's callback has run; waiting for it
            // before the next request keeps the order of sizes fixed.
            int answers = sizes.size() + 1;
            // The width is 40 and the height argument is null, so the drawable's height has to
            // come from the image itself.
            cache.loadOrGetDrawable(BASE + image, null, null, 40, null, true, null, new AtlasCache.LoadDrawableCallback() {
                @Override
                public void loaded(Drawable drawable, Object context) {
                    sizes.add(drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight());
                }
            }, new Handler(Looper.getMainLooper()));
            TestSupport.waitFor(image, () -> sizes.size() == answers, 10000);
        }
        // The first image comes back square; the second, at width 40, gets height 30, which keeps
        // a 4:3 ratio.
        assertEquals(Arrays.asList("40x40", "40x30"), sizes);
    }

    @Test
    public void cancelAllDropsTheRequestsNotAnsweredYet() throws Exception {
        AtlasCache cache = injector.getInstance(Key.get(AtlasCache.class, Names.named("podcasts_playlist")));
        final List<String> answered = new ArrayList<String>();
        Handler handler = new Handler(Looper.getMainLooper());
        cache.loadOrGetDrawable(BASE + "logo1.png", null, null, 40, 40, true, null, new AtlasCache.LoadDrawableCallback() {
            @Override
            public void loaded(Drawable drawable, Object context) {
                answered.add("before cancelAll");
            }
        }, handler);
        // Called right after the first request, before the main looper has had a chance to deliver
        // its answer.
        cache.cancelAll();

        // The second request is made only after activate; the test relies on this letting the
        // cache take requests again after cancelAll.
        cache.activate();
        cache.loadOrGetDrawable(BASE + "logo1.png", null, null, 40, 40, true, null, new AtlasCache.LoadDrawableCallback() {
            @Override
            public void loaded(Drawable drawable, Object context) {
                assertNotNull(drawable);
                answered.add("after activate");
            }
        }, handler);
        TestSupport.waitFor("answer", () -> answered.contains("after activate"), 10000);
        // By the time the second answer has arrived the looper has run, so the absence of "before
        // cancelAll" shows the first callback was dropped rather than just late.
        assertEquals(Arrays.asList("after activate"), answered);
    }
}
