/*
 * Reports MODULE_EMPTY as its name and overrides nothing else.
 */
package com.mirabex.tunekast3.modules;

/**
 * Stands for a module that is off or could not be loaded: every hook does nothing.
 */
public class EmptyModule extends ApplicationModule {

	@Override
	public String getName() {
		return MODULE_EMPTY;
	}
}
