/*
 * Shows one podcast episode handed in as a JSON download item, lets the user play, share and
 * download it, and mirrors the download service's progress on the download button. onCreate parses
 * the item, fills the title and image, disables the player controls and wires the click listeners.
 * onResume polls until the download manager is loaded, then on the handler enables the controls
 * and subscribes to download events; onPause stops the polling and unsubscribes. The listener
 * callbacks change the UI only while subscribed, and all but one error case also require the
 * episode id of this screen. A broadcast receiver records in preferences whether the episode last
 * played was a completed file, which setupAudioUi reads back.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.CircleProgressView;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.parsers.DownloadItemParser;
import com.mirabex.tunekast3.utils.DownloadManager;
import com.mirabex.tunekast3.utils.DownloadService;
import com.mirabex.tunekast3.utils.DownloadServiceAccessor;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

/**
 * This is activity for episode screen app
 */
public class EpisodeActivity extends BaseAdActivityGroup {
	
	/**
	 * Intent boolean extra; when true, processSubscription closes the screen if the download
	 * service holds no item with this episode id.
	 */
	public static final String EXTRA_USE_DOWNLOADS = "EXTRA_USE_DOWNLOADS";
	
	@InjectView(R.id.episode_forward_button)
	private Button episodeForwardButton;
	@InjectView(R.id.episode_forward_area_frame_layout)
	private FrameLayout episodeForwardAreaLayout;
	
	@InjectView(R.id.episode_rewind_button)
	private Button episodeRewindButton;
	@InjectView(R.id.episode_rewind_area_frame_layout)
	private FrameLayout episodeRewindAreaLayout;
	
	@InjectView(R.id.episode_share_button)
	private Button episodeShareButton;
	@InjectView(R.id.episode_share_area_frame_layout)
	private FrameLayout episodeShareAreaLayout;
	
	@InjectView(R.id.episode_download_button)
	private Button episodeDownloadButton;
	@InjectView(R.id.episode_download_area_frame_layout)
	private RelativeLayout episodeDownloadAreaLayout;
	@InjectView(R.id.episode_download_area_progress)
	private CircleProgressView episodeDownloadProgress;
	
	@InjectView(R.id.episode_button_frame_layout)
	private FrameLayout episodeButtonLayout;
	@InjectView(R.id.episode_header_layout)
	private View buttonArea;
	
	@InjectView(R.id.episode_seekbar)
	private SeekBar episodeSeekbar;
	
	@InjectView(R.id.episode_play_area_frame_layout)
	private FrameLayout episodePlayAreaLayout;
	@InjectView(R.id.episode_player_relative_layout)
	private RelativeLayout episodePlayerLayout;
	
	@InjectView(R.id.header_back_button)
	private Button headerBackButton;
	
	@InjectView(R.id.header_title_textview)
	private TextView titleTextView;
	
	@InjectView(R.id.episode_layout)
	private ViewGroup episodeLayout;
	@InjectView(R.id.episode_imageview)
	private ImageView episodeImageView;
	
	@Inject
	private Episode episode;
	@Inject
	private PodcastEpisode podcastEpisode;
	@Inject
	private DownloadServiceAccessor downloadsAccessor;
	@Inject
	@Named(value = "current_master")
	private AtlasCache oneImageAtlasCache;
	
	/**
	 * Parsed from the intent in onCreate, then replaced in processSubscription by the service's
	 * copy when the service has one.
	 */
	private DownloadItem downloadItem;
	private boolean startedFromDownloads;
	/**
	 * True while a download of this episode is taken to be running; setNeedDownload uses it to
	 * choose between adding and removing. It is volatile because it is written from several
	 * callbacks and runnables.
	 */
	private volatile boolean isStartDownload = false;
	/**
	 * Episode id (not the download item id) used to filter listener callbacks; stays empty when
	 * onCreate finds no episode.
	 */
	private String downloadItemId = "";
	
	public static final String SHARED_STATION_NAME = "shared_station_name";
	public static final String SHARED_STATION_URL = "shared_station_url";
	
