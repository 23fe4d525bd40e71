/*
 * Runs the app under ConfiguredApp subclasses that switch optional modules on or off, then checks
 * two things. First, which module class ApplicationModuleFactory hands out for each key. Second,
 * what those modules received, read from Crittercism's log lines and from the test modules'
 * recorded events. Tests without an application setting run with the default test application.
 */
package com.mirabex.tunekast3.modules;


import com.crittercism.app.Crittercism;
import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.TestSupport;
import com.mirabex.tunekast3.activities.StartFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The optional modules as Application turns them on from Config (values replaced per test, as
 * another build's config.properties would have them).
 */
@RunWith(RobolectricTestRunner.class)
public class ModulesTest {

    /**
     * Crittercism on with an app id, so the real module should start.
     */
    public static class CrittercismOn extends ConfiguredApp {
        public CrittercismOn() {
            super("supportCrittercism", "true", "crittercismAppId", "critter-1");
        }
    }

    /**
     * The switch is on but the app id is empty; the empty string still overrides, and the module
     * must stay off.
     */
    public static class CrittercismWithoutAppId extends ConfiguredApp {
        public CrittercismWithoutAppId() {
            super("supportCrittercism", "true", "crittercismAppId", "");
        }
    }

    /**
     * ComScore and Omniture are on with their ids. UrbanAirship is on too, but no module class
     * exists for it.
     */
    public static class Trackers extends ConfiguredApp {
        public Trackers() {
            super("supportComScore", "true", "comScoreCustomerC2", "c2-1", "comScorePublisherSecret", "secret-1",
                    "supportOmniture", "true", "omnitureRsid", "rsid-1", "omnitureServer", "metrics.example",
                    "supportUrbanAirship", "true");
        }
    }

    /**
     * Asks the injector of whichever application the current test runs under, so the answer
     * reflects that test's Config.
     */
    private static ApplicationModuleFactory factory() {
        return RoboGuice.getBaseApplicationInjector(RuntimeEnvironment.getApplication()).getInstance(ApplicationModuleFactory.class);
    }

    /**
     * Counts the log lines under Crittercism's tag that begin with "app load data"; each one
     * counts as one send.
     */
    private static int appLoadDataSent() {
        int sent = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Crittercism.class.getSimpleName())) {
            if (item.msg.startsWith("app load data")) {
                sent++;
            }
        }
        return sent;
    }

    /** On, it is the module; only the launch after one that ended in an uncaught exception sends the app-load data. */
    @Test
    @Config(application = CrittercismOn.class)
    public void crittercismStartsWhenConfigTurnsItOnAndSendsAppLoadDataAfterACrash() throws Exception {
        assertEquals(CrittercismModule.class, factory().getModule(ApplicationModule.MODULE_CRITTERCISM).getClass());
        Application app = (Application) RuntimeEnvironment.getApplication();
        assertEquals(0, appLoadDataSent());
        // A thread that ends with an uncaught exception. The join makes sure the crash has
        // happened before the next launch is simulated.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        crashing.start();
        crashing.join();
        // Calling onCreate again acts as a new launch. The first launch after the crash sends
        // once, so the count goes from 0 to 1.
        app.onCreate();
        assertEquals(1, appLoadDataSent());
        // A further launch with no crash in between leaves the count at 1, so a crash leads to one
        // send only.
        app.onCreate();
        assertEquals(1, appLoadDataSent());
    }

    @Test
    public void crittercismStaysOffWhenConfigSaysFalse() {
        // Under the default application Crittercism is off, so it must log nothing at all.
        assertTrue(ShadowLog.getLogsForTag(Crittercism.class.getSimpleName()).isEmpty());
        assertEquals(EmptyModule.class, factory().getModule(ApplicationModule.MODULE_CRITTERCISM).getClass());
    }

    @Test
    @Config(application = CrittercismWithoutAppId.class)
    public void crittercismStaysOffWithoutAppId() {
        assertTrue(ShadowLog.getLogsForTag(Crittercism.class.getSimpleName()).isEmpty());
        assertEquals(EmptyModule.class, factory().getModule(ApplicationModule.MODULE_CRITTERCISM).getClass());
    }

    /** ComScore and Omniture get the screens' events; UrbanAirship, on but not in the build, is the empty module. */
    @Test
    @Config(application = Trackers.class)
    public void helpersPassTheScreensEventsToTheModulesThatAreOn() throws Exception {
        // Starts the local test server and runs the app's real start screens against it.
        TestSupport.startServer();
        StartFlow.launch(false);
        // Omniture's onAppStart with call sign DRCK is the last event expected, so the exact-list
        // checks below run only after start-up has reached it.
        TestSupport.waitFor("station loaded", () -> OmnitureModule.events.contains("onAppStart DRCK"), 30000);

        // Exact lists, in order: initialize must come before the splash screen's onResume.
        // ComScore gets no onAppStart, since it has no such method.
        assertEquals(Arrays.asList("initialize [c2-1, secret-1]", "onResume SplashActivity"), ComScoreModule.events);
        assertEquals(Arrays.asList("initialize [rsid-1, metrics.example]", "onResume SplashActivity", "onAppStart DRCK"),
                OmnitureModule.events);
        // A module that Config turns on but that has no class to load falls back to EmptyModule.
        assertEquals(EmptyModule.class, factory().getModule(ApplicationModule.MODULE_URBAN_AIRSHIP).getClass());
    }
}
