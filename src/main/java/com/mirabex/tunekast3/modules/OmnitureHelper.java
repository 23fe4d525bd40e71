/*
 * Forwards lifecycle and app events to the application module registered under MODULE_OMNITURE.
 * Each public method first runs the one-time lookup through the injected factory and then uses the
 * cached module. onResume and onPause go to any module found. onAppStart, onShared and onCall need
 * the module to implement OmnitureExtention and are dropped otherwise. The singleton scope means
 * all screens share one cached module.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Passes the screens' events to the Omniture module when it is on; otherwise they go to the
 * EmptyModule or nowhere.
 */
@Singleton
public class OmnitureHelper {

	/**
	 * Implemented by an Omniture module that tracks the app's events.
	 */
	public interface OmnitureExtention {

		public void onAppStart(Context context, String callSign);

		public void onShared(Context context);

		public void onCall(Context context);
	}

	@Inject
	private ApplicationModuleFactory applicationModuleFactory;

	/**
	 * Set by the first call of any method, before the factory is checked.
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
				module = applicationModuleFactory.getModule(ApplicationModule.MODULE_OMNITURE);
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

	public void onAppStart(Context context, String callSign) {
		requestModule();

		// callSign is handed on unchanged; a module without OmnitureExtention never sees it.
		if (module instanceof OmnitureExtention) {
			((OmnitureExtention) module).onAppStart(context, callSign);
		}
	}

	public void onShared(Context context) {
		requestModule();

		if (module instanceof OmnitureExtention) {
			((OmnitureExtention) module).onShared(context);
		}
	}

	public void onCall(Context context) {
		requestModule();

		if (module instanceof OmnitureExtention) {
			((OmnitureExtention) module).onCall(context);
		}
	}
}
