/*
 * Shows the episode list of one podcast or video series. onCreate builds the header and starts the
 * episode request; the request uses podcastItem, which onLoad or onRestore supplies. When the
 * PodcastEpisode arrives, onReady stores it in the podcastEpisode field. The banner, interstitial,
 * header and list then all read that shared field. Tapping a row opens either VideoActivity with
 * the episode URL, or EpisodeActivity with a DownloadItem serialised to JSON. onSave and onRestore
 * keep podcastItem and podcastEpisode across process restore, so name and isVideo can be rebuilt
 * from the stored episode.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.PodcastItem;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.Map;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class PodcastEpisodeActivity extends BaseAdActivity {
    // INJECT
    @Inject
    private AudioUiController audioUiController;
    /**
     * Image cache used for the podcast artwork; onResume activates it and onPause cancels its
     * pending loads.
     */
    @Inject
    @Named("podcasts_playlist")
    private AtlasCache podcastAtlasCache;
    @Inject
    private MirabexHttpUtils mirabexHttpUtils;
    @InjectView(R.id.indicator_image_view)
    private ImageView indicatorImageView;
    @InjectView(R.id.header_back_button)
    private Button headerBackButton;
    @InjectView(R.id.admarvel_view)
    private AdMarvelView adMarvelView;
    @InjectView(R.id.podcast_episode_listview)
    private ListView podcastEpisodeListView;
    @InjectView(R.id.podcast_episode_layout)
    private ViewGroup podcastEpisodeLayout;
    @InjectView(R.id.header_title_textview)
    private TextView titleTextView;
    @InjectView(R.id.podcast_episode_titlebar_textview)
    private TextView titleEpisodeTextView;
    @InjectView(R.id.podcast_imageview)
    private ImageView podcastImageView;
    @InjectView(R.id.podcast_shadow_imageview)
    private ImageView podcastShadowImageView;
    @InjectView(R.id.podcast_name_textview)
    private TextView podcastNameTextView;
    @InjectView(R.id.podcast_title_textview)
    private TextView podcastTitleTextView;
    @InjectView(R.id.podcast_desc_textview)
    private TextView podcastDescTextView;
    @InjectView(R.id.header_back_button_area)
    private View buttonArea;
    @InjectView(R.id.admarvel_container)
    private RelativeLayout adMarvelConteiner;
    @InjectResource(R.string.podcast_episodes)
    private String podcastTitle;
    @InjectResource(R.string.video_episodes)
    private String videoTitle;
    /**
     * Built only once the episodes have arrived; null until then.
     */
    private ArrayAdapter<Episode> listAdapter;
    /**
     * Source of the episode request URL; set by onLoad or onRestore, and nothing is requested
     * while it stays null.
     */
    private PodcastItem podcastItem;
    /**
     * Response of the episode request; null until onReady runs or onRestore restores it, and every
     * ad, header and list method reads it.
     */
    private PodcastEpisode podcastEpisode;
    /**
     * Display name from the "name" intent extra, copied into podcastEpisode so it survives a
     * restore.
     */
    private String name;

    /**
     * Chooses the video or podcast titles and which screen a tapped row opens.
     */
    private boolean isVideo = false;
    @InjectExtra(value = "share_name")
    private String stationName;
    @InjectExtra(value = "share_url")
    private String stationUrl;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a restore, the screen closes when either saved object is reported empty, because the
        // list cannot be rebuilt without them.
        if (savedInstanceState != null) {
            if (storageDAO.hasEmptyRestore(PodcastItem.class) || storageDAO.hasEmptyRestore(PodcastEpisode.class)) {
                finish();
                return;
            }

        }

        setContentView(R.layout.podcast_episode_activity);

        if (savedInstanceState == null) {
            name = getIntent().getStringExtra("name");
            isVideo = getIntent().getBooleanExtra("isVideo", false);
        } else {
            // After a restore, the intent extras are not read again; name and isVideo come from
            // the restored podcastEpisode, which onReady filled earlier.
            name = podcastEpisode.getName();
            isVideo = podcastEpisode.isVideo();
        }
        if (isVideo) {
            titleTextView.setText(videoTitle);
            titleEpisodeTextView.setText(videoTitle);
        } else {
            titleTextView.setText(podcastTitle);
            titleEpisodeTextView.setText(podcastTitle);
        }

        showIndicator(indicatorImageView);
        makeTransparentListOnMotorola(podcastEpisodeListView);
        headerBackButton.setOnClickListener(new View.OnClickListener() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void onClick(final View v) {
                finish();
            }
        });
        expandTouchArea(buttonArea, headerBackButton);
        // Runs the request even after a restore, so the list is always fetched again and
        // podcastEpisode is replaced when the new data arrives.
        initializePodcastEpisodes();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onLoad() {
        super.onLoad();
        podcastItem = (PodcastItem) getSerializableData(PodcastItem.class.getSimpleName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSave() {
        super.onSave();
        storageDAO.backupData(PodcastItem.class, podcastItem);
        storageDAO.backupData(PodcastEpisode.class, podcastEpisode);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestore() {
        super.onRestore();
        podcastItem = storageDAO.restoreData(PodcastItem.class);
        podcastEpisode = storageDAO.restoreData(PodcastEpisode.class);
        if (!audioUiController.isInited()) {
            // When the audio controller is not yet set up after a restore, it is initialised from
            // the last station profile kept in temporary storage.
            final StationProfile stationProfile = storageDAO.restoreDataFromTempWithParam(StationProfile.class,
                    StationLoaderHelper.getLastStationProfileKey(this), false);
            audioUiController.initialize(getApplicationContext(), stationProfile.getStreamUrls(),
                    stationProfile.getPrerollAudioUrl(), stationProfile.getBreakingNewsUrl());
        }

    }

    private void initializePodcastEpisodes() {
        if (podcastItem != null) {
            // Only onReady hides the indicator. After a timeout or an error it stays visible with
            // no list, and the user is told of the failure.
            mirabexHttpUtils.getPodcastEpisodes(podcastItem.getNxtScrnUrl(), handlerWrapper, new DataCallback<PodcastEpisode>() {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public void onTimeout(final SocketTimeoutException exception) {
                    LogFactory.get().e(PlaylistActivity.class, "getPodcastEpisode - timeout exception", exception);
                    Toast.makeText(PodcastEpisodeActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void onReady(final PodcastEpisode data) {
                    podcastEpisode = data;
                    // The name is copied from the extra into the response, because the server data
                    // does not carry it and onSave must store it.
                    podcastEpisode.setName(name);//save name from activity extra to PodcastEpisode
                    podcastEpisode.setVideo(isVideo);
                    // podcastEpisode must be assigned before these calls, because the banner,
                    // interstitial, header and list all read it.
                    hideIndicator(indicatorImageView);
                    initializeAd();
                    initializeAdInterstial();
                    initializePodcastEpisodesUi();
                    initializeListView();
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void onError(final Exception exception) {
                    LogFactory.get().e(PodcastEpisodeActivity.class, exception.getMessage());
                    Toast.makeText(PodcastEpisodeActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Sets up the banner: a successful ad shows the view, and a failed one removes it with GONE so
     * it takes no space.
     */
    private void initializeAd() {
        final Runnable onReceiveAd = new Runnable() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void run() {
                // The listener may call back off the UI thread, so each visibility change is
                // posted with runOnUiThread.
                runOnUiThread(new Runnable() {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void run() {
                        adMarvelView.setVisibility(View.VISIBLE);
                        adMarvelView.setEnableAutoScaling(true);
                    }
                });
            }
        };

        final Runnable onFaledReceiveAd = new Runnable() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void run() {
                        adMarvelView.setVisibility(View.GONE);
                    }
                });
            }
        };

        // The last argument labels this screen's ad listener.
        adMarvelView.setListener(adMarvelFactory.createAdViewListener(onReceiveAd, onFaledReceiveAd, "PodcastEpisode"));
        adMarvelView.setEnableAutoScaling(true);
        requestAd();
    }

    private void requestAd() {
        // Posted to the layout, so the request runs later on the UI thread. The null check is
        // needed because onResume calls this before onReady may have supplied podcastEpisode; in
        // that case no ad is requested.
        podcastEpisodeLayout.post(new Runnable() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void run() {
                if (podcastEpisode != null) {
                    final Map<String, Object> adParameters = MirabexAppUtils.createMapFromAdParameters(podcastEpisode
                            .getAdListParameters());
                    // The same parameter map is also handed to the factory as extra parameters
                    // before the view requests the ad.
                    adMarvelFactory.setAdditionalParams(adParameters);
                    adMarvelView.requestNewAd(adParameters, podcastEpisode.getAdListPartnerId(), podcastEpisode.getAdListSiteId(),
                            PodcastEpisodeActivity.this);
                }
            }
        });
    }

    /**
     * Needs podcastEpisode to be non-null; it is called only from onReady, after the field is set.
     */
    private void initializeAdInterstial() {
        // create interstitial instance
        interstitialController.createInterstitialWithDefaultCallbacks("PodcastEpisodeInterstitial", this,
                MirabexAppUtils.createMapFromAdParameters(podcastEpisode.getAdInterstitialImageParameters()),
                podcastEpisode.getAdInterstitialImagePartnerId(), podcastEpisode.getAdInterstitialImageSiteId());
    }

    private void initializeListView() {

        // The item layout id is also passed to the constructor, but getView below inflates and
        // fills its own rows.
        listAdapter = new ArrayAdapter<Episode>(PodcastEpisodeActivity.this, R.layout.podcast_episode, 0, podcastEpisode
                .getEpisodes()) {
            /**
             * {@inheritDoc}
             */
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                View view;
                if (convertView == null) {
                    // A new row is inflated with a null parent; otherwise the recycled convertView
                    // is reused and its two text views are overwritten.
                    view = getLayoutInflater().inflate(R.layout.podcast_episode, null);
                } else {
                    view = convertView;
                }
                // The row's data is read from podcastEpisode by position rather than from the
                // adapter.
                final Episode episode = podcastEpisode.getEpisode(position);
                final TextView line1 = (TextView) view.findViewById(R.id.podcast_episode_title_textview);
                final TextView line2 = (TextView) view.findViewById(R.id.podcast_episode_desc_textview);
                line1.setText(episode.getLine1());
                line2.setText(episode.getLine2());
                return view;
            }
        };
        podcastEpisodeListView.setAdapter(listAdapter);
        podcastEpisodeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final Episode episode = podcastEpisode.getEpisode(position);
                // A position with no episode is ignored, and nothing opens.
                if (episode != null) {
                    final Intent activityIntent = new Intent();
                    if (isVideo) {
                        // Video rows pass the episode URL to VideoActivity, which is told to close
                        // once playback completes.
                        activityIntent.putExtra("uri", episode.getNxtScrnUrl());
                        activityIntent.putExtra("finish_on_completion", true);
                        activityIntent.setClass(PodcastEpisodeActivity.this, VideoActivity.class);
                        MirabexAppUtils.openActivity(PodcastEpisodeActivity.this, VideoActivity.class, activityIntent);
                    } else {
                        // Audio rows bundle the episode with the podcast's artwork fields, text
                        // lines, station and track name into one DownloadItem for EpisodeActivity.
                        final DownloadItem downloadItem = new DownloadItem();
                        downloadItem.setEpisode(episode);
                        downloadItem.setPodcastImgUrl(podcastEpisode.getImgUrl());
                        downloadItem.setPodcastImgMd5(podcastEpisode.getImgUrlMd5());
                        downloadItem.setPodcastImgHeight(podcastEpisode.getImgHeight());
                        downloadItem.setPodcastImgWidth(podcastEpisode.getImgWidth());
                        downloadItem.setPodcastLine1(podcastEpisode.getLine1());
                        String podcastLine2 = podcastEpisode.getLine2();
                        // line2 falls back in order: the response's line2, then the
                        // "podcast_line2" extra, then "". For example, an empty line2 with an
                        // extra of "Weekly" gives "Weekly"; with both empty, "" is stored.
                        if (TextUtils.isEmpty(podcastLine2)) {
                            podcastLine2 = getIntent().getStringExtra("podcast_line2");
                            if (TextUtils.isEmpty(podcastLine2)) {
                                podcastLine2 = "";
                            }
                        }
                        downloadItem.setPodcastLine2(podcastLine2);
                        downloadItem.setStationName(stationName);
                        downloadItem.setStationUrl(stationUrl);
                        downloadItem.setTrackName(name);
                        // Marks the item as coming from the network list rather than from
                        // downloads.
                        activityIntent.putExtra("EXTRA_USE_DOWNLOADS", false);
                        activityIntent.setClass(PodcastEpisodeActivity.this, EpisodeActivity.class);
                        // The DownloadItem goes across as a JSON string keyed by its simple class
                        // name, and EpisodeActivity must read it under that key.
                        final String json = downloadItem.getJson().toString();
                        activityIntent.putExtra(DownloadItem.class.getSimpleName(), json);
                        MirabexAppUtils.openActivity(PodcastEpisodeActivity.this, EpisodeActivity.class, activityIntent);
                    }
                }
            }
        });
    }

    private void initializePodcastEpisodesUi() {
        // The image is requested as an imageSize-by-imageSize square, with imageSize taken in
        // pixels from the dimension resource.
        final int imageSize = (int) getResources().getDimension(R.dimen.podcast_image_width);
        // Artwork is requested only when the URL, its MD5 and line1 are all non-empty. line1,
        // URL-encoded, is passed with the URL and MD5, and the result is delivered through
        // handlerWrapper's handler.
        if (!TextUtils.isEmpty(podcastEpisode.getImgUrl()) && !TextUtils.isEmpty(podcastEpisode.getImgUrlMd5())
                && !TextUtils.isEmpty(podcastEpisode.getLine1())) {
            podcastAtlasCache.loadOrGetDrawable(podcastEpisode.getImgUrl(), URLEncoder.encode(podcastEpisode.getLine1()),
                    podcastEpisode.getImgUrlMd5(), imageSize, imageSize, true, null, new AtlasCache.LoadDrawableCallback() {
                        /**
                         * {@inheritDoc}
                         */
                        @Override
                        public void loaded(final Drawable drawable, final Object context) {
                            if (drawable != null) {
                                // The shadow is shown only for square artwork: a 200×200 drawable
                                // shows it, and a 200×150 one hides it. A null drawable leaves the
                                // image and shadow as they were.
                                if (drawable.getIntrinsicWidth() == drawable.getIntrinsicHeight()) {
                                    podcastShadowImageView.setVisibility(View.VISIBLE);
                                } else {
                                    podcastShadowImageView.setVisibility(View.GONE);
                                }
                                podcastImageView.setImageDrawable(drawable);
                            }
                        }
                    }, handlerWrapper.getHandler());
        }

        // The text fields are filled even when no artwork is requested.
        podcastTitleTextView.setText(podcastEpisode.getLine1());
        podcastDescTextView.setText(podcastEpisode.getLine2());
        podcastNameTextView.setText(name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The cache is reactivated after onPause cancelled it, and the ad is requested again;
        // requestAd skips the request while podcastEpisode is null.
        podcastAtlasCache.activate();
        requestAd();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        // Pending artwork loads are cancelled before the base pause runs, so none complete while
        // the screen is paused.
        podcastAtlasCache.cancelAll();
        super.onPause();
    }
}
