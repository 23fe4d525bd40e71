/*
 * Abstract activity base that gives every screen built on it a shared lifecycle. Subclasses supply
 * onLoad, onRestore and onSave: the base calls onLoad or onRestore from onCreate, depending on
 * whether there is saved state, and calls onSave first in onPause. From onCreate to onDestroy it
 * keeps two broadcast receivers registered, one finishing the screen on the quit action and one
 * finishing it when a close-copy broadcast names its class. Each resume reinstalls location
 * callbacks that keep a permission flag in the default shared preferences, then starts the
 * location provider if it is idle. Pause and resume also drive the download manager, the two
 * injected helper objects and the radio background state, except while MirabexAppUtils reports an
 * ad showing.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.TouchDelegate;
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

import roboguice.activity.RoboActivity;

public abstract class BaseActivity extends RoboActivity implements
		ClosableEntity, Collapsible {

	public static final String PREFERENCES_NAME = "mirabex.tunekast3.preferences";
	/**
	 * Preference key for the stored location-permission flag; BaseActivityGroup reads and writes
	 * the same key, so both kinds of screen share one value.
	 */
	public static final String GPS_ENABLED_PARAMETER_NAME = "gps_enabled";
	public static final String USER_DOES_NOT_WANT_ENABLE_GPS_PARAMETER_NAME = "user_does_not_want_enable_gps";
	/**
	 * Broadcast actions matched by the receivers registered in onCreate; BaseActivityGroup
	 * declares identical strings, so one broadcast reaches screens of both base classes.
	 */
	public static final String CLOSE_ANOTHER_COPY_ACTIVITIES = "CLOSE_ANOTHER_COPY_ACTIVITIES";
	public static final String QUIT_FROM_ALL_ACTIVITIES = "QUIT_FROM_ALL_ACTIVITIES";

	private BroadcastReceiver quitBroadcastReceiver;
	private BroadcastReceiver closeAnotherCopyReceiver;

	/**
	 * False from onCreate onward and set true as the first step of onDestroy; exposed through
	 * isClosed().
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
	 * Default shared preferences, assigned in onCreate before onLoad or onRestore runs, so
	 * subclasses may use it there; null before onCreate.
	 */
	protected SharedPreferences preferences;

	@Override
	protected void onStart() {
		// The analytics session opened here is closed in onStop, pairing each start with a stop as
		// the screen becomes visible and hidden.
		super.onStart();
		// start GoogleAnalytics session
		GoogleAnalytics.start(this);
	
	}

	protected abstract void onSave();

	/**
	 * Runs from onCreate when there is no saved bundle; onRestore runs instead when there is one,
	 * so exactly one of the two runs per creation.
	 */
	protected abstract void onLoad();

	protected abstract void onRestore();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// RoboActivity injects the fields in its onCreate, so this call must come before any use
		// of them below.
		super.onCreate(savedInstanceState);
		// A non-null bundle means the activity is being recreated, so shared app state is restored
		// before anything below reads it.
		if (savedInstanceState != null) {
			MirabexAppUtils
					.restore(getApplicationContext());
		}
	
		// While MirabexAppUtils reports an ad showing, the radio background state is left
		// untouched.
		if (!MirabexAppUtils.isShowingAd()) {
			MirabexAppUtils.setRadioInBackground(false,
					locationProvider, handlerWrapper, mirabexHttpUtils,
					this, this,omnitureHelper);
		}
		System.gc();
	
	
		isClosed = false;
		// Assigned before the subclass hook so that onLoad and onRestore can read preferences.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		if (savedInstanceState != null) {
			this.onRestore();
		} else {
			this.onLoad();
		}

		// Finishes this screen on any QUIT_FROM_ALL_ACTIVITIES broadcast, whatever extras it
		// carries.
		quitBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				BaseActivity.this.finish();
			}
		};

		closeAnotherCopyReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Finishes only when the string extra "activity" equals Class.toString of the
				// receiving context's class, which has the form "class " plus the fully qualified
				// name. A missing bundle or extra leaves the screen open.
				Bundle extra = intent.getExtras();
				if (extra != null) {
					String componentForClose = extra.getString("activity");
					if (context.getClass().toString().equals(componentForClose)) {
						// close another copy of this activity
						BaseActivity.this.finish();
					}
				}
			}
		};

		// register receivers for quit and close-copy events
		registerReceiver(quitBroadcastReceiver, new IntentFilter(
				QUIT_FROM_ALL_ACTIVITIES));
		// Both receivers stay registered until onDestroy unregisters them; that unregister call
		// throws if a receiver was never registered.
		registerReceiver(closeAnotherCopyReceiver, new IntentFilter(
				CLOSE_ANOTHER_COPY_ACTIVITIES));
	}

	@Override
	protected void onDestroy() {
		// Marked closed before any teardown, so isClosed reports true during the rest of
		// onDestroy.
		isClosed = true;
		adMarvelFactory.uninitializeAdMarvelView();
		// Releases the receivers registered in onCreate; without this the platform reports them as
		// leaked.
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
		
		System.gc();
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
		// Overridable step run after the helpers are paused; by default it applies the ad-guarded
		// switch to background.
		onPauseCodeForBackgroundDetection();
		System.gc();
	}
	
	protected void onPauseCodeForBackgroundDetection(){
		if (!MirabexAppUtils.isShowingAd()) {
			MirabexAppUtils.setRadioInBackground(true,
					locationProvider, handlerWrapper, mirabexHttpUtils,
					this, this,omnitureHelper);
		}
	}
	

	@Override
	protected void onResume() {
		super.onResume();

		// Marks this screen as the running instance before any other resume work.
		MirabexAppUtils.setRunningInstance(this, true);
		// If an ad was showing, the radio state is left alone and the ad flag is cleared. Trace:
		// pause with an ad shown skips the switch, this resume clears the flag, and the next pause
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

		// Callbacks are reinstalled on every resume, so the provider holds ones bound to whichever
		// screen resumed last. The flag is written with commit, which writes synchronously, and a
		// key that was never stored reads as false.
		locationProvider.setAllowedStorage(new AllowedStorage() {

			@Override
			public void setAllowed(Boolean bAllowed) {
				preferences
						.edit()
						.putBoolean(GPS_ENABLED_PARAMETER_NAME, bAllowed)
						.commit();

			}

			@Override
			public Boolean getAllowed() {
				return preferences.getBoolean(GPS_ENABLED_PARAMETER_NAME,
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
				// Accepts only when the stored flag is true; an absent key counts as false and
				// declines.
				Boolean bAllowed = preferences.getBoolean(
						GPS_ENABLED_PARAMETER_NAME, false);
				if (bAllowed) {
					accept.run();
				} else {
					decline.run();
				}
			}

			@Override
			public void cantOpenEnableGPSDialog() {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						BaseActivity.this);
				builder.setMessage(BaseActivity.this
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

		// Starts the provider only when it is idle; later resumes find it started and skip the
		// call.
		boolean isLocationProviderStarted = locationProvider.isStarted();
		if (!isLocationProviderStarted) {
			locationProvider.start();
		}
	}

	protected Serializable getSerializableData(String key) {
		// Returns null when there is no intent, no extras, or no value under key.
		Serializable parameter = null;
		if (this.getIntent() != null && this.getIntent().getExtras() != null) {
			parameter = this.getIntent().getExtras().getSerializable(key);
		}
		return parameter;
	}

	protected void showIndicator(final View activityIndicator) {
		// Runs its work on the UI thread, so background threads may call it.
		BaseActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activityIndicator
						.setBackgroundResource(R.drawable.activity_indicator_animation);
				activityIndicator.setVisibility(View.VISIBLE);
				// The cast requires the indicator drawable resource to be an animation list.
				final AnimationDrawable activityIndicatorAnimation = (AnimationDrawable) activityIndicator
						.getBackground();
				// The start is posted to the view's queue because an animation started before the
				// view is attached and laid out may not run.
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
		// Also runs on the UI thread. A null background is tolerated, and the background is
		// cleared so a later showIndicator sets a fresh drawable.
		BaseActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final AnimationDrawable activityIndicatorAnimation = (AnimationDrawable) activityIndicator
						.getBackground();
				if (activityIndicatorAnimation != null) {
					activityIndicatorAnimation.stop();
				}
				activityIndicator.setBackgroundDrawable(null);
				activityIndicator.setVisibility(View.GONE);
			}
		});
	}

	protected void makeTransparentListOnMotorola(final ListView targetList) {
		// Transparent list on Motorola
		if (android.os.Build.VERSION.SDK_INT >= 9) {
			// These overscroll setters exist only from API level 9, so they are looked up by
			// reflection and skipped on older levels. Passing null removes the drawables shown at
			// the list's overscroll ends.
			Method _setOverscrollFooter;
			Method _setOverscrollHeader;
			try {
				_setOverscrollFooter = ListView.class.getMethod(
						"setOverscrollFooter", Drawable.class);
				_setOverscrollHeader = ListView.class.getMethod(
						"setOverscrollHeader", Drawable.class);
				// Any failure to find or call a setter is only logged as a warning, and the list
				// keeps its drawables.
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
		// The menu exists only when Application.DEBUG_LOG is set; returning false means no options
		// menu is shown.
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
		// Super is always called first, but in debug mode the log collector's answer replaces its
		// result.
		boolean result = super.onOptionsItemSelected(item);
		if (Application.DEBUG_LOG) {
			result = logCollectorUI.onOptionsItemSelected(item);
		}
		return result;
	}

	public static void expandTouchArea(final View fatView, final View tinyView) {

		// post action, because you need the view width and height before
		// execute this
		fatView.post(new Runnable() {

			@Override
			public void run() {
				// Posted because width and height read 0 until the view is laid out. For a 200 by
				// 80 fatView the rect is (0, 0, 200, 80) in its own coordinates, and touches
				// inside it go to tinyView.
				Rect expandedArea = new Rect(0, 0, fatView.getWidth(),
						fatView.getHeight());
				fatView.setTouchDelegate(new TouchDelegate(expandedArea,
						tinyView));
			}
		});
	}

	@Override
	public boolean isClosed() {
		return isClosed;
	}

	/**
	 * Empty implementations; subclasses override them to react to the app going to the background
	 * or foreground.
	 */
	@Override
	public void onGoBackground() {

	}

	@Override
	public void onGoForaground() {

	}
}
