/*
 * Base class for pluggable modules, holding the name constants that ApplicationModuleFactory maps
 * to class names; subclasses override initialize, getName and the resume and pause hooks, which do
 * nothing here.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;

public class ApplicationModule {

	public static final String MODULE_EMPTY = "Empty";

	public static final String MODULE_COM_SCORE = "ComScore";

	public static final String MODULE_CRITTERCISM = "Crittercism";

	public static final String MODULE_URBAN_AIRSHIP = "UrbanAirship";

	public static final String MODULE_OMNITURE = "Omniture";

	public static final String MODULE_TESTING = "Testing";

	public void initialize(Object ... params) {
	}

	public String getName() {
		return "Abstract";
	}

	public void onResume(Context context) {
		// Override
	}

	public void onPause(Context context) {
		// Override
	}

}
