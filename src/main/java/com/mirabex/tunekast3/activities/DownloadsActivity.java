/*
 * Lists the download service's items in a filterable list once the download manager has finished
 * loading. onResume starts a timer that polls the manager; once it reports loaded,
 * processSubscription runs through handlerWrapper, registers the change listener, hides the
 * indicator and reads all items. onPause stops the timer and unregisters. allItems holds every
 * item and shownItems the filtered subset that backs the adapter, rebuilt by applySearch after
 * each reload or search edit. Progress reports go into a map keyed by item id, from which rows
 * read their percent.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.DownloadServiceAccessor;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

/**
 * Lists the episodes kept by the download service, with the progress of those still loading. The
 * search box narrows the list by episode or podcast name; in edit mode every row has a delete
 * button, asked to confirm. A tap plays the episode in EpisodeActivity, from its file once the
 * download is complete.
 */
public class DownloadsActivity extends BaseAdActivity {

	@InjectView(R.id.header_back_button)
	private Button headerBackButton;

	@InjectView(R.id.header_back_button_area)
	private View buttonArea;

	@InjectView(R.id.header_title_textview)
	private TextView titleTextView;

	@InjectView(R.id.downloads_header_button_edit)
	private Button editButton;

	@InjectView(R.id.downloads_search_edit)
	private EditText searchEditText;

	@InjectView(R.id.downloads_search_cancel)
	private Button searchCancelButton;

	@InjectView(R.id.downloads_listview)
	private ListView downloadsListView;

	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;

	@Inject
	private DownloadServiceAccessor downloadsAccessor;

	@Inject
	@Named("podcasts_playlist")
	private AtlasCache atlasCache;

	/** Every kept item, and the ones the search leaves in the list. */
	private List<DownloadItem> allItems = new ArrayList<DownloadItem>();
	/**
	 * This same list instance is handed to the adapter, so it is cleared and refilled in place,
	 * never replaced.
	 */
	private List<DownloadItem> shownItems = new ArrayList<DownloadItem>();

	/** The last progress (0..1) told for each item still loading. */
	private Map<String, Float> progresses = new HashMap<String, Float>();

	/**
	 * Created in initializeListView at the end of onCreate; applySearch and the change listener
	 * notify it.
	 */
	private ArrayAdapter<DownloadItem> listAdapter;

