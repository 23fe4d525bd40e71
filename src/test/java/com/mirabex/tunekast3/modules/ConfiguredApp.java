/*
 * Robolectric creates one of these subclasses from a test's application setting. Its onCreate
 * builds the RoboGuice injector from the modules the app lists, with Config bound to a subclass
 * that answers the pairs given to the constructor first and the real properties otherwise. It then
 * runs the normal application start-up, so everything that start-up injects reads the overridden
 * values.
 */
package com.mirabex.tunekast3.modules;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.util.Modules;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.TestApplication;
import com.mirabex.tunekast3.utils.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.RoboGuice;

/**
 * The app as a build with other values in assets/config.properties would run it: before
 * Application.onCreate, the injector is made from the modules the app lists (roboguice_modules),
 * with Config bound to one that answers the given values first.
 */
public abstract class ConfiguredApp extends TestApplication {

    private final Map<String, String> values = new HashMap<String, String>();

    /**
     * Arguments alternate key, value. An odd count throws on the last key, and a repeated key
     * keeps its last value.
     */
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
            // Each listed module is created reflectively through its no-argument constructor; any
            // failure stops start-up as an IllegalStateException.
            for (String name : getResources().getStringArray(R.array.roboguice_modules)) {
                modules.add((Module) Class.forName(name).newInstance());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        final Config config = new Config(this) {
            @Override
            public String getProperty(String name) {
                // containsKey rather than a null check lets an empty value such as "" still
                // override the real property.
                return values.containsKey(name) ? values.get(name) : super.getProperty(name);
            }
        };
        // Modules.override makes this Config binding replace one made by any listed module,
        // instead of clashing with it.
        RoboGuice.setBaseApplicationInjector(this, RoboGuice.DEFAULT_STAGE, Modules.override(modules).with(new Module() {
            @Override
            public void configure(Binder binder) {
                binder.bind(Config.class).toInstance(config);
            }
        }));
        // Runs last so that the injector, with its overridden Config, is already set when the base
        // onCreate asks for it.
        super.onCreate();
    }
}
