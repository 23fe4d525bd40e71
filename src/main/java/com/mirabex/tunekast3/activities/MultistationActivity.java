/*
 * Shows a station picker built from a stored MultistationMaster, either as three tabs (genre,
 * city, nearby) or as one flat station list when the station profile turns the full menu off.
 * onCreate restores the master and profile, wires the buttons and a StationLoaderHelper, and opens
 * the first tab. onTabChanged records the tab in tabState, then setupList builds that tab's cached
 * adapter and setUdapter attaches it. The nearby tab is filled asynchronously from a location fix
 * and a server request, and request ids make late answers for a tab the user has left get dropped.
 * Picking a station ends in onActivityResult, which shows a progress dialog and hands the station
 * to the helper; the helper's callbacks lead to runMainActivity.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationReceiver;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.ImageDecoder;
import com.mirabex.tunekast3.utils.ImageLoader;
import com.mirabex.tunekast3.utils.InterstitialController;
import com.mirabex.tunekast3.utils.SelectMultistationParameters;
import com.mirabex.tunekast3.utils.StationListAdapter;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import roboguice.inject.InjectView;

public class MultistationActivity extends BaseAdActivity {
	public static final String SHARED_IS_MULTISTATION_SHOW_FIRST = "IS_MULTISTATION_SHOW_FIRST";
	/**
	 * Background images for the tab switcher, one per selectable tab, so the switcher shows which
	 * tab is active.
	 */
	private static final int TAB_IMG_GENRE = R.drawable.multistation_tab_bar_1;
	private static final int TAB_IMG_CITY = R.drawable.multistation_tab_bar_2;
	private static final int TAB_IMG_NEAR = R.drawable.multistation_tab_bar_3;
	/**
	 * Tab identifiers kept in tabState; TAB_UNKNOWN marks "no tab yet" or "activity leaving", and
	 * location callbacks check it to drop late results.
	 */
	private static final int TAB_GENRE = 0;
	private static final int TAB_CITY = 1;
	private static final int TAB_NEAR = 2;
	private static final int TAB_UNKNOWN = 3;
	private static final int TAB_NO_FULL = 4; // used when the full multistation
												// menu is disabled

	@Inject
	private MirabexHttpUtils mirabexHttpUtils;
	@InjectView(R.id.multistation_layout)
	private RelativeLayout rootLayout;
	@InjectView(R.id.multistation_header_label)
	private TextView headerLabel;
	@InjectView(R.id.multistation_button_city)
	private Button buttonTabCity;
	@InjectView(R.id.multistation_button_genre)
	private Button buttonTabGenre;
	@InjectView(R.id.multistation_button_near)
	private Button buttonTabNear;
	@InjectView(R.id.multistation_listview)
	private ListView multistationList;
	@Inject
	private Config config;
	@InjectView(R.id.multistation_logo)
	private ImageView headerLogo;
	@Inject
	private ImageLoader imageLoader;
	@InjectView(R.id.multistation_switcher_container)
	private LinearLayout switcherContainer;
	@Inject
	private ImageDecoder imageDecoder;
	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;
	@InjectView(R.id.multistation_indicatior)
	private RelativeLayout multistationIndicatiorLayout;
	/**
	 * Counter behind getNextRequestId; each genre, city or nearby setup moves it on, so a nearby
	 * request only applies its result while its own id is still the latest.
	 */
	private int lastRequestId = -1;
	/**
	 * Station data restored in onCreate; the genre and city lists, the flat list and station
	 * lookups by id all read from it.
	 */
	private MultistationMaster multistation;
	/**
	 * Tab currently shown, one of the TAB_* values; onDestroy and onBackPressed set it to
	 * TAB_UNKNOWN.
	 */
	private int tabState;
	private StationProfile stationProfile;
	private LayoutInflater layoutInfalter;
	@InjectView(R.id.multistation_now)
	private Button buttonPlay;
	@InjectView(R.id.multistation_back)
	private Button buttonBack;
	@Inject
	@Named("podcasts_playlist")
	private AtlasCache atlasCache;
	private ProgressDialog progressDialog;
	private StationLoaderHelper loaderHelper;
	/**
	 * True when started with the "is_first" extra; it decides whether runMainActivity starts
	 * MainActivity itself or only returns a result, and it is passed on to SelectStationActivity.
	 */
	private boolean isFirst = false;
	/**
	 * Guards against starting the main activity more than once
	 */
	private boolean isMainActivityCalled;
	/**
	 * Limits the connection error toast to one per resume; onResume resets it.
	 */
	private boolean errorMessageShowed;
	private Executor executor = null;
	/**
	 * Keeps runMainActivity from starting MainActivity twice on the first-launch path.
	 */
	private boolean isMainStarted = false;
	/**
	 * Tab to return to when the nearby tab cannot be filled (GPS refused, no provider, no fix);
	 * onTabChanged updates it whenever it leaves a tab other than TAB_NEAR.
	 */
	private int prevNotNearTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lastRequestId = -1;
		Intent intent = getIntent();
		setContentView(R.layout.multistation);
		// Master list and profile come from storage, not from the intent, so they must have been
		// saved before this activity starts.
		multistation = storageDAO
				.restoreData(MultistationMaster.class);
		stationProfile = storageDAO.restoreDataWithParam(
				StationProfile.class, Boolean.FALSE);
		layoutInfalter = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		isFirst = intent.getBooleanExtra("is_first", false);
		String logoMD5 = preferences.getString(
				"MASTER_STATION_ICON_MD5", "");
		String logoUrl = preferences.getString(
				"MASTER_STATION_ICON_URL", "");
		// The header logo loads only when both the URL and the MD5 preference are non-empty; the
		// encoded URL serves as the cache key.
		if ((!TextUtils.isEmpty(logoUrl)) && (!TextUtils.isEmpty(logoMD5))) {
			imageLoader.asyncLoadImage(logoUrl, URLEncoder.encode(logoUrl),
					logoMD5, true, new ImageLoader.LoadedCallback() {
						@Override
						public void loaded(ImageLoader.ImageLoaderResult imageLoaderResult) {
							if (imageLoaderResult != null) {
								// Decoding runs in the loader callback, and only setting the
								// bitmap is posted to the handler.
								final Bitmap logoImage = BitmapFactory
										.decodeByteArray(
												imageLoaderResult.getRawImage(),
												0, imageLoaderResult
														.getRawImage().length);
								handlerWrapper.post(new Runnable() {
									@Override
									public void run() {
										headerLogo.setImageBitmap(logoImage);
									}
								});
							} else {
								LogFactory
										.get()
										.e(SplashActivity.class,
												"Header Logo image not loaded");
							}

						}
					}, handlerWrapper.getHandler());
		}

		switcherContainer
				.setBackgroundResource(MultistationActivity.TAB_IMG_GENRE);

		buttonTabCity.setOnClickListener(new View.OnClickListener() {
			/**
			 * Called when a view has been clicked.
			 * 
			 * @param v
			 *            The view that was clicked.
			 */
			@Override
			public void onClick(View v) {
				hideLoadingImage();
				onTabChanged(TAB_CITY);
			}
		});
		buttonTabGenre.setOnClickListener(new View.OnClickListener() {
			/**
			 * Called when a view has been clicked.
			 * 
			 * @param v
			 *            The view that was clicked.
			 */
			@Override
			public void onClick(View v) {
				hideLoadingImage();
				onTabChanged(TAB_GENRE);
			}
		});
		buttonTabNear.setOnClickListener(new View.OnClickListener() {
			/**
			 * Called when a view has been clicked.
			 * 
			 * @param v
			 *            The view that was clicked.
			 */
			@Override
			public void onClick(View v) {
				hideLoadingImage();
				onTabChanged(TAB_NEAR);
			}
		});

		// One listener serves both the back and the play button: it sets tabState to TAB_UNKNOWN
		// so pending nearby results are ignored, then returns RESULT_CANCELED with a "back"
		// intent.
		android.view.View.OnClickListener backPresed = new View.OnClickListener() {
			/**
			 * Called when a view has been clicked.
			 * 
			 * @param v
			 *            The view that was clicked.
			 */
			@Override
			public void onClick(View v) {
				tabState = TAB_UNKNOWN;
				setResult(RESULT_CANCELED, new Intent("back"));
				finish();
			}
		};
		buttonBack.setOnClickListener(backPresed);
		buttonPlay.setOnClickListener(backPresed);
		buttonBack.setVisibility(View.GONE);
		// The play button is hidden on first launch, when there is no station to go back to.
		if (isFirst) {
			buttonPlay.setVisibility(View.GONE);
		} else {
			buttonPlay.setVisibility(View.VISIBLE);
		}

		// When the full menu is off, prevNotNearTab is set to TAB_NO_FULL and the header and tab
		// switcher are hidden.
		prevNotNearTab = TAB_GENRE;
		if (stationProfile.isFullMultistationMenu()) {
			headerLabel.setVisibility(View.VISIBLE);
			switcherContainer.setVisibility(View.VISIBLE);
			prevNotNearTab = TAB_GENRE;
		} else {
			headerLabel.setVisibility(View.GONE);
			switcherContainer.setVisibility(View.GONE);
			prevNotNearTab = TAB_NO_FULL;
		}
		setupLoadHelper();
		// tabState is set to TAB_UNKNOWN first so that onTabChanged sees a change and builds the
		// first list; for TAB_NO_FULL the equality check is skipped anyway.
		if (stationProfile.isFullMultistationMenu()) {
			tabState = TAB_UNKNOWN;
			onTabChanged(TAB_GENRE);
		} else {
			tabState = TAB_UNKNOWN;
			onTabChanged(TAB_NO_FULL);
		}
	}

	/**
	 * Synchronized because the nearby-tab callbacks read the id through getCurrentRequestId, not
	 * only the UI code.
	 */
	private synchronized int getNextRequestId() {
		lastRequestId++;
		return lastRequestId;
	}

	private synchronized int getCurrentRequestId() {
		return lastRequestId;
	}

	/**
	 * Gives the helper the shared services, the restored master and profile, and the runnables it
	 * calls back through; onCreate calls this before the first tab is built.
	 */
	public void setupLoadHelper() {
		loaderHelper = new StationLoaderHelper(this);
		loaderHelper.setStationProfile(stationProfile);
		loaderHelper.setMirabexHttpUtils(mirabexHttpUtils);
		loaderHelper.setImageLoader(imageLoader);
		loaderHelper.setImageDecoder(imageDecoder);
		loaderHelper.setConfig(config);
		loaderHelper.setContext(this);
		loaderHelper.setStorageDAO(storageDAO);
		loaderHelper.setOmnitureHelper(omnitureHelper);
		loaderHelper.setExecutor(getExecutor());
		loaderHelper.setMultistationMaster(multistation);
		loaderHelper.setContinueStartMultistation(continueStartMultistation);
		loaderHelper.setContinueStartMaster(continueStartMaster);
		loaderHelper.setOpenMainActivity(openMainActivity);
		loaderHelper.setOnShowErrorMessage(onShowErrorMessage);
		loaderHelper.setStationProfileImageLoaded(stationProfileImageLoaded);
	}

	/**
	 * Posts the call to callMainActivity instead of running it directly.
	 */
	private void callAdVideo() {
		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				callMainActivity();
			}
		});
	}

	/**
	 * The isMainActivityCalled flag allows only one launch; a second call is logged. onSave and
	 * onRestore carry the flag through preferences, and onLoad clears it.
	 */
	private void callMainActivity() {
		if (!isMainActivityCalled) {
			isMainActivityCalled = true;
			handlerWrapper.post(new Runnable() {
				@Override
				public void run() {
					runMainActivity();
				}
			});
		} else {
			LogFactory
					.get()
					.e(InterstitialController.class,
							"Multistation: Problem! - Main activity calls twice!!!");
		}
	}

	/**
	 * Starts MainActivity (or returns a result to it) and closes current
	 * activity
	 */
	public void runMainActivity() {
		// The audio controller is disposed before leaving, if it was initialised.
		if (audioUiController.isInited()) {
			audioUiController.dispose();
		}
		// First launch starts MainActivity and finishes, at most once and only while the activity
		// is not closed; otherwise result code 600 is returned to the caller. Either way an open
		// progress dialog is dismissed first.
		if (isFirst) {
			if (!isMainStarted && !isClosed()) {
				isMainStarted = true;
				Intent intent = new Intent(MainActivity.class.toString());
				intent.setClass(getApplicationContext(), MainActivity.class);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				startActivity(intent);
				System.gc();
				finish();
			}
		} else {
			Intent intent = new Intent(MainActivity.class.toString());
			setResult(600, intent);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			System.gc();
			finish();
		}
	}

	@Override
	protected void onResume() {
		// Reset before super.onResume so each return to the screen can show the connection error
		// toast once.
		errorMessageShowed = false;
		super.onResume();
	}

	/**
	 * TAB_NO_FULL always rebuilds and reattaches. Tab ids only act when they differ from the
	 * current tab. Example: Genre is shown and City is tapped, so prevNotNearTab becomes
	 * TAB_GENRE. Then Near is tapped, so prevNotNearTab becomes TAB_CITY. Leaving Near does not
	 * overwrite it, so a refused GPS dialog returns to City.
	 */
	private void onTabChanged(int newTab) {
		if (newTab == TAB_NO_FULL) {
			tabState = newTab;
			setupList(multistation);
			setUdapter();
		} else {
			if (newTab != tabState) {
				if (tabState != TAB_NEAR) {
					prevNotNearTab = tabState;
				}
				switch (newTab) {
				case TAB_GENRE:
					switcherContainer
							.setBackgroundResource(MultistationActivity.TAB_IMG_GENRE);
					tabState = newTab;
					setupList(multistation);
					setUdapter();
					break;
				case TAB_CITY:
					switcherContainer
							.setBackgroundResource(MultistationActivity.TAB_IMG_CITY);
					tabState = newTab;
					setupList(multistation);
					setUdapter();
					break;
				case TAB_NEAR:
					switcherContainer
							.setBackgroundResource(MultistationActivity.TAB_IMG_NEAR);
					tabState = newTab;
					setupList(multistation);
					setUdapter();
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	protected void onLoad() {
		super.onLoad();
		isMainActivityCalled = false;
	}

	@Override
	protected void onSave() {
		super.onSave();
		// Saves the launch guard so that a restored instance does not open the main activity a
		// second time.
		preferences
				.edit()
				.putBoolean("SHARED_MULTISTATION_IS_MAIN_CALLED",
						isMainActivityCalled).commit();
	}

	@Override
	protected void onRestore() {
		super.onRestore();
		isMainActivityCalled = preferences.getBoolean(
				"SHARED_MULTISTATION_IS_MAIN_CALLED", false);
		LogFactory.get()
				.e(SplashActivity.class, "Multistation was restored!");
	}

	/**
	 * The toast is posted to the handler and shown only when errorMessageShowed is still false.
	 */
	private void showErrorMessage() {
		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				if (!errorMessageShowed) {
					Toast.makeText(MultistationActivity.this,
							R.string.connection_error, Toast.LENGTH_LONG)
							.show();
					errorMessageShowed = true;
				}
			}
		});
	}

	/**
	 * Called by the loader helper to go on loading the multistation list; the work is posted to
	 * the handler.
	 */
	Runnable continueStartMultistation = new Runnable() {
		@Override
		public void run() {
			handlerWrapper.post(new Runnable() {
				@Override
				public void run() {
					loaderHelper.loadMultiStations();
				}
			});
		}
	};

	/**
	 * Called by the loader helper to resume loading its current station profile; the work is
	 * posted to the handler.
	 */
	Runnable continueStartMaster = new Runnable() {
		@Override
		public void run() {
			handlerWrapper.post(new Runnable() {
				@Override
				public void run() {
					loaderHelper.continueLoadSelectedStationProfile(loaderHelper
							.getStationProfile());
				}
			});
		}
	};

	/**
	 * Called by the loader helper when the selected station is ready; it is skipped once the
	 * activity is closed.
	 */
	Runnable openMainActivity = new Runnable() {
		@Override
		public void run() {
			if (!isClosed()) {
				callAdVideo();
			}
		}
	};

	/**
	 * Dismisses the loading progress dialog on the UI thread before the single error toast.
	 */
	Runnable onShowErrorMessage = new Runnable() {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					showErrorMessage();
				}
			});
		}
	};

	StationLoaderHelper.LoadImageComplete stationProfileImageLoaded = new StationLoaderHelper.LoadImageComplete() {
		@Override
		public void onComplete(Object data, String MD5) {
			handlerWrapper.post(new Runnable() {
				@Override
				public void run() {
					if (loaderHelper.getStationProfile() != null) {
					}
				}
			});
		}
	};

	/**
	 * Attaches the adapter that setupList prepared for tabState; in flat mode it always uses
	 * noFullAdapter. Until a nearby result arrives, nearAdapter is still null.
	 */
	private void setUdapter() {
		if (stationProfile.isFullMultistationMenu()) {
			switch (tabState) {
			case TAB_GENRE:
				multistationList.setAdapter(genreAdapter);
				break;
			case TAB_CITY:
				multistationList.setAdapter(cityAdapter);
				break;
			case TAB_NEAR:
				multistationList.setAdapter(nearAdapter);
				break;
			default:
				break;
			}
		} else {
			multistationList.setAdapter(noFullAdapter);
		}
	}

	/**
	 * Per-tab adapters; each is created at most once and reused on later visits, except
	 * nearAdapter, which stays null until a nearby result arrives.
	 */
	private ListAdapter genreAdapter = null;
	private ListAdapter cityAdapter = null;
	private ListAdapter nearAdapter = null;
	private ListAdapter noFullAdapter = null;

	/**
	 * Every genre, city or nearby visit moves the request id on, which cancels any nearby request
	 * still running. Genre and city adapters are built on the first visit from data, so data
	 * matters only then.
	 */
	private void setupList(MultistationMaster data) {
		if (stationProfile.isFullMultistationMenu()) {
			switch (tabState) {
			case TAB_GENRE: {
				getNextRequestId();
				if (genreAdapter == null) {
					final List<String> itemsGenre = data.getGenres();
					genreAdapter = new ArrayAdapter<String>(this,
							R.layout.multistation_list_item, itemsGenre) {
						@Override
						public View getView(int position, View convertView,
								ViewGroup parent) {
							// Rows are recycled through ViewHolder; the row's click listener reads
							// holder.message to learn which genre was tapped.
							final String item = itemsGenre.get(position);
							ViewHolder holder;
							if (convertView == null) {
								holder = new ViewHolder();
								convertView = layoutInfalter.inflate(
										R.layout.multistation_list_item, null);
								holder.title = (TextView) convertView
										.findViewById(R.id.multistation_item_text);
								convertView.setTag(holder);
							} else {
								holder = (ViewHolder) convertView.getTag();
							}
							holder.message = item;
							convertView.setOnClickListener(genreOnClick);
							holder.title.setText(item);
							return convertView;
						}
					};
				}
				break;
			}
			case TAB_CITY: {
				getNextRequestId();
				if (cityAdapter == null) {
					final List<String> itemsCity = data.getCites();
					cityAdapter = new ArrayAdapter<String>(this,
							R.layout.multistation_list_item, itemsCity) {
						@Override
						public View getView(int position, View convertView,
								ViewGroup parent) {
							// Same row pattern as the genre list, with cityOnClick as the
							// listener.
							final String item = itemsCity.get(position);
							ViewHolder holder;
							if (convertView == null) {
								holder = new ViewHolder();
								convertView = layoutInfalter.inflate(
										R.layout.multistation_list_item, null);
								holder.title = (TextView) convertView
										.findViewById(R.id.multistation_item_text);
								convertView.setTag(holder);
							} else {
								holder = (ViewHolder) convertView.getTag();
							}
							holder.message = item;
							convertView.setOnClickListener(cityOnClick);
							holder.title.setText(item);
							return convertView;
						}
					};
				}
				break;
			}
			// A cached nearby adapter is reused. Otherwise the id taken here ties the coming
			// location and server answers to this visit. GPS consent is checked first (the
			// gps_enabled preference), then whether any location provider is on.
			case TAB_NEAR: {
				if (nearAdapter == null) {
					final int currentRequestId = getNextRequestId();
					if (preferences.getBoolean(
							"gps_enabled", false)) {
						if (locationProvider.isAnyLocationProviderEnabled()) {
							showNearStations(currentRequestId);
						} else {
							showGPSSettingsDialog(currentRequestId);
						}
					} else {
						showEnableGPSDialog(currentRequestId);
					}
					break;
				} else {
					getNextRequestId();
				}
			}
			default:
				break;
			}
		} else {
			// The flat list is built once, from all stations of the master, and only while
			// tabState is not TAB_UNKNOWN; its rows use nearOnClick.
			if (noFullAdapter == null) {
				if (tabState != TAB_UNKNOWN) {
					noFullAdapter = new StationListAdapter(this,
							R.layout.select_station_item,
							multistation.getStations());
					((StationListAdapter) noFullAdapter).setProperties(
							handlerWrapper, getLayoutInflater(), nearOnClick,
							atlasCache);
					multistationList.setAdapter(noFullAdapter);
				}
			}
		}
	}

	/**
	 * Asks for location consent. Accepting stores gps_enabled=true and goes on with the same
	 * request id. Refusing or cancelling stores false and returns to prevNotNearTab.
	 */
	private void showEnableGPSDialog(final int requestId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.use_your_current_location_message)
				.setPositiveButton(
						R.string.use_your_current_location_ok_button,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								handlerWrapper.post(new Runnable() {
									@Override
									public void run() {
										preferences
												.edit()
												.putBoolean(
														"gps_enabled",
														true).commit();
										if (locationProvider
												.isAnyLocationProviderEnabled()) {
											showNearStations(requestId);
										} else {
											showGPSSettingsDialog(requestId);
										}
									}
								});
							}
						})
				.setNegativeButton(
						R.string.use_your_current_location_dont_allow_button,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								preferences
										.edit()
										.putBoolean(
												"gps_enabled",
												false).commit();
								onTabChanged(prevNotNearTab);
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						preferences
								.edit()
								.putBoolean(
										"gps_enabled",
										false).commit();
						onTabChanged(prevNotNearTab);
						dialog.dismiss();
					}
				}).create().show();

	}

	/**
	 * Shows GPS settings dialog.
	 */
	private void showGPSSettingsDialog(final int requestId) {
		// Whatever the user picks, the nearby tab is left for prevNotNearTab, since no list can be
		// loaded yet; if the settings screen cannot be opened, a "no GPS" message is shown.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.gps_disabled_all_providers)
				.setPositiveButton(R.string.gps_open_settings_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (!locationProvider.launchGPSOptions()) {
									handlerWrapper
											.post(new Runnable() {
												@Override
												public void run() {
													hideLoadingImage();
													DialogUtils
															.showMessageBox(
																	MultistationActivity.this,
																	getString(R.string.alarm_no_gps));
												}
											});
								}
								onTabChanged(prevNotNearTab);
							}
						})
				.setNegativeButton(R.string.cancel_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								onTabChanged(prevNotNearTab);
								dialog.cancel();
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						onTabChanged(prevNotNearTab);
						dialog.dismiss();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The flow shows the indicator, waits for a location, asks the server for stations near that
	 * longitude and latitude, then builds nearAdapter on the handler. Each step checks requestId
	 * against the current id, so switching tabs meanwhile drops the result.
	 */
	private void showNearStations(final int requestId) {
		String stationsUrl = preferences.getString(
				"StationListUrl", "");
		final List<MultistationItem> itemsNear = new ArrayList<MultistationItem>();
		showLoadingimage();
		getLocation(new LocationReceiver() {
			// Only the first location delivered to this receiver is handled; later ones are
			// ignored.
			boolean received = false;

			@Override
			public void gotLocation(Location location, final LocationPair locationPair) {
				if (!received) {
					received = true;
					// Results are dropped once the activity has set TAB_UNKNOWN or another tab
					// setup has taken a newer id.
					if ((tabState != TAB_UNKNOWN)
							&& (requestId == getCurrentRequestId())) {
						if (locationPair != null) {
							mirabexHttpUtils.getLocalMultistations(stationsUrl,
									locationPair.getLon(), locationPair.getLat(),
									handlerWrapper,
									new DataCallback<MultistationMaster>() {

										/**
										 * Data received from the server
										 * 
										 * @param data
										 */
										@Override
										public void onReady(
												MultistationMaster data) {
											if (requestId == getCurrentRequestId()) {
												final MultistationMaster localMultistation = data;
												handlerWrapper
														.post(new Runnable() {
															@Override
															public void run() {
																// A null server answer still yields an empty
																// adapter, so the tab shows an empty list instead of
																// staying blank.
																if (localMultistation != null) {
																	itemsNear.addAll(localMultistation
																			.getStations());
																}
																nearAdapter = new StationListAdapter(
																		MultistationActivity.this,
																		R.layout.select_station_item,
																		itemsNear);
																((StationListAdapter) nearAdapter)
																		.setProperties(
																				handlerWrapper,
																				getLayoutInflater(),
																				nearOnClick,
																				atlasCache);
																hideLoadingImage();
																multistationList
																		.setAdapter(nearAdapter);
															}
														});

											}
										}

										/**
										 * Data request time out.
										 * 
										 * @param exception
										 */
										@Override
										public void onTimeout(
												SocketTimeoutException exception) {
											// On timeout or error, only the indicator is hidden;
											// nearAdapter stays null, so leaving the tab and
											// coming back sends a new request.
											hideLoadingImage();
											LogFactory
													.get()
													.e(MultistationActivity.class,
															"Timeout Exception");
										}

										/**
										 * Failed to receive a response from the
										 * web service.
										 * 
										 * @param exception
										 */
										@Override
										public void onError(Exception exception) {
											hideLoadingImage();
											LogFactory.get().e(
													MultistationActivity.class,
													"OnError");

										}
									});
						} else {
							// With no coordinates, the message appears only if the nearby tab is
							// still shown, and the tab then returns to prevNotNearTab.
							handlerWrapper.post(new Runnable() {
								@Override
								public void run() {
									if (tabState == TAB_NEAR) {
										hideLoadingImage();
										DialogUtils
												.showMessageBox(
														MultistationActivity.this,
														getString(R.string.gps_get_location_problems));
									}
									onTabChanged(prevNotNearTab);
								}
							});
						}
					}
				}
			}
		});
	}

	/**
	 * The location lookup starts on a new thread. A null location while the nearby tab is shown
	 * leads to a message and a return to prevNotNearTab, and the result is always forwarded to the
	 * given receiver.
	 */
	private void getLocation(final LocationReceiver locationReceiver) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				locationProvider.getLocation(new LocationReceiver() {
					@Override
					public void gotLocation(Location location,
							final LocationPair locationPair) {
						if (location == null && tabState == TAB_NEAR) {
							handlerWrapper.post(new Runnable() {
								@Override
								public void run() {
									hideLoadingImage();
									DialogUtils
											.showMessageBox(
													MultistationActivity.this,
													getString(R.string.gps_get_location_problems));
									onTabChanged(prevNotNearTab);
								}
							});
						}
						locationReceiver.gotLocation(location, locationPair);
					}
				});

			}
		}).start();

	}

	private View.OnClickListener genreOnClick = new View.OnClickListener() {
		/**
		 * Called when a view has been clicked.
		 * 
		 * @param v
		 *            The view that was clicked.
		 */
		@Override
		public void onClick(View v) {
			// The holder was set on the row view in getView, so its message is the genre that was
			// tapped.
			ViewHolder holder = (ViewHolder) v.getTag();
			if (holder != null) {
				if (!TextUtils.isEmpty(holder.message)) {
					// The matching stations go to SelectStationActivity under the parameters
					// class's simple name, with is_first and the genre name. Request code 100
					// sends its answer to onActivityResult.
					ArrayList<MultistationItem> stations = multistation
							.getStationsByGenre(holder.message);
					SelectMultistationParameters parameters = new SelectMultistationParameters();
					parameters.setItems(stations);
					Intent intent = new Intent();
					intent.putExtra(
							SelectMultistationParameters.class.getSimpleName(),
							parameters);
					intent.putExtra("is_first", isFirst);
					intent.putExtra("name", holder.message);
					intent.setClass(MultistationActivity.this,
							SelectStationActivity.class);
					startActivityForResult(intent, 100);
				}
			}
		}
	};

	private View.OnClickListener cityOnClick = new View.OnClickListener() {
		/**
		 * Called when a view has been clicked.
		 * 
		 * @param v
		 *            The view that was clicked.
		 */
		@Override
		public void onClick(View v) {
			ViewHolder holder = (ViewHolder) v.getTag();
			if (holder != null) {
				if (!TextUtils.isEmpty(holder.message)) {
					// Same as the genre click, but the stations are filtered by the city name.
					ArrayList<MultistationItem> stations = multistation
							.getStationsByCity(holder.message);
					SelectMultistationParameters parameters = new SelectMultistationParameters();
					parameters.setItems(stations);
					Intent intent = new Intent();
					intent.putExtra(
							SelectMultistationParameters.class.getSimpleName(),
							parameters);
					intent.putExtra("is_first", isFirst);
					intent.putExtra("name", holder.message);
					intent.setClass(MultistationActivity.this,
							SelectStationActivity.class);
					startActivityForResult(intent, 100);
				}
			}
		}
	};
	private View.OnClickListener nearOnClick = new View.OnClickListener() {
		/**
		 * Called when a view has been clicked.
		 * 
		 * @param v
		 *            The view that was clicked.
		 */
		@Override
		public void onClick(View v) {
			// These rows come from StationListAdapter and carry the station id. The listener calls
			// onActivityResult directly with code 100, the id as resultCode and action "select",
			// as if SelectStationActivity had returned it.
			StationListAdapter.ViewHolder holder = (StationListAdapter.ViewHolder) v
					.getTag();
			if (holder != null) {
				int stationId = holder.stationId;
				Intent intent = new Intent();
				intent.setAction("select");
				onActivityResult(100, stationId, intent);
			}
		}
	};

	private void showLoadingimage() {
		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				multistationIndicatiorLayout.setVisibility(View.VISIBLE);
				indicatorImageView.setBackgroundResource(R.drawable.activity_indicator_animation);
				final AnimationDrawable indicatorAnimation = (AnimationDrawable) indicatorImageView
						.getBackground();
				// The animation is started by a later post on the indicator view, after its
				// background drawable is set.
				indicatorImageView.post(new Runnable() {
					@Override
					public void run() {
						indicatorAnimation.start();
					}
				});
			}
		});
	}

	private void hideLoadingImage() {
		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				// Stops the animation if a background is present, then hides the indicator layout.
				AnimationDrawable loadingImage = ((AnimationDrawable) indicatorImageView
						.getBackground());
				if (loadingImage != null) {
					loadingImage.stop();
				}
				multistationIndicatiorLayout.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Row holder for the genre and city lists: the label view and the genre or city name it shows.
	 */
	private static class ViewHolder {
		public TextView title;
		public String message;
	}

	/**
	 * The dialog cannot be dismissed by the user; it is closed in runMainActivity or when the
	 * helper reports an error.
	 */
	public void openMainActivity(final MultistationItem station) {
		progressDialog = ProgressDialog.show(this,
				getString(R.string.load_station_message_header),
				getString(R.string.load_station_message_label)
						+ station.getDisplayStationName());
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		loaderHelper.useSelectedMultiStation(station);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 100 is handled; with action "select" the result code carries the
		// station id.
		if (requestCode == 100) {
			if (data != null) {
				// the result code carries the selected station id
				if ("select".equals(data.getAction())) {
					final int stationId = resultCode;
					// Picking the station that was already playing just returns "back". Example:
					// last played id 12 and resultCode 12 finish with RESULT_CANCELED; resultCode
					// 15 looks up station 15 and opens it.
					if (stationId == multistation.getLastPlayedStationId()) {
						setResult(Activity.RESULT_CANCELED, new Intent("back"));
						finish();
					} else {
						final MultistationItem station = multistation
								.getStationByStationId(stationId);
						// An id missing from the master is only logged, and the screen stays open.
						if (station == null) {
							LogFactory
									.get()
									.e(MultistationActivity.class,
											"Selected station not find, stationId="
													+ stationId);
						} else {
							handlerWrapper.post(new Runnable() {

								@Override
								public void run() {
									openMainActivity(station);
								}

							});
						}
					}
				} else if ("now".equals(data.getAction())) {
					setResult(Activity.RESULT_CANCELED, new Intent("back"));
					finish();
				}
			}
		}

	}

	/**
	 * Destroy Activity
	 */
	@Override
	protected void onDestroy() {
		// Clears the logo bitmap and indicator background, then disposes the helper. Setting
		// TAB_UNKNOWN makes any location callback still pending drop its result.
		if (headerLogo != null) {
			headerLogo.setImageBitmap(null);
		}
		if (indicatorImageView != null) {
			indicatorImageView.setBackgroundDrawable(null);
		}
		if (loaderHelper != null) {
			loaderHelper.dispose();
			loaderHelper = null;
		}

		tabState = TAB_UNKNOWN;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Setting TAB_UNKNOWN before leaving makes pending nearby results get ignored.
		setResult(Activity.RESULT_CANCELED, new Intent("back"));
		tabState = TAB_UNKNOWN;
		super.onBackPressed();
	}

	/**
	 * The pool is made on first use, sized by SplashActivity.THREAD_POOL_SIZE, and then reused;
	 * setupLoadHelper passes it to the helper.
	 */
	private Executor getExecutor() {
		if (executor == null) {
			executor = Executors.newFixedThreadPool(SplashActivity.THREAD_POOL_SIZE);
		}
		return executor;
	}

}