	/**
	 * Toggled by the edit button; every row reads it to show or hide its delete area.
	 */
	private boolean isEditMode = false;
	/**
	 * True between onResume and onPause; processSubscription checks it, so a poll finishing after
	 * the pause does not subscribe.
	 */
	private boolean isActivityResumed;
	/**
	 * Guards against registering or unregistering the listener twice.
	 */
	private boolean isSubscribed;
	/**
	 * Non-null while a poll is scheduled.
	 */
	private Timer waitDownloadsTimer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloads_activity);

		// A title passed by the opener wins; an empty or missing one falls back to the default
		// string.
		String title = getIntent().getStringExtra("nxt_scrn_title");
		titleTextView.setText(TextUtils.isEmpty(title) ? getString(R.string.downloads_title) : title);

		// The indicator stays until processSubscription has the items.
		showIndicator(indicatorImageView);
		makeTransparentListOnMotorola(downloadsListView);

		headerBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		expandTouchArea(buttonArea, headerBackButton);

		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the rows change, so the adapter just redraws them with or without their
				// delete area.
				isEditMode = !isEditMode;
				editButton.setText(isEditMode ? R.string.string_done : R.string.string_edit);
				listAdapter.notifyDataSetChanged();
			}
		});

		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Filters on every edit, including the clearing done by the cancel button.
				applySearch();
			}
		});

		searchCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEditText.setText("");
			}
		});

		initializeListView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The image cache is activated here, and its loads are cancelled in onPause.
		atlasCache.activate();
		isActivityResumed = true;
		// Each resume starts a new poll, because the subscription waits for the download manager.
		createWaitDownloadsTimer();
	}

	@Override
	protected void onPause() {
		isActivityResumed = false;
		// The timer is stopped first, so no later poll posts a subscription; processSubscription
		// would refuse anyway now that isActivityResumed is false.
		cancelWaitTimer();
		processUnsubscribe();
		atlasCache.cancelAll();
		super.onPause();
	}

	@Override
	protected void onRestore() {
		super.onRestore();
		// When the audio controller has not been initialized, it is set up again from the last
		// station profile kept in storage.
		if (!audioUiController.isInited()) {
			StationProfile stationProfile = storageDAO.restoreDataFromTempWithParam(StationProfile.class,
					StationLoaderHelper.getLastStationProfileKey(this), false);
			audioUiController.initialize(getApplicationContext(), stationProfile.getStreamUrls(),
					stationProfile.getPrerollAudioUrl(), stationProfile.getBreakingNewsUrl());
		}
	}

	/** Polls until the download manager has read the saved downloads, then lists them. */
	private void createWaitDownloadsTimer() {
		// Any earlier timer is dropped, so only one poll runs at a time.
		cancelWaitTimer();
		waitDownloadsTimer = new Timer();
		// The first check comes after 200 ms, then one every second until the manager is loaded.
		waitDownloadsTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				// This runs on the timer's thread, so the subscription is posted through
				// handlerWrapper instead of being run here.
				if (downloadManager.isLoaded()) {
					cancelWaitTimer();
					handlerWrapper.post(new Runnable() {

						@Override
						public void run() {
							processSubscription();
						}
					});
				}
			}
		}, 200, 1000);
	}

	private void cancelWaitTimer() {
		if (waitDownloadsTimer != null) {
			waitDownloadsTimer.cancel();
			waitDownloadsTimer = null;
		}
	}

	private void processSubscription() {
		// Both flags matter: a post that lands after onPause, or a second post, does nothing.
		if (isActivityResumed && !isSubscribed) {
			isSubscribed = true;
			downloadsAccessor.registerListener(dataChangedListener);
			hideIndicator(indicatorImageView);
			reloadItems();
		}
	}

	private void processUnsubscribe() {
		if (isSubscribed) {
			isSubscribed = false;
			downloadsAccessor.unregisterListener(dataChangedListener);
		}
	}

	private void reloadItems() {
		// allItems is replaced by a fresh list from the accessor, and shownItems is rebuilt from
		// it.
		allItems = downloadsAccessor.getAll();
		applySearch();
	}

	/** Keeps the items whose episode name, podcast name or search index hold the search text. */
	private void applySearch() {
		// The query and the texts in contains are lower-cased with the same locale, so matching
		// ignores case; an empty query keeps every item. E.g. " Jazz " becomes "jazz" and matches
		// a podcast named "Late Jazz Hour".
		String query = searchEditText.getText().toString().trim().toLowerCase(Locale.getDefault());
		shownItems.clear();
		for (DownloadItem item : allItems) {
			if (query.length() == 0 || contains(item.getEpisode().getLine1(), query) || contains(item.getPodcastLine1(), query)
					|| contains(item.getEpisode().getSearchIndex(), query)) {
				shownItems.add(item);
			}
		}
		listAdapter.notifyDataSetChanged();
	}

	private static boolean contains(String text, String query) {
		// A null text never matches.
		return text != null && text.toLowerCase(Locale.getDefault()).contains(query);
	}

	private DownloadServiceAccessor.DataChangedListener dataChangedListener = new DownloadServiceAccessor.DataChangedListener() {

		@Override
		public void onItemAdded(String itemId) {
			reloadItems();
		}

		@Override
		public void onItemRemoved(String itemId) {
			// Dropped so the map keeps no entry for an item that is gone.
			progresses.remove(itemId);
			reloadItems();
		}

		@Override
		public void onItemProgress(String itemId, float progress) {
			// Only the rows are redrawn; the item list is not reloaded on each progress step.
			progresses.put(itemId, progress);
			listAdapter.notifyDataSetChanged();
		}

		@Override
		public void onItemComplete(String itemId) {
			// A complete item shows "Downloaded", so its stored progress is no longer needed.
			progresses.remove(itemId);
			reloadItems();
		}

		@Override
		public void onItemUpdated(String itemId, int bytesReady) {
			// The list shows the progress, which onItemProgress brings.
		}

		@Override
		public void onError(int errorCode, String message, String additional) {
			LogFactory.get().e(DownloadsActivity.class, "Download error " + errorCode + ": " + message + ", item " + additional);
			// The log always gets the error, but the user sees a toast only for a non-empty
			// message.
			if (!TextUtils.isEmpty(message)) {
				Toast.makeText(DownloadsActivity.this, message, Toast.LENGTH_LONG).show();
			}
			reloadItems();
		}

		@Override
		public HandlerWrapper getHandler() {
			return handlerWrapper;
		}
	};

	private void initializeListView() {
		// Images are requested as squares of this width.
		final int imageWidth = (int) getResources().getDimension(R.dimen.podcast_image_width);

		listAdapter = new ArrayAdapter<DownloadItem>(this, R.layout.podcast_downloads_item, 0, shownItems) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;
				// Rows are reused when the list passes one in; only new rows are inflated.
				if (view == null) {
					view = getLayoutInflater().inflate(R.layout.podcast_downloads_item, null);
				}
				final DownloadItem item = shownItems.get(position);

				((TextView) view.findViewById(R.id.podcast_title_textview)).setText(item.getPodcastLine1());
				((TextView) view.findViewById(R.id.episode_title_textview)).setText(item.getEpisode().getLine1());
				((TextView) view.findViewById(R.id.podcast_desc_textview)).setText(getStateText(item));

				final ImageView imageView = (ImageView) view.findViewById(R.id.podcast_imageview);
				// Cleared first, so a reused row does not show the previous item's image while the
				// new one loads.
				imageView.setImageDrawable(null);
				final String imageUrl = item.getPodcastImgUrl();
				// The url is kept on the view, so a recycled row drops an image loaded for the
				// item it showed before.
				imageView.setTag(imageUrl);
				if (!TextUtils.isEmpty(imageUrl)) {
					atlasCache.loadOrGetDrawable(imageUrl, null, null, imageWidth, imageWidth, true, null, new AtlasCache.LoadDrawableCallback() {

						@Override
						public void loaded(Drawable drawable, Object context) {
							// A late load for a url the row no longer shows is ignored.
							if (drawable != null && imageUrl.equals(imageView.getTag())) {
								imageView.setImageDrawable(drawable);
							}
						}
					}, handlerWrapper.getHandler());
				}

				view.findViewById(R.id.download_accept_delete_area).setVisibility(isEditMode ? View.VISIBLE : View.GONE);
				View deleteButton = view.findViewById(R.id.downloads_accept_delete_button);
				// The click handler reads the row's item from this tag, not from a captured
				// variable.
				deleteButton.setTag(R.id.tag_downloads_item, item);
				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmRemove((DownloadItem) v.getTag(R.id.tag_downloads_item));
					}
				});
				return view;
			}
		};

		downloadsListView.setAdapter(listAdapter);
		downloadsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DownloadItem item = shownItems.get(position);
				Intent intent = new Intent();
				intent.setClass(DownloadsActivity.this, EpisodeActivity.class);
				// Tells EpisodeActivity to play from the download; the item travels as its JSON
				// text.
				intent.putExtra(EpisodeActivity.EXTRA_USE_DOWNLOADS, true);
				intent.putExtra(DownloadItem.class.getSimpleName(), item.getJson().toString());
				MirabexAppUtils.openActivity(DownloadsActivity.this, EpisodeActivity.class, intent);
			}
		});
	}

	/** "Downloaded", or the percent loaded so far, e.g. "Downloading 42%". */
	private String getStateText(DownloadItem item) {
		if (item.isDownloadComplete()) {
			return "Downloaded";
		}
		// The latest reported progress wins. Without one, progress comes from the byte counts: 3
		// of 4 MB gives 0.75 and "Downloading 75%", and zero total bytes gives 0%.
		Float progress = progresses.get(item.getId());
		if (progress == null) {
			progress = item.getTotalBytes() > 0 ? (float) item.getDownloadedBytes() / item.getTotalBytes() : 0f;
		}
		// The cast truncates, so 0.999 shows as 99%.
		return "Downloading " + (int) (progress * 100) + "%";
	}

	private void confirmRemove(final DownloadItem item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.downloads_activity_remove_title);
		builder.setMessage(getString(R.string.downloads_activity_remove_message, item.getEpisode().getLine1()));
		builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The list is reloaded at once; if the accessor also reports the removal,
				// onItemRemoved reloads it again.
				downloadsAccessor.removeItem(item.getId());
				reloadItems();
			}
		});
		// Cancel only closes the dialog.
		builder.setNegativeButton(R.string.cancel_button, null);
		builder.show();
	}
}
