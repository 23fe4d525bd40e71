/*
 * Forwards lifecycle and session-activity events to the application module registered under
 * MODULE_COM_SCORE. Every public method first triggers the one-time lookup through the injected
 * factory and caches the result in module. onResume and onPause reach any module found. onUxActive
 * and onUxInactive reach it only when it implements ComScoreExtention, so a module without it
 * drops them silently. As a singleton, the cached module is shared by every caller.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Passes the screens' events to the ComScore module when it is on; otherwise they go to the
 * EmptyModule or nowhere.
 */
@Singleton
public class ComScoreHelper {

	/**
	 * Implemented by a ComScore module that tracks the user's active sessions.
	 */
	public interface ComScoreExtention {

		public void onUxActive();

		public void onUxInactive();
	}

	@Inject
	private ApplicationModuleFactory applicationModuleFactory;

	/**
	 * True from the first call onward, whether or not a module was found.
	 */
	private boolean requested;
	private ApplicationModule module;

	/**
	 * Runs the lookup at most once, as TestingHelper does. module stays null without a factory.
	 */
	private void requestModule() {
		if (!requested) {
			requested = true;

			if (applicationModuleFactory != null) {
				module = applicationModuleFactory.getModule(ApplicationModule.MODULE_COM_SCORE);
			}
		}
	}

	public void onResume(Context context) {
		requestModule();

		if (module != null) {
			module.onResume(context);
		}
	}

	public void onPause(Context context) {
		requestModule();

		if (module != null) {
			module.onPause(context);
		}
	}

	public void onUxActive() {
		requestModule();

		if (module instanceof ComScoreExtention) {
			((ComScoreExtention) module).onUxActive();
		}
	}

	public void onUxInactive() {
		requestModule();

		if (module instanceof ComScoreExtention) {
			((ComScoreExtention) module).onUxInactive();
		}
	}
}
