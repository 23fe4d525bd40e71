/*
 * Checks the app's injector after Robolectric has created the Application. The test asks
 * RoboGuice's base application injector for each preloaded key, including two named AtlasCache
 * bindings. Each key must give a non-null instance that is the same object on a second request.
 * The test then checks the shared preferences and the module factory's list to confirm that
 * onCreate ran past the preload.
 */
package com.mirabex.tunekast3;

import android.preference.PreferenceManager;

import com.axhive.cache.atlas.AtlasCache;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.modules.ApplicationModuleFactory;
import com.mirabex.tunekast3.utils.AdMarvelHolder;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.LogCollector;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Application.onCreate as Robolectric runs it before every test. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    /** onCreate ran whole, and each object preloadSingletonObjects names is the one instance the app shares. */
    @Test
    public void onCreatePreloadsTheSingletons() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Injector injector = RoboGuice.getBaseApplicationInjector(app);
        Key<?>[] preloaded = {
                Key.get(ApplicationModuleFactory.class), Key.get(MediaServiceFacade.class),
                Key.get(AudioServiceController.class), Key.get(AudioUiController.class),
                Key.get(LocationProvider.class), Key.get(AdMarvelHolder.class), Key.get(MirabexHttpUtils.class),
                Key.get(AtlasCache.class, Names.named("podcasts_playlist")),
                Key.get(AtlasCache.class, Names.named("current_master")),
                Key.get(Config.class), Key.get(LogCollector.class), Key.get(StorageDAO.class)};
        // assertSame compares identity, so a binding that creates a new object per request fails
        // on its second get.
        for (Key<?> key : preloaded) {
            Object instance = injector.getInstance(key);
            assertNotNull(key.toString(), instance);
            assertSame(key.toString(), instance, injector.getInstance(key));
        }

        // The steps after the preload ran: the debug flag is written, and no optional module is on
        // (only the factory's own Empty module is there).
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("SHARED_IS_DEBUG"));
        // Because the default passed to getBoolean is true, only a stored false passes, so the
        // flag must be stored as false, not merely present.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SHARED_IS_DEBUG", true));
        // The module list is compared as an exact string, including the trailing comma and space.
        assertEquals("{Empty : EmptyModule}, ", injector.getInstance(ApplicationModuleFactory.class).listModuleNames());
    }
}
