/*
 * Lets app code query and toggle numbered test features and rewrite model data through the Testing
 * module, if that module is registered and implements TestingExtention. Feature identifiers are
 * name/number pairs kept by name in a static table. The module is looked up lazily, and only once,
 * on the first call to any feature or model method; if none is available, every feature reads as
 * disabled, toggles do nothing and models pass through unchanged.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;
import android.util.Pair;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;

@Singleton
public class TestingHelper {

	/**
	 * Returned by getFeatureByName for a name that is not in the table.
	 */
	public static final int FEATURE_NOT_EXIST = -1;

	/**
	 * Implemented by the module registered as "Testing"; feature numbers are the second values of
	 * the FEATURE_ pairs.
	 */
	public interface TestingExtention {

		public boolean hasFeature(int type);

		public void switchFeature(int feature, boolean newValue);

		public <T> T prepareModelData(T model, Object... params);

		public <T> T prepareModelDataByName(String name, T model,
				Object... params);
	}

	private static HashMap<String, Pair<String, Integer>> testingFeatures = new HashMap<String, Pair<String, Integer>>();
	/**
	 * Numbering counter, declared before the FEATURE_ constants because static initializers run in
	 * textual order; DEBUG gets 0, the next pair 1, and so on up to 10 for USE_DEV1_STATION.
	 */
	private static int lastFeature = 0;
	public static final Pair<String, Integer> FEATURE_DEBUG = new Pair<String, Integer>(
			"DEBUG", lastFeature++);
	public static final Pair<String, Integer> FEATURE_GET_BREAKING_NEWS_FROM_TEST_MODEL = new Pair<String, Integer>(
			"GET_BREAKING_NEWS_FROM_TEST_MODEL", lastFeature++);
	public static final Pair<String, Integer> FEATURE_BREAKING_TEST_MODEL_DATA = new Pair<String, Integer>(
			"BREAKING_TEST_MODEL_DATA", lastFeature++);
	public static final Pair<String, Integer> FEATURE_PREROLL_AUDIO_TEST_MODEL_DATA = new Pair<String, Integer>(
			"PREROLL_AUDIO_TEST_MODEL_DATA", lastFeature++);
	public static final Pair<String, Integer> FEATURE_SHOW_INTERSTITIAL_INFORMATION = new Pair<String, Integer>(
			"SHOW_INTERSTITIAL_INFORMATION", lastFeature++);
	public static final Pair<String, Integer> FEATURE_NAVIGATION_CONTROL_TEST_MODEL_DATA = new Pair<String, Integer>(
			"NAVIGATION_CONTROL_TEST_MODEL_DATA", lastFeature++);
	public static final Pair<String, Integer> FEATURE_ALL_MODELS_TEST_DATA = new Pair<String, Integer>(
			"ALL_MODELS_TEST_DATA", lastFeature++);
	public static final Pair<String, Integer> FEATURE_INTERSTITIAL_VIDEO_DATA = new Pair<String, Integer>(
			"INTERSTITIAL_VIDEO_DATA", lastFeature++);
	public static final Pair<String, Integer> FEATURE_DOWNLOADS_MENU_ITEM_DATA = new Pair<String, Integer>(
			"DOWNLOADS_MENU_ITEM_DATA", lastFeature++);
	public static final Pair<String, Integer> FEATURE_USE_HTTP_IN_REQUESTS = new Pair<String, Integer>(
			"USE_HTTP_IN_REQUESTS", lastFeature++);
	public static final Pair<String, Integer> FEATURE_USE_DEV1_STATION = new Pair<String, Integer>(
			"USE_DEV1_STATION", lastFeature++);

	static {
		// Runs after the constants above, so each pair already exists; a feature not added here
		// cannot be found by name.
		addFeature(FEATURE_DEBUG);
		addFeature(FEATURE_GET_BREAKING_NEWS_FROM_TEST_MODEL);
		addFeature(FEATURE_BREAKING_TEST_MODEL_DATA);
		addFeature(FEATURE_PREROLL_AUDIO_TEST_MODEL_DATA);
		addFeature(FEATURE_SHOW_INTERSTITIAL_INFORMATION);
		addFeature(FEATURE_NAVIGATION_CONTROL_TEST_MODEL_DATA);
		addFeature(FEATURE_ALL_MODELS_TEST_DATA);
		addFeature(FEATURE_INTERSTITIAL_VIDEO_DATA);
		addFeature(FEATURE_DOWNLOADS_MENU_ITEM_DATA);
		addFeature(FEATURE_USE_HTTP_IN_REQUESTS);
		addFeature(FEATURE_USE_DEV1_STATION);
	}

	private static void addFeature(Pair<String, Integer> feature) {
		// Keyed by the pair's name, so looking up "DEBUG" returns the pair holding 0.
		testingFeatures.put(feature.first, feature);
	}

	public static int getFeatureByName(String name) {
		Pair<String, Integer> feature = testingFeatures.get(name);
		return (feature != null) ? feature.second : FEATURE_NOT_EXIST;
	}

	public static Pair<String, Integer> getFeatureExByName(String name) {
		return testingFeatures.get(name);
	}

	public static int getTotalFeatures() {
		return testingFeatures.size();
	}

	/**
	 * Filled by Guice field injection; if the helper is created outside the injector this stays
	 * null and requestModule leaves module null.
	 */
	@Inject
	private ApplicationModuleFactory applicationModuleFactory;

	private boolean requested;
	private ApplicationModule module;

	private void requestModule() {
		// requested is set before the lookup, so a missing module is never looked up again.
		if (!requested) {
			requested = true;

			if (applicationModuleFactory != null) {
				module = applicationModuleFactory
						.getModule(ApplicationModule.MODULE_TESTING);
				// A module that is not an extension, such as the EmptyModule fallback, is dropped
				// so the casts below only ever run on a TestingExtention.
				if ((module == null) || !(module instanceof TestingExtention)) {
					module = null;
				}
			}
		}
	}

	public void onResume(Context context) {
	}

	public void onPause(Context context) {
	}

	public boolean isEnabled(Pair<String, Integer> feature) {
		requestModule();

		// Returns false unless both the module and the pair are non-null.
		return (module != null) && (feature != null) ? ((TestingExtention) module)
				.hasFeature(feature.second.intValue()) : false;
	}

	public boolean isEnabled(int feature) {
		requestModule();

		return (module != null) ? ((TestingExtention) module)
				.hasFeature(feature) : false;
	}

	public boolean isDebuging() {
		return isEnabled(FEATURE_DEBUG);
	}

	public void switchFeature(int feature, boolean newValue) {
		requestModule();

		if (module != null) {
			((TestingExtention) module).switchFeature(feature, newValue);
		}
	}

	public void switchFeature(Pair<String, Integer> feature, boolean newValue) {
		requestModule();

		if ((module != null) && (feature != null)) {
			((TestingExtention) module).switchFeature(feature.second.intValue(),
					newValue);
		}
	}

	public <T> T prepareModelData(T model, Object... params) {
		requestModule();

		// Without a module, the model argument itself is returned.
		return (module != null) ? ((TestingExtention) module)
				.prepareModelData(model, params) : model;
	}

	public <T> T prepareModelDataByName(String name, T model, Object... params) {
		requestModule();

		return (module != null) ? ((TestingExtention) module)
				.prepareModelDataByName(name, model, params) : model;
	}
}
