/*
 * Sets up process-wide state when the Android application starts: it has the injector build shared
 * objects, stores the debug flag in default shared preferences, installs a crash handler that
 * forwards to the previously installed one, then enables optional modules named by configuration
 * properties. The order matters, since the crash handler must capture the earlier default before
 * replacing it, and modules are started one after another. Each enabled module is added to the
 * module factory, fetched and initialized with values read from configuration. If any of those
 * steps throws, the module is removed again and startup continues with the next.
 */
package com.mirabex.tunekast3;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.modules.ApplicationModuleFactory;
import com.mirabex.tunekast3.utils.AdMarvelHolder;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.LogCollector;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;
import com.google.inject.Key;
import com.google.inject.name.Names;

import roboguice.RoboGuice;

public class Application extends android.app.Application {

    /**
     * Read both at startup and inside the crash handler; when true a log collector is obtained and
     * a log is saved on each uncaught exception.
     */
    public static boolean DEBUG_LOG = false;
    /**
     * Passed to the log collector's saveLog call on a crash in debug mode.
     */
    public static boolean WRITE_HPROF = false;

    /**
     * Default handler captured before crashHandler is installed; the crash handler hands every
     * exception on to it so earlier handling still runs.
     */
    private Thread.UncaughtExceptionHandler previousHandler;
    private Thread.UncaughtExceptionHandler crashHandler;

    /**
     * Each support flag stays false unless its property is non-empty and Boolean.valueOf reads it
     * as "true", case-insensitively; any other text such as "yes" gives false.
     */
    private boolean isSupportUrbanAirship = false;
    private boolean isSupportComScore = false;
    private boolean isSupportCrittercism = false;
    private boolean isSupportOmniture = false;
    private boolean isSupportedTesting = false;

    private LogCollector logCollector;

    @Override
    public void onCreate() {
        super.onCreate();

        // Forces the injector to construct these objects before preferences, the crash handler or
        // any module is set up.
        preloadSingletonObjects();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if (DEBUG_LOG) {
            // logCollector is only assigned here, and the crash handler uses it only under the
            // same flag.
            logCollector = RoboGuice.getBaseApplicationInjector(this).getInstance(LogCollector.class);
            // commit writes synchronously, so the stored flag is in place before the rest of
            // startup runs.
            prefs.edit().putBoolean("SHARED_IS_DEBUG", true).commit();
        } else {
            prefs.edit().putBoolean("SHARED_IS_DEBUG", false).commit();
        }
        // Must precede installing crashHandler, otherwise previousHandler would capture
        // crashHandler itself and the handler would forward to itself.
        createHandlerForUncaughtExceptions();

        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        final Config config = RoboGuice.getBaseApplicationInjector(this).getInstance(Config.class);
        final ApplicationModuleFactory factory = RoboGuice.getBaseApplicationInjector(this).getInstance(ApplicationModuleFactory.class);

        // init supported modules
        String supportUrbanAirship = config.getProperty("supportUrbanAirship");
        if (StringUtils.isNotEmpty(supportUrbanAirship)) {
            isSupportUrbanAirship = Boolean.valueOf(supportUrbanAirship);
        }

        String supportComScore = config.getProperty("supportComScore");
        String comScoreCustomerC2 = "";
        String comScorePublisherSecret = "";
        // Module parameters are read only when the support property is non-empty, leaving them as
        // empty strings otherwise.
        if (StringUtils.isNotEmpty(supportComScore)) {
            isSupportComScore = Boolean.valueOf(supportComScore);
            comScoreCustomerC2 = config.getProperty("comScoreCustomerC2");
            comScorePublisherSecret = config.getProperty("comScorePublisherSecret");
        }

        String supportCrittercism = config.getProperty("supportCrittercism");
        String crittercismAppId = "";
        if (StringUtils.isNotEmpty(supportCrittercism)) {
            isSupportCrittercism = Boolean.valueOf(supportCrittercism);
            if (isSupportCrittercism) {

                crittercismAppId = config.getProperty("crittercismAppId");

                // An enabled module with no configured ID is switched off and logged as an error
                // rather than initialized.
                if (StringUtils.isEmpty(crittercismAppId)) {
                    LogFactory.get().e(Application.class, "Can`t use crittercism, AppId is empty");
                    log(Application.class, "Can`t use crittercism, AppId is empty");
                    isSupportCrittercism = false;
                }
            }
        }

        String supportOmniture = config.getProperty("supportOmniture");
        String omnitureRsid = "";
        String omnitureServer = "";
        if (StringUtils.isNotEmpty(supportOmniture)) {
            isSupportOmniture = Boolean.valueOf(supportOmniture);
            if (isSupportOmniture) {
                omnitureRsid = config.getProperty("omnitureRsid");
                omnitureServer = config.getProperty("omnitureServer");
            }
        }
        String supportTesting = config.getProperty("supportTesting");
        String testingParameters = null;
        if (StringUtils.isNotEmpty(supportTesting)) {
            isSupportedTesting = Boolean.valueOf(supportTesting);
            if (isSupportedTesting) {

                // The setting comes from the property named testingProperties, not
                // testingParameters; it stays null when testing is off.
                testingParameters = config.getProperty("testingProperties");
            }
        }

        // crittercism module initialize first
        if (isSupportCrittercism) {
            try {
                Thread.setDefaultUncaughtExceptionHandler(crashHandler);
                log(Application.class, "initialize module: Crittercism");
                factory.addModule("Crittercism");
                // Catching Throwable means a failure in adding, fetching or initializing the
                // module, errors included, only removes it and never stops startup.
                factory.getModule("Crittercism").initialize(getApplicationContext(), crittercismAppId);
            } catch (final Throwable e) {
                log(Application.class, "Can`t initialize or get module: Crittercism reson:" + e);
                factory.removeModule("Crittercism");
            }
        } else {
            log(Application.class, "module not used: Crittercism");
        }
        // next urban airship module
        if (isSupportUrbanAirship) {
            try {
                log(Application.class, "initialize module: UrbanAirship");
                factory.addModule("UrbanAirship");
                // This module receives the application object itself as its second initialization
                // argument.
                factory.getModule("UrbanAirship").initialize(getApplicationContext(), this);
            } catch (final Throwable e) {
                log(Application.class, "Can`t initialize or get module: UrbanAirship reson:" + e);
                factory.removeModule("UrbanAirship");
            }
        } else {
            log(Application.class, "module not used: UrbanAirship");
        }

        // next comscore module
        if (isSupportComScore) {
            try {
                log(Application.class, "initialize module: ComScore");
                factory.addModule("ComScore");
                factory.getModule("ComScore").initialize(getApplicationContext(), comScoreCustomerC2, comScorePublisherSecret);
            } catch (final Throwable e) {
                log(Application.class, "Can`t initialize or get module: ComScore reson:" + e);
                factory.removeModule("ComScore");
            }
        } else {
            log(Application.class, "module not used: ComScore");
        }

        // get omniture module
        if (isSupportOmniture) {
            try {
                log(Application.class, "initialize module: Omniture");
                factory.addModule("Omniture");
                factory.getModule("Omniture").initialize(getApplicationContext(), omnitureRsid, omnitureServer);
            } catch (final Throwable e) {
                log(Application.class, "Can`t initialize or get module: Omniture reson:" + e);
                factory.removeModule("Omniture");
            }
        } else {
            log(Application.class, "module not used: Omniture");
        }
        // get testing module
        if (isSupportedTesting) {
            try {
                log(Application.class, "initialize module: Testing");
                factory.addModule("Testing");
                factory.getModule("Testing").initialize(getApplicationContext(), testingParameters);
            } catch (final Throwable e) {
                log(Application.class, "Can`t initialize or get module: Testing reson:" + e);
                factory.removeModule("Testing");
            }
        } else {
            log(Application.class, "module not used: Testing");
        }
    }

