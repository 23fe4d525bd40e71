/*
 * Shows details for one song fetched from a URL, with optional audio sample, video sample and buy
 * buttons. onCreate starts with all three buttons disabled and a busy indicator, then
 * initializeSongInfo requests the SongInfo. On success the callback stamps the URL into it and
 * hides the indicator, and initializeSongInfoUi enables only the buttons whose URLs are present
 * and fills in the text, cover art and numbered track list. Sample playback state comes back
 * through a broadcast receiver that sets the audio button label and audioSampleIsPlaying, which
 * the button reads to decide between stop and play. onSave and onRestore carry the SongInfo
 * through storageDAO so a recreated activity can refetch from its saved URL.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.SongInfo;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;

import roboguice.inject.InjectView;

public class SongInfoActivity extends BaseAdActivityGroup {

    @InjectView(R.id.songinfo_main_layout)
    private ViewGroup mainLayout;

    @InjectView(R.id.songinfo_empty_layout)
    private FrameLayout songinfoEmptyLayout;

    @InjectView(R.id.header_back_button_area)
    private FrameLayout backButtonArea;

    @InjectView(R.id.indicator_image_view)
    private ImageView indicatorImageView;

    @InjectView(R.id.header_back_button)
    private Button headerBackButton;

    @InjectView(R.id.header_title_textview)
    private TextView headerTitleTextView;

    @InjectView(R.id.audiosample_button)
    private Button audiosampleButton;

    @InjectView(R.id.videosample_button)
    private Button videsampleButton;

    @InjectView(R.id.buy_button)
    private Button buyButton;

    @InjectView(R.id.song_info_layout)
    private LinearLayout songInfoLayout;

    @InjectView(R.id.song_info_imageview)
    private ImageView songInfoImageView;

    @InjectView(R.id.song_title_textview)
    private TextView songTitleTextView;

    @InjectView(R.id.song_textview)
    private TextView songTextView;

    @InjectView(R.id.artist_title_textview)
    private TextView artistTitleTextView;

    @InjectView(R.id.artist_textview)
    private TextView artistTextView;

    @InjectView(R.id.album_title_textview)
    private TextView albumTitleTextView;

    @InjectView(R.id.album_textview)
    private TextView albumTextView;

    @InjectView(R.id.album_songs_title_textview)
    private TextView albumSongsTitleTextView;

    @Inject
    private MirabexHttpUtils mirabexHttpUtils;

    /**
     * Image cache bound under the name current_master; it supplies the cover art.
     */
    @Inject
    @Named("current_master")
    private AtlasCache oneImageAtlasCache;

    /**
     * Injected instance, replaced by the fetched data on success and by the stored copy in
     * onRestore.
     */
    @Inject
    private SongInfo songInfo;

    public static final String NXT_SCRN_URL = "nxt_scrn_url";

    /**
     * Created lazily on first use and then reused for every register and unregister call.
     */
    private TunekastReceiver audioUiControllerReceiver;

    /**
     * Source of the song data: the intent extra on a fresh start, or the URL kept in songInfo
     * after recreation.
     */
    private String url;

    /**
     * True from buffering through playing or resumed, and false after pause or stop; it chooses
     * what an audio button tap does.
     */
    private boolean audioSampleIsPlaying = false;

    /**
     * Records whether the radio was running when this screen opened.
     */
    protected boolean radioWasPlaying = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity whose SongInfo backup is empty finishes immediately, since it has
        // no URL to load from.
        if (savedInstanceState != null && storageDAO.hasEmptyRestore(SongInfo.class)) {
            finish();
        } else {
            audioSampleIsPlaying = false;
            if (!audioUiController.isRadioStopped()) {
                radioWasPlaying = true;
            } else {
                radioWasPlaying = false;
            }
            // Every action button starts disabled and dark gray, and initializeSongInfoUi enables
            // each one only when its URL is present.
            disableButton(videsampleButton);
            audiosampleButton.setText(R.string.audio_sample_button);
            disableButton(audiosampleButton);
            disableButton(buyButton);

            // On recreation the URL comes from songInfo, which initializeSongInfo stamped with
            // setUrl after its last successful load.
            if (savedInstanceState == null) {
                url = getIntent().getStringExtra(NXT_SCRN_URL);
            } else {
                url = songInfo.getUrl();
            }

            showIndicator(indicatorImageView);

            headerBackButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            audiosampleButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Buffering already counts as playing, so a tap during buffering stops the
                    // episode instead of starting it again.
                    if (audioSampleIsPlaying) {
                        audioUiController.stopEpisode();
                    } else {
                        // An empty audio URL makes the tap do nothing; the button is also left
                        // disabled in that case.
                        if (StringUtils.isNotEmpty(songInfo.getAudioUrl())) {
                            audioUiController.onPlayEpisode(songInfo
                                    .getAudioUrl());
                        }
                    }
                }
            });

            videsampleButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // VideoActivity receives the video URL under the uri extra and is told to
                    // finish when playback completes.
                    if (StringUtils.isNotEmpty(songInfo.getVideoUrl())) {
                        Intent intent = new Intent();
                        intent.putExtra("uri", songInfo.getVideoUrl());
                        intent.putExtra("finish_on_completion", true);
                        intent.setClass(SongInfoActivity.this,
                                VideoActivity.class);
                        MirabexAppUtils.openActivity(SongInfoActivity.this,
                                VideoActivity.class, intent);
                    }
                }
            });

            buyButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The buy link opens in a browser only when a merchandise URL was delivered.
                    if (StringUtils.isNotEmpty(songInfo.getMercSongUrl())) {
                        MirabexAppUtils.openBrowser(SongInfoActivity.this,
                                songInfo.getMercSongUrl());
                    }
                }
            });

            initializeSongInfo();

            expandTouchArea(backButtonArea, headerBackButton);

            getAudioUiControllerReceiver().registerReceiver(this,
                    getIntentFilter());
        }

    }

    /**
     * Lists the five action strings that the receiver below compares against; the two lists must
     * stay in step.
     */
    private IntentFilter getIntentFilter() {
        IntentFilter audioUiControllerIntentFilter = new IntentFilter();
        audioUiControllerIntentFilter
                .addAction("AudioUiController.BufferingEpisode");
        audioUiControllerIntentFilter.addAction("AudioUiController.PlayEpisode");
        audioUiControllerIntentFilter.addAction("AudioUiController.PauseEpisode");
        audioUiControllerIntentFilter
                .addAction("AudioUiController.ResumeEpisode");
        audioUiControllerIntentFilter
                .addAction("AudioUiController.StoppedEpisode");
        return audioUiControllerIntentFilter;
    }

    public TunekastReceiver getAudioUiControllerReceiver() {
        if (audioUiControllerReceiver == null) {
            audioUiControllerReceiver = new TunekastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String intentAction = intent.getAction();
                    // Matching ignores case. Buffering, play and resume mark the sample as
                    // playing, with a buffering or playing label; pause and stop restore the
                    // default label and clear the flag. Any other action changes nothing.
                    if ("AudioUiController.BufferingEpisode"
                            .equalsIgnoreCase(intentAction)) {
                        audiosampleButton
                                .setText(R.string.audio_sample_button_buffering_text);
                        audioSampleIsPlaying = true;
                    } else if ("AudioUiController.PlayEpisode"
                            .equalsIgnoreCase(intentAction)) {
                        audiosampleButton
                                .setText(R.string.audio_sample_button_playing_text);
                        audioSampleIsPlaying = true;
                    } else if ("AudioUiController.ResumeEpisode"
                            .equalsIgnoreCase(intentAction)) {
                        audiosampleButton
                                .setText(R.string.audio_sample_button_playing_text);
                        audioSampleIsPlaying = true;
                    } else if ("AudioUiController.PauseEpisode"
                            .equalsIgnoreCase(intentAction)) {
                        audiosampleButton.setText(R.string.audio_sample_button);
                        audioSampleIsPlaying = false;
                    } else if ("AudioUiController.StoppedEpisode"
                            .equalsIgnoreCase(intentAction)) {
                        audiosampleButton.setText(R.string.audio_sample_button);
                        audioSampleIsPlaying = false;
                    }
                }
            };
        }
        return audioUiControllerReceiver;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any sample on the way out, whether or not one is playing.
        audioUiController.stopEpisode();
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, so no label updates reach the button while the
        // activity is paused.
        getAudioUiControllerReceiver().unregisterReceiver(this);
        super.onPause();
    };

    @Override
    protected void onResume() {
        super.onResume();
        getAudioUiControllerReceiver().registerReceiver(this,
                getIntentFilter());
    };

    @Override
    protected void onSave() {
        // Backs up the whole SongInfo, including the URL set after loading, so onCreate can
        // refetch after recreation.
        storageDAO.backupData(SongInfo.class, songInfo);
    }

    @Override
    protected void onRestore() {
        super.onRestore();
        songInfo = storageDAO.restoreData(SongInfo.class);
        // If the audio controller is no longer initialised, it is rebuilt from the last station
        // profile kept in temporary storage, using that profile's stream, preroll and breaking
        // news URLs.
        if (!audioUiController.isInited()) {
            StationProfile stationProfile = storageDAO
                    .restoreDataFromTempWithParam(StationProfile.class,
                            StationLoaderHelper
                                    .getLastStationProfileKey(this),
                            Boolean.FALSE);
            audioUiController.initialize(getApplicationContext(),
                    stationProfile.getStreamUrls(),
                    stationProfile.getPrerollAudioUrl(),
                    stationProfile.getBreakingNewsUrl());
        }
    }

    private void initializeSongInfo() {
        // Callbacks arrive through handlerWrapper. Only onReady hides the indicator; onError shows
        // a connection error toast and logs the exception.
        mirabexHttpUtils.getSongInfo(url, handlerWrapper,
                new DataCallback<SongInfo>() {

                    @Override
                    public void onReady(SongInfo data) {
                        songInfo = data;
                        // Stamping the URL onto the fetched data is what lets onSave back it up
                        // and a later recreation load from it again.
                        songInfo.setUrl(url);
                        hideIndicator(indicatorImageView);
                        initializeSongInfoUi();
                    }

                    @Override
                    public void onError(Exception exception) {
                        Toast.makeText(
                                SongInfoActivity.this,
                                getString(R.string.connection_error),
                                Toast.LENGTH_LONG).show();
                        LogFactory.get().e(SongInfoActivity.class,
                                "getSongInfo(...) error ", exception);
                    }

                    @Override
                    public void onTimeout(SocketTimeoutException exception) {
                        // A timeout shows a toast and logs, as an error does. The indicator is
                        // left showing.
                        Toast.makeText(
                                SongInfoActivity.this,
                                getString(R.string.connection_error),
                                Toast.LENGTH_LONG).show();
                        LogFactory.get().e(SongInfoActivity.class,
                                "timeout exception", exception);
                    }
                });

    }

    private void initializeSongInfoUi() {
        if (StringUtils.isNotEmpty(songInfo.getVideoUrl())) {
            enableButton(videsampleButton);
        }
        if (StringUtils.isNotEmpty(songInfo.getAudioUrl())) {
            enableButton(audiosampleButton);
        }
        if (StringUtils.isNotEmpty(songInfo.getMercSongUrl())) {
            enableButton(buyButton);
        }
        songInfoLayout.setVisibility(View.VISIBLE);

        // Cover art is requested at the screen width and shown as a square of that size; for
        // example, a 720 px wide screen gives a 720 by 720 image view. A null drawable leaves the
        // view unchanged.
        final int width = getResources().getDisplayMetrics().widthPixels;
        oneImageAtlasCache.loadOrGetDrawable(
                songInfo.getCoverArt(),
                null,
                null,
                width,
                null,
                false,
                null,
                new AtlasCache.LoadDrawableCallback() {

                    @Override
                    public void loaded(Drawable drawable, Object context) {
                        if (drawable != null) {
                            ViewGroup.LayoutParams layoutParams = songInfoImageView
                                    .getLayoutParams();
                            layoutParams.width = width;
                            layoutParams.height = width;
                            songInfoImageView.setLayoutParams(layoutParams);
                            songInfoImageView.setImageDrawable(drawable);
                        }
                    }
                }, handlerWrapper.getHandler());

        // line1 to line7 map in order onto the title and value text views, and line2 also becomes
        // the header title.
        songTitleTextView.setText(songInfo.getLine1());
        songTextView.setText(songInfo.getLine2());
        headerTitleTextView.setText(songInfo.getLine2());
        artistTitleTextView.setText(songInfo.getLine3());
        artistTextView.setText(songInfo.getLine4());
        albumTitleTextView.setText(songInfo.getLine5());
        albumTextView.setText(songInfo.getLine6());
        albumSongsTitleTextView.setText(songInfo.getLine7());

        if (songInfo.getSize() > 0) {
            // Each track is inflated as its own row and appended, numbered from one; for example,
            // index 0 holding song X shows as 1. X.
            for (int i = 0; i < songInfo.getSize(); i++) {
                String song = songInfo.getSong(i);
                TextView songRowTextView = (TextView) getLayoutInflater().inflate(
                        R.layout.song_text, null);
                songRowTextView.setText((i + 1) + ". " + song);
                songInfoLayout.addView(songRowTextView);
            }
        }
    }

    /**
     * Disabled buttons are also grayed so their state is visible, and enableButton turns the text
     * white again.
     */
    private void disableButton(Button button) {
        button.setEnabled(false);
        button.setTextColor(Color.DKGRAY);
    }

    private void enableButton(Button button) {
        button.setEnabled(true);
        button.setTextColor(Color.WHITE);
    }

    /**
     * Reports the id of the empty FrameLayout container, paired with the songinfo layout id below,
     * to the base activity group.
     */
    @Override
    protected int getContentViewId() {
        return R.id.songinfo_empty_layout;
    }

    @Override
    protected int getExtendedActivityLayoutId() {
        return R.layout.songinfo_layout;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of Back is examined. When onExiting returns false the event is
        // consumed and the screen stays; otherwise it falls through to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    if (!onExiting()) {
                        return true;
                    }
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

}
