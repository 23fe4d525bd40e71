/*
 * Starts Crittercism crash reporting with logcat and NDK crash reporting turned on. It then asks
 * Crittercism whether the app crashed on its last load and, if it did, sends app load data from
 * the callback.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.crittercism.app.CritterCallback;
import com.crittercism.app.CritterUserData;
import com.crittercism.app.CritterUserDataRequest;
import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;

@Module
public class CrittercismModule extends ApplicationModule {

	@Override
	public void initialize(Object... params) {
		CrittercismConfig config = new CrittercismConfig();
		config.setLogcatReportingEnabled(true);
		config.setNdkCrashReportingEnabled(true);
		// params must hold a Context at index 0 and a String at index 1; fewer params or other
		// types make this line throw.
		Crittercism.initialize((Context) params[0], (String) params[1], config);

		CritterCallback callback = new CritterCallback() {
			@Override
			public void onCritterDataReceived(CritterUserData critterUserData) {
				boolean crashedOnLastLoad = critterUserData
						.crashedOnLastLoad();

				if (crashedOnLastLoad) {
					Crittercism.sendAppLoadData();
				}
			}
		};

		CritterUserDataRequest request = new CritterUserDataRequest(callback)
				.requestDidCrashOnLastLoad();
		request.makeRequest();
	}

	@Override
	public String getName() {
		return MODULE_CRITTERCISM;
	}
}
