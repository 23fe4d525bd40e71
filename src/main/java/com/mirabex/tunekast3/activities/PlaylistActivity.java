/*
 * Shows a paged grid of playlist entries, three per row, fetched over HTTP from the URL in the
 * launching intent, together with a resizable banner ad and an interstitial. onCreate takes url,
 * title and station name from the intent, or from the restored playlist after a restart, and
 * initializePlaylist fetches the first page. Its onReady callback stores the playlist, then sets
 * up ad sizing, the ad listener, the ad polling timer, the interstitial and finally the list
 * adapter. The playlist field is shared by the adapter, the ad timer task and save/restore. While
 * the playlist is not at its end, the adapter shows one extra hidden row; rendering that row
 * fetches the next page and appends its cells.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.PlaylistCell;
import com.mirabex.tunekast3.models.PlaylistItem;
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

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

public class PlaylistActivity extends BaseAdActivity {

	/**
	 * Intent extra key for the page URL; this activity reads it on start and openSongInfo sends
	 * the next screen's URL under the same key.
	 */
	public static final String NXT_SCRN_URL = "nxt_scrn_url";

	/**
	 * Retry budget per cover image: a failing image is loaded at most 6 times (the first try plus
	 * 5 retries) before it is skipped.
	 */
	protected static final int MAX_TRIES_COUNT = 5;

	@Inject
	private MirabexHttpUtils mirabexHttpUtils;

	@InjectView(R.id.playlist_layout)
	private ViewGroup playlistLayout;

	@InjectView(R.id.header_back_button)
	private Button headerBackButton;

	@InjectView(R.id.playlist_header_title_textview)
	private TextView titleTextView;

	@InjectView(R.id.playlist_header_title_textview2)
	private TextView titleTextView2;

	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;

	@InjectView(R.id.playlist_listview)
	private ListView playListView;

	@InjectView(R.id.admarvel_container)
	private RelativeLayout adMarvelContainer;

	@InjectView(R.id.admarvel_view)
	private AdMarvelView adMarvelView;

	@InjectView(R.id.header_back_button_area)
	private View buttonArea;

	/**
	 * Cover-art cache for this screen; onPause cancels its pending loads and onResume activates it
	 * again.
	 */
	@Inject
	@Named("podcasts_playlist")
	private AtlasCache atlasCache;

	private Playlist playlist;
	private String url;
	private String stationName;
	private String title;

	private Timer adTimer = null;
	private ArrayAdapter<PlaylistCell> listAdapter;

	/**
	 * Cover size is computed once, from the first visible row, and reused for every later row; -1
	 * means not computed yet.
	 */
	private boolean playListItemSizeCalculated = false;
	/**
	 * Set while a next-page request is in flight, so that repeated getView calls for the hidden
	 * last row start only one request.
	 */
	private boolean isLoadingNextPlaylist = false;
	private int playListItemWidth = -1;
	private int playListItemHeight = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A restore that has no saved Playlist leaves nothing to show, so the screen closes
		// instead of building an empty layout.
		if ((savedInstanceState != null) && storageDAO.hasEmptyRestore(Playlist.class)) {
			finish();
		} else {
			setContentView(R.layout.playlist_layout);

			if (savedInstanceState == null) {
				url = getIntent().getStringExtra(NXT_SCRN_URL);
				title = getIntent().getStringExtra("nxt_scrn_title");
				stationName = getIntent().getStringExtra("station_name");
			} else {
				// On re-creation, the URL, station and title come from the playlist restored in
				// onRestore; initializePlaylist's onReady stamped them onto it.
				this.url = this.playlist.getUrl();
				this.stationName = this.playlist.getStationName();
				this.title = this.playlist.getTitle();
			}

			titleTextView.setText(title);
			titleTextView2.setText("on " + stationName);

			showIndicator(indicatorImageView);

			// this code needed to fix transparency of the lists list
			makeTransparentListOnMotorola(playListView);

			headerBackButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});

			expandTouchArea(buttonArea, headerBackButton);

			// Fetches the page again even after a restore, so the restored playlist is replaced by
			// fresh data.
			initializePlaylist();
		}
	}

	@Override
	protected void onDestroy() {
		if (playListView != null) {
			// Detaches the adapter before teardown so the list stops calling back into this
			// activity's getView.
			playListView.setAdapter(null);
		}

		super.onDestroy();

		stopAdTimer();
	}

	@Override
	protected void onPause() {
		atlasCache.cancelAll();

		// The ad timer thread must not keep requesting ads while the screen is hidden; onResume
		// starts it again.
		stopAdTimer();

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		atlasCache.activate();

		// Before the first page arrives, playlist is null, so this only posts a request that does
		// nothing and starts no timer.
		startAdTimer();
	}

	@Override
	protected void onSave() {
		super.onSave();

		// Saves the playlist, including the url, station and title set in onReady, so that
		// onCreate can rebuild the header after a restart.
		storageDAO.backupData(Playlist.class, this.playlist);
	}

	@Override
	protected void onRestore() {
		super.onRestore();

		this.playlist = storageDAO.restoreData(Playlist.class);

		// After a restart the audio controller may be empty, so it is reinitialised from the last
		// saved station profile's stream, preroll and breaking-news URLs.
		if (!audioUiController.isInited()) {
			StationProfile stationProfile = storageDAO.restoreDataFromTempWithParam(StationProfile.class, StationLoaderHelper.getLastStationProfileKey(this), false);
			audioUiController.initialize(getApplicationContext(), stationProfile.getStreamUrls(), stationProfile.getPrerollAudioUrl(), stationProfile.getBreakingNewsUrl());
		}
	}

	private void initializePlaylist() {
		// Loads the first page; callbacks are delivered through handlerWrapper.
		mirabexHttpUtils.getPlaylist(url, handlerWrapper, new DataCallback<Playlist>() {

			@Override
			public void onTimeout(SocketTimeoutException timeoutException) {
				Log.e(PlaylistActivity.class.getSimpleName(), "getPlaylist - timeput exception", timeoutException);
				Toast.makeText(PlaylistActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onReady(Playlist data) {
				// Copies the intent values onto the fetched playlist so that they survive
				// onSave/onRestore together with it.
				data.setUrl(url);
				data.setStationName(stationName);
				data.setTitle(title);

				playlist = data;
				hideIndicator(indicatorImageView);

				// Order matters: the sizing and the ad calls read the playlist's ad fields, and
				// the listener is set before startAdTimer requests the first ad.
				initializeAdContainserSizes();
				initializeAd();
				startAdTimer();
				initializeAdInterstial();
				initializeLisView();
			}

			@Override
			public void onError(Exception e) {
				Log.e(PlaylistActivity.class.getSimpleName(), "getPlaylist - error", e);
				Toast.makeText(PlaylistActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void loadNextPlaylist() {
		isLoadingNextPlaylist = true;
		showIndicator(indicatorImageView);

		// Loads the page at the current playlist's next-list URL and merges it into the playlist
		// already on screen.
		mirabexHttpUtils.getPlaylist(playlist.getNextListUrl(), handlerWrapper, new DataCallback<Playlist>() {

			@Override
			public void onTimeout(SocketTimeoutException timeoutException) {
				isLoadingNextPlaylist = false;
				Log.e(PlaylistActivity.class.getSimpleName(), "getPlaylist - timeput exception", timeoutException);
				Toast.makeText(PlaylistActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onReady(Playlist data) {
				isLoadingNextPlaylist = false;
				// The new page's next URL and end flag replace the old ones, so the next fetch
				// goes one page further; once eol is "1", the hidden loader row disappears.
				playlist.setNextListUrl(data.getNextListUrl());
				playlist.setEol(data.getEol());

				// Appends to the same list the ArrayAdapter was built on, so notifyDataSetChanged
				// is enough to show the new rows.
				playlist.getPlaylistCells().addAll(data.getPlaylistCells());

				hideIndicator(indicatorImageView);
				listAdapter.notifyDataSetChanged();
			}

			@Override
			public void onError(Exception e) {
				isLoadingNextPlaylist = false;
				Log.e(PlaylistActivity.class.getSimpleName(), "getPlaylist - error", e);
			}
		});
	}

	/**
	 * Sizes the ad container to the smaller of the measured layout width and the stored screen
	 * width, keeping the ad's height-to-width ratio. Example: width 720, ad size "320" by "50"
	 * gives ratio 0.15625 and a container of 720 by 112.
	 */
	private void initializeAdContainserSizes() {
		int minScreenHeight = preferences.getInt("SHARED_SCREEN_HEIGHT", playlistLayout.getMeasuredHeight());
		int minScreenWidth = preferences.getInt("SHARED_SCREEN_WIDTH", playlistLayout.getMeasuredWidth());

		int playlistMinScreenHeight = playlistLayout.getMeasuredHeight() < minScreenHeight ? playlistLayout.getMeasuredHeight() : minScreenHeight;
		int playlistMinScreenWidth = playlistLayout.getMeasuredWidth() < minScreenWidth ? playlistLayout.getMeasuredWidth() : minScreenWidth;

		float aspectWidth = playlistMinScreenWidth;
		float aspectHeight = 0;

		// If either ad size fails to parse, aspectHeight stays 0, so the container gets height 0.
		try {
			aspectWidth = Float.valueOf(playlist.getAdListWidth());
			aspectHeight = Float.valueOf(playlist.getAdListHeight());
		} catch (Exception e) {
			LogFactory.get().e(PlaylistActivity.class, "Error while parse ad sizes.", e);
		}

		float aspectRatio = aspectHeight / aspectWidth;

		int newWidth = playlistMinScreenWidth;
		int newHeight = (int) (playlistMinScreenWidth * aspectRatio);

		ViewGroup.LayoutParams params = adMarvelContainer.getLayoutParams();
		params.width = newWidth;
		params.height = newHeight;
		adMarvelContainer.setLayoutParams(params);
	}

	private void initializeAd() {
		// The ad listener may call these from another thread, so the visibility changes are posted
		// to the UI thread.
		Runnable onReceiveAd = new Runnable() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						adMarvelContainer.setVisibility(View.VISIBLE);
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
						adMarvelContainer.setVisibility(View.GONE);
					}
				});
			}
		};
		adMarvelView.setListener(adMarvelFactory.createAdViewListener(onReceiveAd, onFaledReceiveAd, "Playlist"));
		adMarvelView.setEnableAutoScaling(true);
	}

	private void requestAd() {
		// Posted to the layout so the request runs on the UI thread even when it comes from the
		// timer thread; the playlist is checked when the runnable runs.
		playlistLayout.post(new Runnable() {

			@Override
			public void run() {

				if (playlist != null) {
					// The playlist's ad parameters are also handed to the ad factory before the
					// request.
					Map<String, Object> params = MirabexAppUtils.createMapFromAdParameters(playlist.getAdListParameters());
					adMarvelFactory.setAdditionalParams(params);
					adMarvelView.requestNewAd(params, playlist.getAdListPartnerId(), playlist.getAdListSiteId(), PlaylistActivity.this);
				}
			}
		});
	}

	private void startAdTimer() {
		// Requests one ad at once, then replaces any running timer so only one polling thread
		// exists.
		requestAd();

		stopAdTimer();

		if ((playlist != null) && (adTimer == null) && StringUtils.isNotEmpty(playlist.getAdListPollTime())) {
			// The poll time is given in seconds; "30" becomes a 30000 ms first delay and period.
			final Long startPollingTime = Long.valueOf(playlist.getAdListPollTime()) * 1000;

			adTimer = new Timer("AdTimer");
			adTimer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					// Runs on the timer's own thread and reads the poll time on each tick, so a
					// changed value is picked up on the next tick.
					if ((playlist != null) && StringUtils.isNotEmpty(playlist.getAdListPollTime())) {
						Long nowPollingTime = Long.valueOf(playlist.getAdListPollTime()) * 1000;

						// poll time changed: reschedule the timer
						if (!startPollingTime.equals(nowPollingTime)) {
							// Restarting cancels this timer from inside its own task and schedules
							// a new one at the new rate, after one immediate request.
							startAdTimer();
							return;
						}
					}

					requestAd();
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
		// Builds the interstitial from the playlist's image-ad fields, so it can only run once the
		// playlist has loaded.
		interstitialController.createInterstitialWithDefaultCallbacks("PlayListInterstitial", this, MirabexAppUtils.createMapFromAdParameters(playlist.getAdImageParameters()),
				playlist.getAdImagePartnerId(), playlist.getAdImageSiteId());
	}

	private void initializeLisView() {

		final Resources resources = getResources();

		// Each PlaylistCell is one row holding three items; the list passed in stays the backing
		// store that loadNextPlaylist appends to.
		listAdapter = new ArrayAdapter<PlaylistCell>(this, R.layout.playlist_item, 0, playlist.getPlaylistCells()) {

			private Bitmap loadingBitmap;
			private Random random = new Random(System.currentTimeMillis());

			private void loadImage(final PlaylistItem playlistItem, final ImageView imageView, final int playListItemWidth, final int playListItemHeight) {
				// A fresh random number tags the ImageView for this load; when a recycled row
				// starts a new load the tag changes, and callbacks from the older load are
				// ignored.
				final long randomNumber = random.nextLong();

				imageView.setTag(R.id.random_number, randomNumber);
				imageView.setTag(R.id.left_tries, MAX_TRIES_COUNT);

				internalLoadImage(playlistItem, imageView, playListItemWidth, playListItemHeight, randomNumber);
			}

			private void internalLoadImage(final PlaylistItem playlistItem, final ImageView imageView, final int playListItemWidth, final int playListItemHeight, final long randomNumber) {
				atlasCache.loadOrGetDrawable(playlistItem.getCoverArt(), null, null, playListItemWidth, playListItemHeight, true, null, new AtlasCache.LoadDrawableCallback() {

					@Override
					public void loaded(Drawable drawable, Object loadParam) {
						boolean isCurrentTask = false;

						// With no Long tag there is no current load to match, so the result is
						// dropped.
						if (imageView.getTag(R.id.random_number) instanceof Long) {
							long taggedNumber = (Long) imageView.getTag(R.id.random_number);
							isCurrentTask = taggedNumber == randomNumber;
						} else {
							return;
						}

						if (isCurrentTask) {
							if (drawable != null) {
								imageView.setImageDrawable(drawable);
							} else {
								// something happened
								LogFactory.get().i(PlaylistActivity.class, "Bitmap is not loaded");

								boolean needRetry = false;

								// Example: the tag starts at 5 and each null result lowers it by
								// one, down to 0; a null result at 0 stops retrying.
								if (imageView.getTag(R.id.left_tries) instanceof Integer) {

									int leftTries = (Integer) imageView.getTag(R.id.left_tries);
									if (leftTries <= 0) {
										LogFactory.get().i(PlaylistActivity.class, "Can't load image. Skipping.");
									} else {
										imageView.setTag(R.id.left_tries, leftTries - 1);
										LogFactory.get().i(PlaylistActivity.class, "Left " + (leftTries - 1) + " tries. Retrying");
										needRetry = true;
									}
								} else {
									// With no retry count on the view, one retry is allowed by
									// setting the count straight to 0.
									LogFactory.get().w(PlaylistActivity.class, "Left tries not found. Trying only once");
									imageView.setTag(R.id.left_tries, 0);
									needRetry = true;
								}

								if (needRetry) {
									// The retry reuses the same random number, so it is still
									// dropped if the row has since been recycled.
									handlerWrapper.postDelayed(new Runnable() {

										@Override
										public void run() {
											internalLoadImage(playlistItem, imageView, playListItemWidth, playListItemHeight, randomNumber);
										}
									}, 500);
								}
							}
						}
					}
				}, handlerWrapper.getHandler());
			}

			private void refreshImageBackground(PlaylistItem item, ImageView imageView) {

				// The placeholder is decoded once per adapter and shared by all image views.
				if (loadingBitmap == null) {
					InputStream loadingStream = resources.openRawResource(R.drawable.loading);

					try {
						loadingBitmap = BitmapFactory.decodeStream(loadingStream);
					} finally {
						try {
							loadingStream.close();
						} catch (IOException e) {
							LogFactory.get().w(PlaylistActivity.class, "can't close stream", e);
						}
					}
				}

				// The placeholder is shown at once so a recycled row does not keep the previous
				// row's cover while the new one loads.
				imageView.setImageBitmap(loadingBitmap);
			}

			private boolean isListEnd() {
				// Only the exact string "1" ends the list; any other value keeps the loader row.
				return playlist.getEol().equals("1");
			}

			@Override
			public int getCount() {
				int realCount = super.getCount();

				if (!isListEnd()) {
					// The extra count is the hidden loader row; it has no matching PlaylistCell.
					realCount++;
				}

				return realCount;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {

				View rowView = convertView;

				if (rowView == null) {
					LayoutInflater inflator = getLayoutInflater();
					rowView = inflator.inflate(R.layout.playlist_item, null);
				}

				// The extra last row, present only while more pages follow, loads the next page once.
				if (!isListEnd() && position == (getCount() - 1)) {
					rowView.setVisibility(View.GONE);
					if (!isLoadingNextPlaylist) {
						loadNextPlaylist();
					}
				} else {
					rowView.setVisibility(View.VISIBLE);

					RelativeLayout cellLayout1 = (RelativeLayout) rowView.findViewById(R.id.cell_layout1);
					RelativeLayout cellLayout2 = (RelativeLayout) rowView.findViewById(R.id.cell_layout2);
					RelativeLayout cellLayout3 = (RelativeLayout) rowView.findViewById(R.id.cell_layout3);

					cellLayout1.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View clickedView) {
							// The row position is read again when the click happens and maps
							// directly to the cell index, as the loader row never gets listeners.
							PlaylistCell playlistCell = playlist.getPlaylistCell(position);

							PlaylistItem item = playlistCell.getFirstPlaylistItem();

							openSongInfo(item.getNextScreenUrl());
						}
					});

					cellLayout2.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View clickedView) {
							PlaylistCell playlistCell = playlist.getPlaylistCell(position);

							PlaylistItem item = playlistCell.getSecondPlaylistItem();

							openSongInfo(item.getNextScreenUrl());
						}
					});

					cellLayout3.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View clickedView) {
							PlaylistCell playlistCell = playlist.getPlaylistCell(position);

							PlaylistItem item = playlistCell.getThirdPlaylistItem();

							openSongInfo(item.getNextScreenUrl());
						}
					});

					ImageView cell1Image = (ImageView) rowView.findViewById(R.id.cell1_imageview);
					ImageView cell2Image = (ImageView) rowView.findViewById(R.id.cell2_imageview);
					ImageView cell3Image = (ImageView) rowView.findViewById(R.id.cell3_imageview);

					if (!playListItemSizeCalculated) {
						// Each of the three columns gets a third of the stored screen width minus
						// the padding. Example: 720 wide with a padding of 24 gives a 216 by 216
						// cover.
						int padding = (int) getResources().getDimension(R.dimen.playlist_cell_image_full_padding);
						int minScreenWidth = preferences.getInt("SHARED_SCREEN_WIDTH", -1);

						playListItemWidth = minScreenWidth / 3 - padding;
						playListItemHeight = playListItemWidth;
						playListItemSizeCalculated = true;
					}

					PlaylistCell playlistCell = playlist.getPlaylistCell(position);

					// use this fix to replace not loaded images
					refreshImageBackground(playlistCell.getFirstPlaylistItem(), cell1Image);
					refreshImageBackground(playlistCell.getSecondPlaylistItem(), cell2Image);
					refreshImageBackground(playlistCell.getThirdPlaylistItem(), cell3Image);

					// Only the heights are set, so covers stay square at the computed width.
					ViewGroup.LayoutParams params = cell1Image.getLayoutParams();
					params.height = playListItemHeight;
					cell1Image.setLayoutParams(params);

					params = cell2Image.getLayoutParams();
					params.height = playListItemHeight;
					cell2Image.setLayoutParams(params);

					params = cell3Image.getLayoutParams();
					params.height = playListItemHeight;
					cell3Image.setLayoutParams(params);

					TextView cell1FirstLineTextView = (TextView) rowView.findViewById(R.id.cell1_first_line_textview);
					TextView cell1SecondLineTextView = (TextView) rowView.findViewById(R.id.cell1_second_line_textview);
					TextView cell1ThirdLineTextView = (TextView) rowView.findViewById(R.id.cell1_third_line_textview);

					TextView cell2FirstLineTextView = (TextView) rowView.findViewById(R.id.cell2_first_line_textview);
					TextView cell2SecondLineTextView = (TextView) rowView.findViewById(R.id.cell2_second_line_textview);
					TextView cell2ThirdLineTextView = (TextView) rowView.findViewById(R.id.cell2_third_line_textview);

					TextView cell3FirstLineTextView = (TextView) rowView.findViewById(R.id.cell3_first_line_textview);
					TextView cell3SecondLineTextView = (TextView) rowView.findViewById(R.id.cell3_second_line_textview);
					TextView cell3ThirdLineTextView = (TextView) rowView.findViewById(R.id.cell3_third_line_textview);

					// Loads start after the placeholder is set, so a result that is already cached
					// replaces it rather than being covered by it.
					loadImage(playlistCell.getFirstPlaylistItem(), cell1Image, playListItemWidth, playListItemHeight);
					loadImage(playlistCell.getSecondPlaylistItem(), cell2Image, playListItemWidth, playListItemHeight);
					loadImage(playlistCell.getThirdPlaylistItem(), cell3Image, playListItemWidth, playListItemHeight);

					cell1FirstLineTextView.setText(playlistCell.getFirstPlaylistItem().getLine1());
					cell1SecondLineTextView.setText(playlistCell.getFirstPlaylistItem().getLine2());
					cell1ThirdLineTextView.setText(playlistCell.getFirstPlaylistItem().getLine3());

					cell2FirstLineTextView.setText(playlistCell.getSecondPlaylistItem().getLine1());
					cell2SecondLineTextView.setText(playlistCell.getSecondPlaylistItem().getLine2());
					cell2ThirdLineTextView.setText(playlistCell.getSecondPlaylistItem().getLine3());

					cell3FirstLineTextView.setText(playlistCell.getThirdPlaylistItem().getLine1());
					cell3SecondLineTextView.setText(playlistCell.getThirdPlaylistItem().getLine2());
					cell3ThirdLineTextView.setText(playlistCell.getThirdPlaylistItem().getLine3());
				}

				return rowView;
			}
		};

		playListView.setAdapter(listAdapter);
	}

	private void openSongInfo(String url) {
		Intent intent = new Intent();
		// The target screen reads the same key this activity used for its own URL.
		intent.putExtra(NXT_SCRN_URL, url);
		intent.setClass(PlaylistActivity.this, SongInfoActivity.class);

		MirabexAppUtils.openActivity(PlaylistActivity.this, SongInfoActivity.class, intent);
	}
}
