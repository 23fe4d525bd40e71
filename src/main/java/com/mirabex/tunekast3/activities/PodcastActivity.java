/*
 * Shows the items of one podcast in a list and opens an episode screen when a row is tapped. The
 * podcast is fetched over HTTP from a screen URL; the URL, title and video flag come from the
 * launch intent, or from the stored podcast after a restore. Once the podcast arrives, its ad
 * fields size the banner, drive repeated banner requests on a Timer and set up an interstitial,
 * and each list row loads its image through a cache with delayed retries. onPause cancels image
 * loads and stops the timer, and onResume reactivates the cache and restarts it. onSave and
 * onRestore keep the podcast in storage across recreation.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastItem;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class PodcastActivity extends BaseAdActivity {

	/**
	 * Retries allowed per row image after the first failed load, so one image gets at most 1 + 5 =
	 * 6 attempts, spaced 500 ms apart.
	 */
	protected static final int MAX_TRIES_COUNT = 5;

	@Inject
	private MirabexHttpUtils mirabexHttpUtils;

	/**
	 * Image cache for row pictures; it is cancelled in onPause and reactivated in onResume, so
	 * loads never run while the screen is paused.
	 */
	@Inject
	@Named("podcasts_playlist")
	private AtlasCache atlasCache;

	@InjectView(R.id.podcast_listview)
	private ListView podcastListView;

	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;

	@InjectView(R.id.header_back_button)
	private Button headerBackButton;

	@InjectView(R.id.header_title_textview)
	private TextView titleTextView;

	@InjectView(R.id.podcast_layout)
	private RelativeLayout podcastLayout;

	@InjectView(R.id.header_back_button_area)
	private View buttonArea;

	@InjectView(R.id.admarvel_view)
	private AdMarvelView adMarvelView;

	@InjectView(R.id.admarvel_container)
	private RelativeLayout adMarvelContainer;

	/**
	 * Only set while periodic banner requests are scheduled; stopAdTimer cancels it and resets it
	 * to null, which lets startAdTimer create a new one.
	 */
	private Timer adTimer;

	/** url variable */
	private String url;

	/** title variable */
	private String title;

	public static final String EXTRA_SHARED_STATION_URL = "share_url";

	public static final String EXTRA_SHARED_STATION_NAME = "share_name";

	/**
	 * Station name and URL are not used on this screen; they are only forwarded to the episode
	 * screen in the row click handler.
	 */
	@InjectExtra(EXTRA_SHARED_STATION_NAME)
	private String stationName;

	@InjectExtra(EXTRA_SHARED_STATION_URL)
	private String stationUrl;

	/**
	 * Stays null until the HTTP callback delivers data or onRestore reads it from storage; the ad
	 * code and list code check it or rely on it being set.
	 */
	private Podcast podcast;

	private ArrayAdapter<PodcastItem> listAdapter;

	private boolean isVideo = false;

	public PodcastActivity() {
		adTimer = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A restore whose stored podcast is empty closes the screen instead of building a list
		// with no data.
		if (savedInstanceState != null && storageDAO.hasEmptyRestore(Podcast.class)) {
			finish();
		} else {
			setContentView(R.layout.podcast_activity);

			if (savedInstanceState == null) {
				url = getIntent().getStringExtra("nxt_scrn_url");
				title = getIntent().getStringExtra("nxt_scrn_title");
				isVideo = getIntent().getBooleanExtra("isVideo", false);
			} else {
				// On recreation the values come from the podcast field filled by onRestore, so it
				// must already be non-null here or these calls throw.
				url = podcast.getUrl();
				title = podcast.getTitle();
				isVideo = podcast.isVideo();
			}

			titleTextView.setText(title);

			// The loading indicator stays visible until onReady hides it; on timeout or error it
			// is never hidden and only a toast is shown.
			showIndicator(indicatorImageView);

			makeTransparentListOnMotorola(podcastListView);

			headerBackButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});

			expandTouchArea(buttonArea, headerBackButton);

			initializePodcasts();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Cancelling pending cache loads here stops row image callbacks from arriving while the
		// screen is not visible.
		atlasCache.cancelAll();
		stopAdTimer();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		atlasCache.activate();
		// Before the podcast has loaded this only posts an ad request that does nothing, since
		// requestAd and the timer both require a non-null podcast.
		startAdTimer();
	}

	@Override
	protected void onSave() {
		super.onSave();
		storageDAO.backupData(Podcast.class, podcast);
	}

	@Override
	protected void onRestore() {
		super.onRestore();

		podcast = storageDAO.restoreData(Podcast.class);

		if (!audioUiController.isInited()) {
			// The audio controller is only rebuilt after process recreation, using the last
			// station profile from temporary storage.
			StationProfile stationProfile = storageDAO.restoreDataFromTempWithParam(StationProfile.class, StationLoaderHelper.getLastStationProfileKey(this),
					false);

			audioUiController.initialize(getApplicationContext(), stationProfile.getStreamUrls(), stationProfile.getPrerollAudioUrl(),
					stationProfile.getBreakingNewsUrl());
		}
	}

	private void initializePodcasts() {

		// The callback overwrites the fetched podcast's URL, title and video flag with this
		// screen's values, so a later save and restore keeps what the intent supplied.
		mirabexHttpUtils.getPodcast(url, handlerWrapper, new DataCallback<Podcast>() {

			@Override
			public void onTimeout(SocketTimeoutException exception) {
				Log.e(PlaylistActivity.class.getSimpleName(), "getPodcast - timeout exception", exception);

				Toast.makeText(PodcastActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onReady(Podcast data) {
				data.setUrl(url);
				data.setTitle(title);
				data.setVideo(isVideo);

				podcast = data;

				// Hide indicator
				hideIndicator(indicatorImageView);

				// The ad size and list both read fields of the podcast, so they are set up only
				// after it has been assigned.
				initializeAd();
				startAdTimer();
				initializeListView();
				initializeAdInterstial();
			}

			@Override
			public void onError(Exception exception) {
				Log.e(PlaylistActivity.class.getSimpleName(), "getPodcast - error", exception);

				Toast.makeText(PodcastActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * The banner is hidden and shrunk to zero size when no ad arrives; when one arrives it is
	 * shown again. Both listeners switch to the UI thread before touching the view.
	 */
	private void initializeAd() {
		Runnable onReceiveAd = new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adMarvelView.setVisibility(View.VISIBLE);
						adMarvelView.setEnableAutoScaling(true);
					}
				});
			}
		};

		Runnable onFaledReceiveAd = new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adMarvelView.setVisibility(View.GONE);
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(0, 0);
						adMarvelView.setLayoutParams(layoutParams);
					}
				});
			}
		};

		adMarvelView.setListener(adMarvelFactory.<PodcastActivity> createAdViewListener(onReceiveAd, onFaledReceiveAd, "Podcast"));
		adMarvelView.setEnableAutoScaling(true);

		// The container keeps the ad's aspect ratio at full screen width. For example, an ad of
		// 320 by 50 gives a ratio of 6.4, so on a 1080-pixel-wide screen the height is 1080 / 6.4
		// = 168.75, truncated to 168. Values that are not integers make Integer.valueOf throw.
		float width = Integer.valueOf(podcast.getAdListWidth()).intValue();
		float height = Integer.valueOf(podcast.getAdListHeight()).intValue();
		float ratio = width / height;

		int adWidth = getResources().getDisplayMetrics().widthPixels;
		int adHeight = (int) (adWidth / ratio);

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adMarvelContainer.getLayoutParams();
		layoutParams.width = adWidth;
		layoutParams.height = adHeight;
		adMarvelContainer.setLayoutParams(layoutParams);
	}

	private void requestAd() {
		// Posting to the layout runs the request on the UI thread, even when the call comes from
		// the Timer thread.
		podcastLayout.post(new Runnable() {
			@Override
			public void run() {
				if (podcast != null) {
					Map<String, Object> adParameters = MirabexAppUtils.createMapFromAdParameters(podcast.getAdListParameters());

					adMarvelFactory.setAdditionalParams(adParameters);
					adMarvelView.requestNewAd(adParameters, podcast.getAdListPartnerId(), podcast.getAdListSiteId(), PodcastActivity.this);
				}
			}
		});
	}

	/**
	 * Every call makes one immediate request and then replaces any running timer. The poll time is
	 * in seconds, so "30" schedules a request every 30000 ms, with the first run after the same
	 * delay.
	 */
	private void startAdTimer() {
		requestAd();
		stopAdTimer();

		if (podcast != null && adTimer == null && StringUtils.isNotEmpty(podcast.getAdListPollTime())) {

			final Long startPollingTime = Long.valueOf(podcast.getAdListPollTime()) * 1000L;

			adTimer = new Timer("PodcastAdTimer");
			adTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// If the poll time disappears, the old timer keeps its interval and only
					// requests ads.
					if (podcast == null || StringUtils.isEmpty(podcast.getAdListPollTime())) {
						requestAd();
					} else {
						Long nowPollingTime = Long.valueOf(podcast.getAdListPollTime()) * 1000L;

						// Restart the timer when the polling interval has changed
						if (startPollingTime.longValue() != nowPollingTime.longValue()) {
							// Calling startAdTimer from the timer's own thread cancels this timer
							// and schedules a new one at the new interval.
							startAdTimer();
						} else {
							requestAd();
						}
					}
				}
			}, startPollingTime, startPollingTime);
		}
	}

	private void stopAdTimer() {
		if (adTimer != null) {
			adTimer.cancel();
			adTimer = null;
		}
	}

	private void initializeAdInterstial() {
		interstitialController.createInterstitialWithDefaultCallbacks("PodcastInterstitial", this,
				MirabexAppUtils.createMapFromAdParameters(podcast.getAdInterstitialImageParameters()), podcast.getAdInterstitialImagePartnerId(),
				podcast.getAdInterstitialImageSiteId());
	}

	private void initializeListView() {
		final int imageWidth = (int) getResources().getDimension(R.dimen.podcast_image_width);

		// Rows are bound from podcast.getPodcastItem(position) instead of the adapter's own items,
		// so both must follow the same order.
		listAdapter = new ArrayAdapter<PodcastItem>(this, R.layout.podcast_show, 0, podcast.getPodcastItems()) {

			private Random random = new Random(System.currentTimeMillis());

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view;

				if (convertView == null) {
					view = getLayoutInflater().inflate(R.layout.podcast_show, null);
				} else {
					view = convertView;
				}

				PodcastItem podcastItem = podcast.getPodcastItem(position);

				ImageView podcastImageView = (ImageView) view.findViewById(R.id.podcast_imageview);

				ImageView shadowImageView = (ImageView) view.findViewById(R.id.podcast_shadow_imageview);
				// Clearing the image first stops a reused row from showing the previous item's
				// picture while the new one loads.
				refreshImageBackground(podcastItem, podcastImageView);

				TextView line1 = (TextView) view.findViewById(R.id.podcast_title_textview);
				TextView line2 = (TextView) view.findViewById(R.id.podcast_desc_textview);

				loadImage(podcastItem, podcastImageView, shadowImageView, imageWidth, null);

				line1.setText(podcastItem.getLine1());
				line2.setText(podcastItem.getLine2());

				return view;
			}

			private void refreshImageBackground(PodcastItem podcastItem, ImageView podcastImageView) {
				podcastImageView.setImageDrawable(null);
			}

			private void loadImage(final PodcastItem podcastItem, final ImageView imageView, final ImageView shadowImageView, final Integer width, final Integer height) {
				// A fresh random tag marks the latest load for this view. When a row view is
				// reused for another position, the older callback's number no longer matches, and
				// its drawable is discarded.
				long randomNumber = random.nextLong();
				imageView.setTag(R.id.random_number, randomNumber);
				imageView.setTag(R.id.left_tries, MAX_TRIES_COUNT);

				internalLoadImage(podcastItem, imageView, shadowImageView, width, height, randomNumber);
			}

			private void internalLoadImage(final PodcastItem podcastItem, final ImageView imageView, final ImageView shadowImageView, final Integer width, final Integer height,
					final long randomNumber) {
				atlasCache.loadOrGetDrawable(podcastItem.getImgUrl(), null, null, width, height, true, null, new AtlasCache.LoadDrawableCallback() {

					@Override
					public void loaded(Drawable drawable, Object context) {
						if (imageView.getTag(R.id.random_number) instanceof Long) {
							long taggedNumber = ((Long) imageView.getTag(R.id.random_number)).longValue();

							if (taggedNumber == randomNumber) {
								if (drawable != null) {
									// Square images get the shadow overlay and other shapes hide
									// it; this is recomputed on every successful load because row
									// views are reused.
									if (drawable.getIntrinsicWidth() == drawable.getIntrinsicHeight()) {
										shadowImageView.setVisibility(View.VISIBLE);
									} else {
										shadowImageView.setVisibility(View.GONE);
									}

									imageView.setImageDrawable(drawable);
								} else {
									LogFactory.get().i(PlaylistActivity.class, "Bitmap is not loaded");

									boolean canRetry = false;

									// A view without a try count is set to 0 and retried once, so
									// the next failure stops.
									if (!(imageView.getTag(R.id.left_tries) instanceof Integer)) {
										LogFactory.get().w(PlaylistActivity.class, "Left tries not found. Trying only once");
										imageView.setTag(R.id.left_tries, 0);
										canRetry = true;
									} else {
										int leftTries = ((Integer) imageView.getTag(R.id.left_tries)).intValue();

										// Trace with 5 tries: each failure stores 4, 3, 2, 1, 0
										// and retries; the failure after 0 is logged and loading
										// stops.
										if (leftTries <= 0) {
											LogFactory.get().i(PlaylistActivity.class, "Can't load image. Skipping.");
										} else {
											imageView.setTag(R.id.left_tries, leftTries - 1);
											LogFactory.get().i(PlaylistActivity.class, "Left " + (leftTries - 1) + " tries. Retrying");
											canRetry = true;
										}
									}

									if (canRetry) {
										// Retries pass the same random number, so a retry still
										// lands only if the view has not been reused since.
										handlerWrapper.postDelayed(new Runnable() {

											@Override
											public void run() {
												internalLoadImage(podcastItem, imageView, shadowImageView, width, height, randomNumber);
											}
										}, 500L);
									}
								}
							}
						}

					}
				}, handlerWrapper.getHandler());
			}
		};

		podcastListView.setAdapter(listAdapter);
		podcastListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A null item opens nothing. Otherwise the item is passed as a serialized extra,
				// together with its third and second lines, the video flag and the forwarded
				// station extras.
				PodcastItem podcastItem = podcast.getPodcastItem(position);

				if (podcastItem != null) {
					Bundle extras = new Bundle();
					extras.putSerializable(PodcastItem.class.getSimpleName(), podcastItem);

					Intent activityIntent = new Intent();
					activityIntent.setClass(PodcastActivity.this, PodcastEpisodeActivity.class);
					activityIntent.putExtras(extras);
					activityIntent.putExtra("name", podcastItem.getLine3());
					activityIntent.putExtra("isVideo", isVideo);
					activityIntent.putExtra(PodcastActivity.EXTRA_SHARED_STATION_NAME, PodcastActivity.this.stationName);
					activityIntent.putExtra("podcast_line2", podcastItem.getLine2());
					activityIntent.putExtra(PodcastActivity.EXTRA_SHARED_STATION_URL, PodcastActivity.this.stationUrl);

					MirabexAppUtils.openActivity(PodcastActivity.this, PodcastEpisodeActivity.class, activityIntent);
				}
			}
		});
	}

}