	/**
	 * Keys read back by setupAudioUi to decide between the stored file and the stream for the last
	 * played item.
	 */
	public static final String SHARED_EPISODE_IS_PLAY_FILE = "SHARED_EPISODE_IS_PLAY_FILE";
	public static final String SHARED_EPISODE_PLAY_ID = "SHARED_EPISODE_PLAY_ID";
	
	/**
	 * Listens for the play-episode broadcast and saves whether this item is being played from a
	 * finished file.
	 */
	private TunekastReceiver audioServiceReceiver = new TunekastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("AudioUiController.PlayEpisode".equalsIgnoreCase(action)) {
				LogFactory.get().i(EpisodeActivity.class, "Reveive: " + action);
				// need save that last station is file;
				if (downloadItem != null) {
					String playId = downloadItem.getId();
					boolean isFile = downloadItem != null && downloadItem.isDownloadComplete();
					
					// commit writes synchronously, so the values are in place before any later
					// setupAudioUi reads them.
					preferences.edit()
					.putBoolean(SHARED_EPISODE_IS_PLAY_FILE, isFile)
					.putString(SHARED_EPISODE_PLAY_ID, playId)
					.commit();
					LogFactory.get().i(EpisodeActivity.class, "Save: isFile=" + isFile + ", id=" + playId);
				}
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		isActivityResumed = true;
		// Restarts the polling that onPause cancelled; subscription waits for the download manager
		// to load.
		createWaitDownloadsTimer();
	}
	
	private Timer waitDownloadsTimer = null;

