/*
 * A single-method interface; implementing activities run their own closing steps when
 * closeActivity is called.
 */
package com.mirabex.tunekast3.activities;

/**
 * A child activity that closes itself (for example with a closing animation) instead of being
 * popped at once by its BaseExtendedActivity host.
 */
public interface ResponsibleForClose {
	void closeActivity();
}
