/*
 * Abstract activity-group base that applies the same lifecycle scheme as BaseActivity to screens
 * that host child activities. Subclasses supply onLoad, onRestore and onSave: onCreate calls one
 * of the first two, and onPause calls onSave first. From onCreate to onDestroy it keeps a quit
 * receiver and a close-copy receiver registered. Each resume reinstalls location callbacks backed
 * by BaseActivity's preference key and starts the location provider if it is idle. Pause and
 * resume also drive downloads, the two injected helper objects and the radio background state,
 * except while MirabexAppUtils reports an ad showing.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.StateController;
import com.mirabex.tunekast3.location.AllowLocationDelegate;
import com.mirabex.tunekast3.location.AllowedStorage;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.modules.ComScoreHelper;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.utils.AdMarvelFactory;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.Collapsible;
import com.mirabex.tunekast3.utils.DownloadManager;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.LogCollectorUI;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.google.inject.Inject;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import roboguice.activity.RoboActivityGroup;

public abstract class BaseActivityGroup extends RoboActivityGroup implements
		ClosableEntity, Collapsible {

	/**
	 * Same action strings as BaseActivity, so a single quit or close-copy broadcast reaches
	 * screens of both base classes.
	 */
	public static final String CLOSE_ANOTHER_COPY_ACTIVITIES = "CLOSE_ANOTHER_COPY_ACTIVITIES";
	public static final String QUIT_FROM_ALL_ACTIVITIES = "QUIT_FROM_ALL_ACTIVITIES";

	private BroadcastReceiver quitBroadcastReceiver;
	private BroadcastReceiver closeAnotherCopyReceiver;

	/**
	 * False from onCreate onward and set true at the start of onDestroy; returned by isClosed().
	 */
	private boolean isClosed;

	@Inject
	protected DownloadManager downloadManager;
	@Inject
	protected LocationProvider locationProvider;
	@Inject
	protected StateController stateController;
	@Inject
	protected AdMarvelFactory adMarvelFactory;
	@Inject
	protected StorageDAO storageDAO;
	@Inject
	protected MirabexHttpUtils mirabexHttpUtils;
	@Inject
	private LogCollectorUI logCollectorUI;
	@Inject
	protected HandlerWrapper handlerWrapper;
	@Inject
	protected ComScoreHelper comScoreHelper;
	@Inject
	protected OmnitureHelper omnitureHelper;

	/**
	 * Default shared preferences, assigned in onCreate before the subclass hook runs; null before
	 * onCreate.
	 */
	protected SharedPreferences preferences;

	@Override
	protected void onStart() {
		// Paired with the stop call in onStop, opening an analytics session while the screen is
		// visible.
		super.onStart();
		// start GoogleAnalytics session
		GoogleAnalytics.start(this);
	}

	/**
	 * Subclass hook called first in onPause, before the platform pause, to persist screen state.
	 */
	protected abstract void onSave();

	/**
	 * Runs when onCreate gets no saved bundle; onRestore runs instead when it gets one.
	 */
	protected abstract void onLoad();

	protected abstract void onRestore();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// RoboActivityGroup injects the fields in its onCreate, so this call must come before any
		// use of them.
		super.onCreate(savedInstanceState);
		// A recreated group restores shared app state before anything below reads it.
		if (savedInstanceState != null) {
			MirabexAppUtils
					.restore(getApplicationContext());
		}
		
	
		// While an ad is reported showing, the radio background state is left untouched.
		if (!MirabexAppUtils.isShowingAd()) {
			MirabexAppUtils.setRadioInBackground(false,
					locationProvider, handlerWrapper, mirabexHttpUtils,
					this, this,omnitureHelper);
		}
		System.gc();

		isClosed = false;
		// Assigned before onLoad or onRestore so that those hooks can read preferences.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		if (savedInstanceState != null) {
			this.onRestore();
		} else {
			this.onLoad();
		}

		// Any quit broadcast finishes this group, whatever extras it carries.
		quitBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				BaseActivityGroup.this.finish();
			}
		};

		closeAnotherCopyReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Finishes only when the "activity" extra equals Class.toString of the receiving
				// context's class, such as "class " plus the full name; no bundle or no extra
				// means no action.
				Bundle extra = intent.getExtras();
				if (extra != null) {
					String componentForClose = extra.getString("activity");
					if (context.getClass().toString().equals(componentForClose)) {
						// close another copy of this activity
						BaseActivityGroup.this.finish();
					}
				}
			}
		};

		// register receivers for quit and close-copy events
		registerReceiver(quitBroadcastReceiver, new IntentFilter(
				QUIT_FROM_ALL_ACTIVITIES));
		// Both receivers must stay registered until onDestroy unregisters them, since
		// unregistering one that was never registered throws.
		registerReceiver(closeAnotherCopyReceiver, new IntentFilter(
				CLOSE_ANOTHER_COPY_ACTIVITIES));
	}

	@Override
	protected void onDestroy() {
		// Set before teardown, so isClosed reports true during the rest of destruction.
		isClosed = true;
		adMarvelFactory.uninitializeAdMarvelView();
		unregisterReceiver(quitBroadcastReceiver);
		unregisterReceiver(closeAnotherCopyReceiver);
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// stop GoogleAnalytics session
		GoogleAnalytics.stop(this);
	}

	@Override
	protected void onPause() {
		// State is saved before the platform pause and before downloads and helpers are paused.
		onSave();
		super.onPause();
		if (!MirabexAppUtils.isShowingAd()) {
			MirabexAppUtils.setRadioInBackground(true,
					locationProvider, handlerWrapper, mirabexHttpUtils,
					this, this,omnitureHelper);
		}
		downloadManager.pause();
		comScoreHelper.onPause(this);
		omnitureHelper.onPause(this);
		System.gc();
	}

	@Override
	protected void onResume() {
		super.onResume();

		System.gc();
		
		// Records this group as the running instance before any other resume work.
		MirabexAppUtils.setRunningInstance(this, true);
		// After an ad, the radio state is not changed and the ad flag is reset, so the next pause
		// switches to background normally.
		if (!MirabexAppUtils.isShowingAd()) {
			MirabexAppUtils.setRadioInBackground(false,
					locationProvider, handlerWrapper, mirabexHttpUtils,
					this, this,omnitureHelper);
		} else {
			MirabexAppUtils.setShowingAd(false,
					getApplicationContext());
		}
		downloadManager.resume();
		comScoreHelper.onResume(this);
		omnitureHelper.onResume(this);

		// Reinstalled on each resume and keyed by BaseActivity's constant, so both base classes
		// share one stored flag; commit writes synchronously, and a missing key reads as false.
		locationProvider.setAllowedStorage(new AllowedStorage() {

			@Override
			public void setAllowed(Boolean bAllowed) {
				preferences
						.edit()
						.putBoolean(BaseActivity.GPS_ENABLED_PARAMETER_NAME, bAllowed)
						.commit();

			}

			@Override
			public Boolean getAllowed() {
				return preferences.getBoolean(BaseActivity.GPS_ENABLED_PARAMETER_NAME,
						false);
			}
		});

		locationProvider.setAllowLocationDeletage(new AllowLocationDelegate() {
			@Override
			public void showEnableGPSDialog(Runnable accept, Runnable decline) {
				decline.run();
			}

			@Override
			public void showDialog(Runnable accept, Runnable decline) {
				// Accepts only when the stored flag is true; otherwise it declines.
				Boolean bAllowed = preferences.getBoolean(
						BaseActivity.GPS_ENABLED_PARAMETER_NAME, false);
				if (bAllowed) {
					accept.run();
				} else {
					decline.run();
				}
			}

			@Override
			public void cantOpenEnableGPSDialog() {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						BaseActivityGroup.this);
				builder.setMessage(BaseActivityGroup.this
						.getString(R.string.gps_fail_to_open_settings));
				builder.setCancelable(true);
				builder.setPositiveButton(R.string.ok_button,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.show();
			}
		});

		// Starts the provider only when it is idle, so repeated resumes do not start it again.
		boolean isLocationProviderStarted = locationProvider.isStarted();
		if (!isLocationProviderStarted) {
			locationProvider.start();
		}
	}

	protected Serializable getSerializableData(String key) {
		// Null when there is no intent, no extras or no value under key.
		Serializable parameter = null;
		if (this.getIntent() != null && this.getIntent().getExtras() != null) {
			parameter = this.getIntent().getExtras().getSerializable(key);
		}
		return parameter;
	}

	protected void showIndicator(final View activityIndicator) {
		// Runs on the UI thread, so callers on other threads may use it.
		BaseActivityGroup.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activityIndicator
						.setBackgroundResource(R.drawable.activity_indicator_animation);
				activityIndicator.setVisibility(View.VISIBLE);
				// The cast requires the indicator resource to be an animation list.
				final AnimationDrawable activityIndicatorAnimation = (AnimationDrawable) activityIndicator
						.getBackground();
				// Posting the start lets the view attach and lay out first; an animation started
				// earlier may not run.
				activityIndicator.post(new Runnable() {
					@Override
					public void run() {
						activityIndicatorAnimation.start();
					}
				});
			}
		});
	}

	protected void hideIndicator(final View activityIndicator) {
		// Stops the animation when there is one and hides the view; the background drawable stays
		// set until the next showIndicator replaces it.
		BaseActivityGroup.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final AnimationDrawable activityIndicatorAnimation = (AnimationDrawable) activityIndicator
						.getBackground();
				if (activityIndicatorAnimation != null) {
					activityIndicatorAnimation.stop();
				}
				activityIndicator.setVisibility(View.GONE);
			}
		});
	}

	protected void makeTransparentListOnMotorola(final ListView targetList) {
		// Transparent list on Motorola
		if (android.os.Build.VERSION.SDK_INT >= 9) {
			// The overscroll setters exist only from API level 9, so they are found by reflection;
			// null drawables remove the list's overscroll header and footer.
			Method _setOverscrollFooter;
			Method _setOverscrollHeader;
			try {
				_setOverscrollFooter = ListView.class.getMethod(
						"setOverscrollFooter", Drawable.class);
				_setOverscrollHeader = ListView.class.getMethod(
						"setOverscrollHeader", Drawable.class);
				// Every reflection failure is logged as a warning, and the list is left unchanged.
				try {
					_setOverscrollFooter.invoke(targetList, new Object[] {
							(Drawable) null });
					_setOverscrollHeader.invoke(targetList, new Object[] {
							(Drawable) null });
				} catch (IllegalArgumentException e) {
					Log.w(getPackageName(), e);
				} catch (IllegalAccessException e) {
					Log.w(getPackageName(), e);
				} catch (InvocationTargetException e) {
					Log.w(getPackageName(), e);
				}
			} catch (SecurityException e1) {
				Log.w(getPackageName(), e1);
			} catch (NoSuchMethodException e1) {
				Log.w(getPackageName(), e1);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The debug menu is inflated only when Application.DEBUG_LOG is set; false means no
		// options menu is shown.
		boolean result = false;
		if (Application.DEBUG_LOG) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.debug_menu, menu);
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Super runs first; in debug mode the log collector's return value replaces its result.
		boolean result = super.onOptionsItemSelected(item);
		if (Application.DEBUG_LOG) {
			result = logCollectorUI.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean isClosed() {
		return isClosed;
	}

	/**
	 * Empty implementations that subclasses may override to react to the app moving to the
	 * background or foreground.
	 */
	@Override
	public void onGoBackground() {

	}

	@Override
	public void onGoForaground() {

	}
}