    /**
     * Writes each message twice: at info level to the project logger and to the Android debug log,
     * tagged with the class's simple name or "(no class)" when the class is null.
     */
    private void log(final Class clazz, final String message) {
        LogFactory.get().i(clazz, message);
        if (clazz != null) {
            Log.d(clazz.getSimpleName(), message);
        } else {
            Log.d("(no class)", message);
        }
    }

    private void createHandlerForUncaughtExceptions() {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();

        crashHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.e(getPackageName(), "Unhandled exception", ex);

                // Clears the running-instance flag, as onTerminate does, before any further
                // handling.
                MirabexAppUtils.setRunningInstance(getApplicationContext(), false);

                if (DEBUG_LOG) {
                    // Debug mode logs the exception a second time, then saves the collected log,
                    // including a heap dump when WRITE_HPROF is set.
                    Log.e(getPackageName(), "Unhandled exception", ex);
                    logCollector.saveLog(WRITE_HPROF);
                }
                // With no earlier handler the exception is only logged here and goes no further.
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, ex);
                }

            }
        };
    }

    /**
     * Each instance is fetched and discarded; the two AtlasCache lookups are told apart only by
     * their binding names.
     */
    private void preloadSingletonObjects() {
        RoboGuice.getBaseApplicationInjector(this).getInstance(ApplicationModuleFactory.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(MediaServiceFacade.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(AudioServiceController.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(AudioUiController.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(LocationProvider.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(AdMarvelHolder.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(MirabexHttpUtils.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(Key.get(AtlasCache.class, Names.named("podcasts_playlist")));
        RoboGuice.getBaseApplicationInjector(this).getInstance(Key.get(AtlasCache.class, Names.named("current_master")));
        RoboGuice.getBaseApplicationInjector(this).getInstance(Config.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(LogCollector.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(StorageDAO.class);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Clears the same running-instance flag that the crash handler clears.
        MirabexAppUtils.setRunningInstance(getApplicationContext(), false);
    }

}