	/** Polls until the download manager is loaded, then enables the player and subscribes. */
	private void createWaitDownloadsTimer() {
		cancelWaitTimer();
		waitDownloadsTimer = new Timer();
		// First check after 200 ms, then every 1000 ms. If loading finishes at 1500 ms, the 2200
		// ms tick sees it. The task runs on the timer's thread, so UI work is posted through
		// handlerWrapper.
		waitDownloadsTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				if (downloadManager.isLoaded()) {
					// Cancelled before posting so no later tick posts a second subscription;
					// processSubscription also guards with isSubscribed.
					cancelWaitTimer();
					handlerWrapper.post(new Runnable() {
						
						@Override
						public void run() {
							changeEnableStateOfPlayerButtons(true);
							processSubscription();
						}
					});
				}
			}
		}, 200, 1000);
	}
	
	/**
	 * Stops the timer and clears the field; Timer allows cancel from inside its own task, which
	 * the poll relies on.
	 */
	private void cancelWaitTimer() {
		if (waitDownloadsTimer != null) {
			waitDownloadsTimer.cancel();
			waitDownloadsTimer = null;
		}
	}
	
	/**
	 * Both flags are set on the main thread and read inside the synchronized subscribe and
	 * unsubscribe methods.
	 */
	boolean isActivityResumed;
	boolean isSubscribed;
	
	/**
	 * Subscribes at most once per resume and picks the UI state from the service's copy of the
	 * item, looked up by episode id.
	 */
	synchronized void processSubscription() {
		if (isActivityResumed && !isSubscribed) {
			downloadsAccessor.registerListener(dataChangedListener);
			DownloadItem serviceItem = downloadsAccessor.getOne(downloadItemId);
			if (serviceItem == null) {
				// Opened from the downloads list, the item must exist in the service; otherwise
				// the screen closes.
				if (startedFromDownloads) {
					notifyErrorRequestedFromDownloadsItemNotFoundInService();
				} else {
					// Not known to the service yet: play from the item parsed in onCreate.
					changeEnableStateOfPlayerButtons(true);
					setupAudioUi();
				}
			} else if (serviceItem != null) {
				// Use the service's copy so completion state and file path reflect the actual
				// download.
				downloadItem = serviceItem;
				changeEnableStateOfPlayerButtons(true);
				if (downloadItem.isDownloadComplete()) {
					// A completed download cannot be started again, so the button stays disabled.
					episodeDownloadButton.setEnabled(false);
				} else {
					isStartDownload = true;
					
					// Percent for the progress ring, e.g. 3,000,000 of 12,000,000 bytes gives 25;
					// a zero total gives 0 instead of dividing by zero.
					float progress = downloadItem.getTotalBytes() > 0 ? ((float) downloadItem.getDownloadedBytes() / downloadItem.getTotalBytes()) * 100f : 0;
					prepareDownloadsButton(progress);
				}
				setupAudioUi();
			}
			// Set even on the finishing path, so onPause still unregisters the listener.
			isSubscribed = true;
		}
	}
	
	/**
	 * The flag is cleared before unregistering, so callbacks still in flight hit their
	 * isSubscribed checks and do nothing.
	 */
	synchronized void processUnsubscribe() {
		if (isSubscribed) {
			isSubscribed = false;
			downloadsAccessor.unregisterListener(dataChangedListener);
		}
	}
	
	@Override
	protected void onPause() {
		// Cleared first so a subscription posted by a last timer tick finds the activity not
		// resumed and does nothing.
		isActivityResumed = false;
		// onResume starts the polling again.
		cancelWaitTimer();
		processUnsubscribe();
		super.onPause();
	}

	@Override
	protected void onRestore() {
		super.onRestore();
		// When the audio controller lost its state, it is rebuilt from the last station profile
		// saved in temp storage.
		if (!audioUiController.isInited()) {
			final StationProfile stationProfile = storageDAO.restoreDataFromTempWithParam(StationProfile.class, StationLoaderHelper.getLastStationProfileKey(this), Boolean.FALSE);
			audioUiController.initialize(getApplicationContext(), stationProfile.getStreamUrls(),
					stationProfile.getPrerollAudioUrl(), stationProfile.getBreakingNewsUrl());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reset per creation; onResume and processSubscription move them forward.
		isActivityResumed = false;
		isSubscribed = false;
		
		startedFromDownloads = getIntent().getBooleanExtra(EXTRA_USE_DOWNLOADS, false);
		
		// The item arrives as JSON under the key DownloadItem's simple class name.
		String itemJson = getIntent().getStringExtra(DownloadItem.class.getSimpleName());
		downloadItem = new DownloadItemParser().parse(itemJson);
		if (downloadItem != null && downloadItem.getEpisode() != null) {
			titleTextView.setText(downloadItem.getEpisode().getLine1());
			oneImageAtlasCache.loadOrGetDrawable(downloadItem.getPodcastImgUrl(), null, null, null, null, false, null, new AtlasCache.LoadDrawableCallback() {

				@Override
				public void loaded(Drawable resultDrawable, Object options) {
					if (resultDrawable != null) {
						episodeImageView.setImageDrawable(resultDrawable);
					}
				}
			}, handlerWrapper.getHandler());
			
		} else {
			// The finish is posted so onCreate runs to the end first; the block below is skipped,
			// so no listeners are set and downloadItemId stays empty.
			LogFactory.get().e(EpisodeActivity.class, "Start Episode activity, start episode is null -> close activity");
			handlerWrapper.post(new Runnable() {
				
				@Override
				public void run() {
					finish();
				}
			});
		}
		
		if (downloadItem != null && downloadItem.getEpisode() != null) {
			// Controls stay disabled until the poll in onResume sees the download manager loaded.
			changeEnableStateOfPlayerButtons(false);
			downloadItemId = downloadItem.getEpisode().getId();
			setupListeners();
		}
		
		// Registered on the application context whether or not an item was parsed; onDestroy
		// unregisters it.
		audioServiceReceiver.registerReceiver(getApplicationContext(), getIntentFilter());
		expandTouchAreas();
		
	}
	
	private IntentFilter getIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("AudioUiController.PlayEpisode");
		return filter;
	}
	
	private void notifyErrorRequestedFromDownloadsItemNotFoundInService() {
		LogFactory.get().e(EpisodeActivity.class, "Can`t episode");
		finish();
	}
	
	/**
	 * Shows an in-progress download; progress is a percent from 0 to 100.
	 */
	private void prepareDownloadsButton(float progress) {
		episodeDownloadButton.setEnabled(true);
		episodeDownloadButton.setBackgroundResource(R.drawable.episode_download_button_loading);
		episodeDownloadProgress.setProgress(progress);
	}
	
	/**
	 * Receives download service events; every UI change first checks isSubscribed so nothing runs
	 * between onPause and the next subscription.
	 */
	private DownloadServiceAccessor.DataChangedListener dataChangedListener = new DownloadServiceAccessor.DataChangedListener() {
		
		// Shared by the error cases: marks the download stopped, hides the ring and asks the
		// service to drop the item by its download item id.
		private Runnable resetDownloadRunnable = new Runnable() {
			
			@Override
			public void run() {
				isStartDownload = false;
				episodeDownloadButton.setBackgroundResource(R.drawable.episode_download_button_loading);
				episodeDownloadProgress.setVisibility(View.GONE);
				if (downloadItem != null) {
					downloadsAccessor.removeItem(downloadItem.getId());
				}
			}
		};
		
		@Override
		public void onItemUpdated(String id, int bytes) {
			if (isSubscribed && downloadItemId.equals(id)) {
				LogFactory.get().i(DownloadService.class, "Episode Updated:" + id + ", bytes:" + bytes);
			}
		}
		
		@Override
		public void onItemRemoved(String id) {
			if (isSubscribed && downloadItemId.equals(id)) {
				Toast.makeText(EpisodeActivity.this, "Download canceled", Toast.LENGTH_LONG).show();
				episodeDownloadProgress.setProgress(0);
				LogFactory.get().i(DownloadService.class, "Episode Canceled:" + id);
				episodeDownloadButton.setBackgroundResource(R.drawable.episode_download_buton_default);
			}
		}
		
		@Override
		public void onItemProgress(String id, float progress) {
			if (isSubscribed && downloadItemId.equals(id)) {
				episodeDownloadButton.setBackgroundResource(R.drawable.episode_download_button_loading);
				episodeDownloadProgress.setProgress(progress * 100);
				LogFactory.get().i(DownloadService.class, "Episode progress changed:" + (progress * 100));
				
			}
		}

		@Override
		public void onError(int errorCode, String message, String addition) {
			if (errorCode == DownloadManager.DW_ERROR_FAIL_TO_OPEN_CONNECTION) {
				if (isSubscribed && !TextUtils.isEmpty(addition) && downloadItemId.equals(addition)) {
					handlerWrapper.post(resetDownloadRunnable);
				}
				LogFactory.get().e(EpisodeActivity.class, "Fait to open internet connection. Message = " + message + ", addition = " + (addition == null ? "no addition" : addition));
			} else if (errorCode == DownloadManager.DW_ERROR_FAIL_TO_CREATE_FILE) {
				if (isSubscribed && !TextUtils.isEmpty(addition) && downloadItemId.equals(addition)) {
					handlerWrapper.post(resetDownloadRunnable);
				}
				LogFactory.get().e(EpisodeActivity.class, "Fait Create file. Message = " + message + ", addition = " + (addition == null ? "no addition" : addition));
			} else if (errorCode == DownloadManager.DW_ERROR_NOT_ENOUGHT_DISK_SPACE) {
				if (isSubscribed && !TextUtils.isEmpty(addition) && downloadItemId.equals(addition)) {
					handlerWrapper.post(resetDownloadRunnable);
				}
				LogFactory.get().e(EpisodeActivity.class, "Fait Create save data: Not enought space. Message = " + message + ", addition = " + (addition == null ? "no addition" : addition));
			} else if (errorCode == DownloadManager.DW_ERROR_FAIL_TO_OPEN_URL) {
				if (isSubscribed && !TextUtils.isEmpty(addition) && downloadItemId.equals(addition)) {
					handlerWrapper.post(resetDownloadRunnable);
				}
				LogFactory.get().e(EpisodeActivity.class, "Fait to open Url. Message = " + message + ", addition = " + (addition == null ? "no addition" : addition));
			} else if (errorCode == DownloadManager.DW_ERROR_INCORRECT_PODCAST_URL) {
				if (isSubscribed && !TextUtils.isEmpty(addition) && downloadItemId.equals(addition)) {
					handlerWrapper.post(resetDownloadRunnable);
				}
				LogFactory.get().e(EpisodeActivity.class, "Incorrect podcast Url. Message = " + message + ", addition = " + (addition == null ? "no addition" : addition));
			} else if (errorCode == DownloadManager.DW_ERROR_FAIL_TO_SAVE_LOADED) {
				if (isSubscribed && !TextUtils.isEmpty(addition) && downloadItemId.equals(addition)) {
					handlerWrapper.post(resetDownloadRunnable);
				}
				LogFactory.get().e(EpisodeActivity.class, "Fait Save loaded data. Message = " + message + ", addition = " + (addition == null ? "no addition" : addition));
			} else if (errorCode == DownloadManager.DW_ERROR_NETWORK_EXCEPTION) {
				if (isSubscribed && !TextUtils.isEmpty(addition) && downloadItemId.equals(addition)) {
					handlerWrapper.post(resetDownloadRunnable);
				}
				LogFactory.get().e(EpisodeActivity.class, "Network exception. Message = " + message + ", addition = " + (addition == null ? "no addition" : addition));
			} else if (errorCode == DownloadManager.DW_ERROR_START_UNAVALABLE_STORE_DATA_DIRECTORY) {
				LogFactory.get().e(EpisodeActivity.class, "Can`t get / create storage directory. SD card is unavalable.");
				if (isSubscribed) {
					handlerWrapper.post(new Runnable() {
						
						@Override
						public void run() {
							episodeDownloadButton.setEnabled(false);
							isStartDownload = false; 
							episodeDownloadButton.setBackgroundResource(R.drawable.episode_download_button_loading);
							episodeDownloadProgress.setVisibility(View.GONE);
							if (downloadItem != null) {
								downloadsAccessor.removeItem(downloadItem.getId());
							}
						}
					});
				}
				
			}
		}
		
		@Override
		public void onItemComplete(String id) {
			if (isSubscribed && downloadItemId.equals(id)) {
				Toast.makeText(EpisodeActivity.this, "Download complete", Toast.LENGTH_LONG).show();
				episodeDownloadButton.setEnabled(false);
				LogFactory.get().i(DownloadService.class, "Episode Complete:" + id);
				DownloadItem item = downloadsAccessor.getOne(id);
				episodeDownloadProgress.setProgress(100f);
				episodeDownloadProgress.setVisibility(View.GONE);
				if (item == null) {
					episodeDownloadButton.setEnabled(true);
					episodeDownloadButton.setBackgroundResource(R.drawable.episode_download_buton_default);
					episodeDownloadProgress.setVisibility(View.GONE);
				} else if (item != null && item.getId().equals(item.getId())) {
					episodeDownloadButton.setEnabled(false);
					episodeDownloadButton.setBackgroundResource(R.drawable.episode_download_buton_default);
					episodeDownloadProgress.setVisibility(View.GONE);
				}
			}
		}
		
		@Override
		public void onItemAdded(String id) {
			if (isSubscribed && downloadItemId.equals(id)) {
				isStartDownload = true;
				episodeDownloadButton.setBackgroundResource(R.drawable.episode_download_button_loading);
				episodeDownloadProgress.setVisibility(View.VISIBLE);
				LogFactory.get().i(DownloadService.class, "Added:" + id);
			}
		}

		@Override
		public HandlerWrapper getHandler() {
			return handlerWrapper;
		}
	};
	
	/**
	 * Chooses the source to play: a completed item plays its file, unless the saved last-played id
	 * equals this item's id, then the saved flag wins. Example: item complete but last played as a
	 * stream gives isFile false, so the episode's audio URL is used. downloadItem must not be
	 * null.
	 */
	private void setupAudioUi() {
		boolean isFile = downloadItem.isDownloadComplete();
		String lastPlayedId = preferences.getString(SHARED_EPISODE_PLAY_ID, null);
		if (lastPlayedId != null && lastPlayedId.equals(downloadItem.getId())) {
			isFile = preferences.getBoolean(SHARED_EPISODE_IS_PLAY_FILE, false);
		}
		
		String streamPlayUrl;
		if (isFile) {
			streamPlayUrl = downloadItem.getFilePath();
		} else {
			streamPlayUrl = downloadItem.getEpisode().getAudioUrl();
		}
		
		audioUiController.addEpisodePlayerView(episodePlayerLayout, streamPlayUrl, isFile);
	}
	
	/**
	 * Only called when an episode was parsed, so downloadItem is non-null inside these handlers.
	 */
	private void setupListeners() {
		headerBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		episodeShareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Passes track, station and image details to ShareCodeActivity through named
				// extras.
				intent.putExtra("track_name_parameter", downloadItem.getTrackName());
				intent.putExtra("share url", downloadItem.getStationUrl());
				intent.putExtra("station_name_parameter", downloadItem.getStationName());
				intent.putExtra("is_podcast", true);
				intent.putExtra("logo_url", downloadItem.getPodcastImgUrl());
				intent.setClass(EpisodeActivity.this, ShareCodeActivity.class);
				launchSingleActivity("5", intent);
			}
		});
		
		episodeDownloadButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setNeedDownload();
			}
		});
		
	}
	
	/**
	 * Enables or disables the five playback and download controls together.
	 */
	private void changeEnableStateOfPlayerButtons(boolean isEnabled) {
		episodeForwardButton.setEnabled(isEnabled);
		episodeRewindButton.setEnabled(isEnabled);
		episodeDownloadButton.setEnabled(isEnabled);
		episodePlayAreaLayout.setEnabled(isEnabled);
		episodeSeekbar.setEnabled(isEnabled);
	}

	/** switch state and start new download or cancel download  **/
	private void setNeedDownload() {
		// Toggles on isStartDownload: running means remove by download item id; stopped means add
		// the whole item to the service.
		if (isStartDownload) {
			// stop current download
			isStartDownload = false;
			episodeDownloadButton.setBackgroundResource(R.drawable.episode_download_button_loading);
			episodeDownloadProgress.setVisibility(View.GONE);
			
			downloadsAccessor.removeItem(downloadItem.getId());
			
			Toast.makeText(this, "Stopping...", Toast.LENGTH_LONG).show();
		} else {
			episodeDownloadButton.setBackgroundResource(R.drawable.episode_download_buton_default);
			episodeDownloadProgress.setVisibility(View.VISIBLE);
			isStartDownload = true;
			
			// The service later reports onItemAdded, which sets isStartDownload again and shows
			// the ring.
			downloadsAccessor.addItem(downloadItem);
			Toast.makeText(this, "Added to download", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onDestroy() {
		// Drops the cover drawable so the view no longer holds the loaded image.
		if (episodeImageView != null) {
			episodeImageView.setImageDrawable(null);
		}
		
		// Detaches this screen's player view from the shared audio controller before the activity
		// is gone.
		audioUiController.removeEpisodePlayerView(episodePlayerLayout);
		audioServiceReceiver.unregisterReceiver(getApplicationContext());
		super.onDestroy();
	}

	@Override
	protected int getContentViewId() {
		return R.id.episode_screen_empty_layout;
	}

	@Override
	protected int getExtendedActivityLayoutId() {
		return R.layout.episode_activity;
	}
	
	/**
	 * Make clickable area bigger
	 */
	private void expandTouchAreas() {
		expandTouchArea(buttonArea, headerBackButton);
		expandTouchArea(episodePlayAreaLayout, episodeButtonLayout);
		expandTouchArea(episodeForwardAreaLayout, episodeForwardButton);
		expandTouchArea(episodeRewindAreaLayout, episodeRewindButton);
		expandTouchArea(episodeShareAreaLayout, episodeShareButton);
		expandTouchArea(episodeDownloadAreaLayout, episodeDownloadButton);
		
	}
}
