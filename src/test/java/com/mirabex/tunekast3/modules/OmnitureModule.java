/*
 * Records what Omniture calls reach it, as lines of text in a shared static list, so tests can
 * compare the calls and their order with what the screens should send.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test double of the optional Omniture module (not in the build): ApplicationModuleFactory loads
 * it by this name when Config turns Omniture on. It records what reaches it.
 */
public class OmnitureModule extends ApplicationModule implements OmnitureHelper.OmnitureExtention {

    /**
     * Static and shared by all instances; nothing here clears it.
     */
    public static final List<String> events = new ArrayList<String>();

    @Override
    public void initialize(Object... params) {
        // Drops the first parameter: (x, "rsid-1", "metrics.example") records "initialize [rsid-1,
        // metrics.example]".
        events.add("initialize " + Arrays.asList(params).subList(1, params.length));
    }

    @Override
    public void onResume(Context context) {
        events.add("onResume " + context.getClass().getSimpleName());
    }

    @Override
    public void onAppStart(Context context, String callSign) {
        // Only the call sign is recorded, e.g. "onAppStart DRCK"; the context is ignored.
        events.add("onAppStart " + callSign);
    }

    @Override
    public void onShared(Context context) {
        events.add("onShared");
    }

    @Override
    public void onCall(Context context) {
        events.add("onCall");
    }
}
