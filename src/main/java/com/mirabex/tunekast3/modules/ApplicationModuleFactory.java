/*
 * Maps module names to class names in this package and turns each name into a cached
 * ApplicationModule instance. addModule registers a class name for a known name, and getModule
 * later loads that class by reflection, creates it once and keeps it in modules; any failure
 * yields the shared EmptyModule. A name must be added before its first getModule call, because
 * whatever that call resolves, even the empty fallback, is cached and later addModule calls do not
 * replace it.
 */
package com.mirabex.tunekast3.modules;

import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

@Singleton
public class ApplicationModuleFactory {

	/**
	 * Cache of module instances by name; getModule fills it and nothing clears it, so each name is
	 * resolved only once.
	 */
	private HashMap<String, ApplicationModule> modules = new HashMap<String, ApplicationModule>();

	/**
	 * Registered class names by module name; these are read only when a name has no cached
	 * instance yet.
	 */
	private HashMap<String, String> moduleClasses = new HashMap<String, String>();

	private ApplicationModule emptyModule = new EmptyModule();

	@Inject
	public ApplicationModuleFactory() {
		modules.put(ApplicationModule.MODULE_EMPTY, emptyModule);
		// The package of ApplicationModule supplies fully qualified names, such as
		// com.mirabex.tunekast3.modules.EmptyModule.
		String pack = ApplicationModule.class.getPackage().getName();
		moduleClasses.put(ApplicationModule.MODULE_EMPTY, pack + ".EmptyModule");
	}

	public void addModule(String name) {
		final String pack = ApplicationModule.class.getPackage().getName();
		// Null or empty names are ignored silently, while unknown names log a warning and register
		// nothing.
		if (!TextUtils.isEmpty(name)) {
			if (ApplicationModule.MODULE_COM_SCORE.equals(name)) {
				moduleClasses.put(ApplicationModule.MODULE_COM_SCORE, pack + ".ComScoreModule");
			} else if (ApplicationModule.MODULE_CRITTERCISM.equals(name)) {
				moduleClasses.put(ApplicationModule.MODULE_CRITTERCISM, pack
						+ ".CrittercismModule");
			} else if (ApplicationModule.MODULE_URBAN_AIRSHIP.equals(name)) {
				moduleClasses.put(ApplicationModule.MODULE_URBAN_AIRSHIP, pack
						+ ".UrbanAirshipModule");
			} else if (ApplicationModule.MODULE_OMNITURE.equals(name)) {
				moduleClasses.put(ApplicationModule.MODULE_OMNITURE, pack + ".OmnitureModule");
			} else if (ApplicationModule.MODULE_TESTING.equals(name)) {
				moduleClasses.put(ApplicationModule.MODULE_TESTING, pack + ".TestingModule");
			} else {
				LogFactory.get().w(ApplicationModuleFactory.class,
						"Can`t add module: Unknown name =" + name);
			}
		}
	}

	public void removeModule(String name) {
		// Removes only the class-name mapping; an instance already cached in modules stays there
		// and getModule still returns it.
		if (moduleClasses.remove(name) == null) {
			LogFactory.get().w(ApplicationModuleFactory.class,
					"Can`t remove module: " + name
							+ ", module not found.");
		}
	}

	private Class<? extends ApplicationModule> getModuleClass(String className) {
		Class<? extends ApplicationModule> clazz = null;

		try {
			clazz = (Class<? extends ApplicationModule>) Class
					.forName(className);
		} catch (Exception error) {
			LogFactory
					.get()
					.w(ApplicationModuleFactory.class,
							"can`t find class `" + className
									+ "`, use default - EmptyModule");
			// Any exception from Class.forName falls back to EmptyModule.class, which getModule
			// reads as a signal to use the shared emptyModule.
			clazz = EmptyModule.class;
		}

		return clazz;
	}

	// get module obtains module by the name from the cache if it was already
	// used,
	// if not so it tries to find appropriate class, and then if it found the
	// corresponding class it instantiates this class in the other case use
	// Empty class
	public ApplicationModule getModule(String name) {
		ApplicationModule module = modules.get(name);
		if (module == null) {
			String className = moduleClasses.get(name);

			if (TextUtils.isEmpty(className)) {
				module = emptyModule;
			} else {
				Class<? extends ApplicationModule> moduleClass = getModuleClass(className);

				// EmptyModule is not instantiated again, so the single shared instance is reused.
				if ((moduleClass != null)
						&& !EmptyModule.class.equals(moduleClass)) {
					try {
						// newInstance needs an accessible no-argument constructor; any Throwable,
						// Errors included, is caught below.
						module = moduleClass.newInstance();
					} catch (Throwable error) {
						LogFactory
								.get()
								.e(ApplicationModuleFactory.class,
										"Problems while create new module. Name="
												+ name + ", class="
												+ className + ", error: "
												+ error.toString());
						module = emptyModule;
					}
				} else {
					module = emptyModule;
				}
			}

			if (module == null) {
				module = emptyModule;
			}

			// Caches the result, including the empty fallback, so calling getModule("Omniture")
			// before addModule("Omniture") keeps returning EmptyModule afterwards.
			modules.put(name, module);
		}
		return module;
	}

	public String listModuleNames() {
		StringBuilder result = new StringBuilder("");

		for (Map.Entry<String, ApplicationModule> entry : modules.entrySet()) {
			// Each entry is appended as "{name : SimpleClassName}, ", so the result ends with a
			// comma and a space.
			result.append("{" + entry.getKey() + " : "
					+ entry.getValue().getClass().getSimpleName() + "}, ");
		}

		return result.toString();
	}
}
