/*
 * A single-method callback; implementers receive the popped child activity instance.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;

/**
 * Told by BaseExtendedActivity when one of its child activities has been popped.
 */
public interface PopActivityListener {
	void activityPopped(Activity activity);
}
