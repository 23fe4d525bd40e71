/*
 * Plays one video full screen from a URI passed in the launching intent, and announces its life
 * with two broadcasts: the start action right after playback is requested in onCreate, and the
 * stop action in onDestroy. The VideoView reports back to this activity as its prepared and
 * completion listener. Preparation hides the loading views, and completion sets an OK result and
 * closes the activity if the intent asked for that. Playback is stopped in onPause and requested
 * again in onResume, and isPlayerStopped combines the video state with the audio service state
 * from the inherited audioUiController.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.axhive.logging.LogFactory;

import roboguice.inject.InjectView;

/**
 * Full screen video player; broadcasts start and stop actions.
 */

public class VideoActivity extends BaseAdActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    // Parameters
    public static final String FINISH_ON_COMPLETION_PARAMETER = "finish_on_completion";
    public static final String URI_PARAMETER = "uri";

    // Extended actions
    public static final String VIDEO_START_ACTION = "VideoActivity.StartAction";
    /**
     * Receivers can pair this with the start action: start is sent once per onCreate and stop once
     * per onDestroy.
     */
    public static final String VIDEO_STOP_ACTION = "VideoActivity.StopAction";

    private Uri mUri;
    /**
     * Stays at its default of false when the intent carries no extras or omits the flag.
     */
    private boolean finishOnCompletion;
    @InjectView(R.id.video_view)
    private VideoView videoView;

    @InjectView(R.id.video_progressbar)
    private View progressBar;

    @InjectView(R.id.video_textview)
    private TextView progressTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Window window = getWindow();
        // Window features must be requested before setContentView below, which is why these calls
        // come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        window.setFormat(android.graphics.PixelFormat.TRANSLUCENT);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.video_activity);

        String url = "";
        if (getIntent().getExtras() != null) {
            /** Getting the fully qualified URI from the bundle extras.. */
            url = getIntent().getExtras().getString(URI_PARAMETER);
            finishOnCompletion = getIntent().getExtras().getBoolean(FINISH_ON_COMPLETION_PARAMETER, false);
        }

        LogFactory.get().i(VideoActivity.class, "video url=" + url);
        videoView.setKeepScreenOn(true);
        progressBar.setKeepScreenOn(true);

        // video url
        mUri = Uri.parse(url);

        // Both listeners are attached before setVideoURI, so the preparation that the new URI
        // triggers reports to onPrepared.
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setVideoURI(mUri);
        videoView.setMediaController(new MediaController(this));
        videoView.requestFocus();
        // start play video
        videoView.start();
        // create intent
        Intent intentVideoPlaying = new Intent(VIDEO_START_ACTION);
        sendBroadcast(intentVideoPlaying);
    }

    @Override
    protected boolean isPlayerStopped() {
        // Returns true only when the audio service is stopped or paused and the video is not
        // playing; any other audio state, such as playing, counts as running.
        int state = audioUiController.getRawAudioServiceState();
        boolean isAudioStopped = state == MediaPlayerService.STATE_STOPPED
                || state == MediaPlayerService.STATE_PAUSED;
        boolean isVideoStopped = !videoView.isPlaying();
        return isAudioStopped && isVideoStopped;
    }

    /** The video player should be stopped, if current activity goes to the background. */
    @Override
    public void onPause() {
        videoView.stopPlayback();
        super.onPause();
    }

    /** The video player should resume, if current activity resumes from the background. */
    @Override
    protected void onResume() {
        super.onResume();
        videoView.resume();
        // stopPlayback in onPause cleared the play target, so playing is asked for again.
        videoView.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //Sending broadcast
        Intent intentVideoEnded = new Intent(VIDEO_STOP_ACTION);
        sendBroadcast(intentVideoEnded);
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogFactory.get().i(VideoActivity.class, "Error");
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The OK result is set whether or not the activity finishes here, so a caller waiting for
        // a result gets it whenever the activity later ends.
        setResult(RESULT_OK);
        if (finishOnCompletion) {
            finish();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        LogFactory.get().i(VideoActivity.class, "Prepared");
        // Both loading views stay visible from onCreate until the player is prepared.
        progressBar.setVisibility(View.GONE);
        progressTextView.setVisibility(View.GONE);
    }

}
