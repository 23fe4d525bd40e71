package com.mirabex.tunekast3.modules;

import android.content.DialogInterface;
import android.content.Intent;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.util.Modules;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.TestApplication;
import com.mirabex.tunekast3.TestSupport;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.utils.Config;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.RoboGuice;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as a build with other values in assets/config.properties would run it: before
 * Application.onCreate, the injector is made from the modules the app lists (roboguice_modules),
 * with Config bound to one that answers the given values first. Also starts the app as a user does.
 */
public abstract class ConfiguredApp extends TestApplication {

    private final Map<String, String> values = new HashMap<String, String>();

    protected ConfiguredApp(String... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
    }

    /** Station 3 of the stand-in server, the one whose data has ads. */
    public static class Station3 extends ConfiguredApp {
        public Station3() {
            super("stationId", "3");
        }
    }

    @Override
    public void onCreate() {
        List<Module> modules = new ArrayList<Module>();
        modules.add(RoboGuice.newDefaultRoboModule(this));
        try {
            for (String name : getResources().getStringArray(R.array.roboguice_modules)) {
                modules.add((Module) Class.forName(name).newInstance());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        final Config config = new Config(this) {
            @Override
            public String getProperty(String name) {
                return values.containsKey(name) ? values.get(name) : super.getProperty(name);
            }
        };
        RoboGuice.setBaseApplicationInjector(this, RoboGuice.DEFAULT_STAGE, Modules.override(modules).with(new Module() {
            @Override
            public void configure(Binder binder) {
                binder.bind(Config.class).toInstance(config);
            }
        }));
        super.onCreate();
    }

    /**
     * Launches the app, declines location, and hands over from the splash to the main screen in
     * Android's order (splash paused, main created and resumed, splash stopped and destroyed).
     */
    public static ActivityController<MainActivity> startMain() throws Exception {
        TestSupport.startServer();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        final SplashActivity activity = splash.get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor("MainActivity", () -> shadowOf(activity).peekNextStartedActivity() != null, 120000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        splash.pause();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        splash.stop().destroy();
        return main;
    }
}
