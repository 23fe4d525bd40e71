/*
 * Makes the app's Application work under Robolectric. Before the app's own startup runs, it
 * creates MediaPlayerService through Robolectric and registers that service's binder for its
 * component, so binds to it connect in process. On shutdown it disposes the audio controller if
 * that controller was initialized.
 */
package com.mirabex.tunekast3;

import android.content.ComponentName;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioUiController;

import org.robolectric.Robolectric;

import roboguice.RoboGuice;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's own Application, with the one thing Android does that Robolectric doesn't: binding
 * the in-process MediaPlayerService. Robolectric binds only the services it is told of.
 */
public class TestApplication extends Application {

    @Override
    public void onCreate() {
        // Registered before super.onCreate() so that any bind made during the app's own startup
        // already finds the binder; onBind(null) supplies the binder every bind to this component
        // receives.
        MediaPlayerService service = Robolectric.setupService(MediaPlayerService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, MediaPlayerService.class), service.onBind(null));
        super.onCreate();
    }

    /** The test's end (Robolectric calls it): stops what still plays, so no player thread or timer outlives its test. */
    @Override
    public void onTerminate() {
        AudioUiController audio = RoboGuice.getInjector(this).getInstance(AudioUiController.class);
        // Only an initialized controller is disposed; the injector may hand back a controller that
        // no test ever started.
        if (audio.isInited()) {
            audio.dispose();
        }
        super.onTerminate();
    }
}
