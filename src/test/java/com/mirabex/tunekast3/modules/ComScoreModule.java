/*
 * Records every lifecycle and UX call it gets as one line of text in a shared static list, which
 * tests compare against the exact sequence they expect.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test double of the optional ComScore module (not in the build): ApplicationModuleFactory loads
 * it by this name when Config turns ComScore on. It records what reaches it.
 */
public class ComScoreModule extends ApplicationModule implements ComScoreHelper.ComScoreExtention {

    /**
     * Static, so it is shared by every instance; nothing in this class ever clears it.
     */
    public static final List<String> events = new ArrayList<String>();

    @Override
    public void initialize(Object... params) {
        // The first parameter is dropped: parameters (x, "c2-1", "secret-1") record "initialize
        // [c2-1, secret-1]". At least one parameter is needed, or subList(1, 0) throws.
        events.add("initialize " + Arrays.asList(params).subList(1, params.length));
    }

    @Override
    public void onResume(Context context) {
        // Only the simple class name is kept, e.g. "onResume SplashActivity".
        events.add("onResume " + context.getClass().getSimpleName());
    }

    @Override
    public void onPause(Context context) {
        events.add("onPause " + context.getClass().getSimpleName());
    }

    @Override
    public void onUxActive() {
        events.add("onUxActive");
    }

    @Override
    public void onUxInactive() {
        events.add("onUxInactive");
    }
}
