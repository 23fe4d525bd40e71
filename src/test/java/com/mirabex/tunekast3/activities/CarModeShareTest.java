/*
 * Robolectric tests of MainActivity's embedded car-mode and share screens, and of the SMS screen.
 * Each test starts the station server and turns off the sandbox flag so MainActivity's
 * LocalActivityManager can host child screens, which child() fetches. Menu items are tapped
 * through StartFlow and followed by 400 ms of frames for the panel to slide in. Touches are real
 * MotionEvents dispatched to the window's decor view, so they reach the screen's views as Android
 * would send them.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.TestSupport;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.StationProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import roboguice.RoboGuice;

import static com.mirabex.tunekast3.activities.AlarmAreaSupport.child;
import static com.mirabex.tunekast3.activities.AlarmAreaSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Car mode, sharing (e-mail, Twitter, Facebook) and texting the station. */
@RunWith(RobolectricTestRunner.class)
public class CarModeShareTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        // Without this flag the child screens opened by the menu could not start.
        AlarmAreaSupport.allowEmbeddedActivities();
    }

    /** What the menu button of that name sends (MenuController.clickedButton). */
    private static void menu(MainActivity main, String item) {
        StartFlow.tapMenu(main, item);
        idle(400); // the panel slides in
    }

    private static void touch(View view, int action, float x, long downTime, long time) {
        // y is fixed at 300 and there is no meta state, so only x and the timing vary between
        // events; the event is recycled after dispatch because obtain takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, 300, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static String text(Activity activity, int id) {
        // The cast assumes the view is a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void carModeTogglesPlayChangesVolumeAndTellsMainActivityWhenClosed() {
        MainActivity main = StartFlow.toMain(null).get();
        AudioServiceController radio = RoboGuice.getInjector(main).getInstance(AudioServiceController.class);
        // Playback is awaited first, so car mode opens in a playing state.
        TestSupport.waitFor("the radio", radio::isRadioPlaying, 30000);
        menu(main, "Car Mode");
        CarActivity car = child(main);
        assertTrue(main.isCarModeShown());
        View screen = car.findViewById(R.id.car_mode_root);
        assertEquals(View.VISIBLE, screen.getVisibility());
        // Either label is accepted, because the stream may still be connecting.
        assertTrue(text(car, R.id.car_mode_status_label).matches("Connecting…|Playing"));

        View window = car.getWindow().getDecorView(); // touches go through the screen's views as Android sends them
        long now = SystemClock.uptimeMillis();
        // A press and release at the same x, 50 ms apart, is a tap, and the tap toggles play.
        touch(window, MotionEvent.ACTION_DOWN, 200, now, now);
        touch(window, MotionEvent.ACTION_UP, 200, now, now + 50);
        // The playing state flips at once, while the label only changes when the service answers,
        // hence the wait that follows.
        assertFalse(radio.isRadioPlaying());
        TestSupport.waitFor("Stopped", () -> "Stopped".equals(text(car, R.id.car_mode_status_label)), 10000); // the service's answer

        int volume = radio.getVolume();
        now = SystemClock.uptimeMillis();
        touch(window, MotionEvent.ACTION_DOWN, 10, now, now);
        touch(window, MotionEvent.ACTION_MOVE, 10 + screen.getWidth() / 2f, now, now + 50); // half the width to the right
        touch(window, MotionEvent.ACTION_UP, 10 + screen.getWidth() / 2f, now, now + 100);
        // A half-width swipe raises the volume by half the maximum, capped at the maximum; with a
        // maximum of 15 and volume 10, 15/2 = 7, and min(17, 15) gives 15.
        assertEquals(Math.min(volume + radio.getMaxVolume() / 2, radio.getMaxVolume()), radio.getVolume());
        // The same half width dragged slowly, in small moves, turns it up as much.
        radio.setVolume(0);
        now = SystemClock.uptimeMillis();
        touch(window, MotionEvent.ACTION_DOWN, 10, now, now);
        for (int step = 1; step <= 40; step++) {
            // Forty moves of width/80 each add up to width/2 at step 40, 5 ms apart, so the slow
            // drag covers the same distance as the fast swipe.
            touch(window, MotionEvent.ACTION_MOVE, 10 + step * screen.getWidth() / 80f, now, now + 5 * step);
        }
        touch(window, MotionEvent.ACTION_UP, 10 + screen.getWidth() / 2f, now, now + 250);
        assertEquals(radio.getMaxVolume() / 2, radio.getVolume());

        car.findViewById(R.id.car_mode_exit).performClick();
        idle(400); // slides out
        // Exiting removes the child screen from MainActivity.
        assertNull(child(main));
        assertFalse(main.isCarModeShown());
    }

    @Test
    public void shareFromTheMenuAndFromAnEpisode() {
        MainActivity main = StartFlow.toMain(null).get();
        StationProfile station = main.getStationProfile();
        // The expected texts are built from the station profile, so they follow whatever station
        // data the server serves.
        String name = station.getDisplayStationName(), url = station.getAppSharingUrl();

        menu(main, "Share");
        ShareCodeActivity share = child(main);
        assertEquals(View.VISIBLE, share.findViewById(R.id.content).getVisibility());
        share.findViewById(R.id.Email).performClick();
        // The started intent carries the real ACTION_SEND intent in EXTRA_INTENT.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Listening to " + name, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Listen with me: " + url, mail.getStringExtra(Intent.EXTRA_TEXT));
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailApp);
        // A made-up activity with a text/plain ACTION_SEND filter is registered, so the query
        // below shows the mail intent resolves to an app.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailApp, filter(Intent.ACTION_SEND, "text/plain"));
        assertFalse(app.getPackageManager().queryIntentActivities(mail, 0).isEmpty()); // a mail app takes it

        share.findViewById(R.id.Twitter).performClick();
        // Choosing Twitter closes the share panel and opens TwitterActivity instead.
        assertNull(child(main));
        Intent tweetScreen = shadowOf(main).getNextStartedActivity();
        TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class, tweetScreen).setup().get();
        String tweet = "Listening to " + name + " " + url;
        assertEquals(tweet, text(twitter, R.id.twitter_text));
        // The counter shows the characters left out of 140.
        assertEquals(String.valueOf(140 - tweet.length()), text(twitter, R.id.twitter_counter));
        twitter.findViewById(R.id.twitter_options_button).performClick();
        Intent send = shadowOf(twitter).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(tweet, send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(app.getString(R.string.tweet_sent), ShadowToast.getTextOfLatestToast());

        menu(main, "Share");
        // The panel is reopened, and Facebook closes it as well.
        child(main).findViewById(R.id.Facebook).performClick();
        assertNull(child(main));
        boolean answered = false; // the stand-in posts nothing and says so
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SampleDialogListener")) {
            // The |= keeps the flag true once any log line under that tag reports the feed
            // unposted.
            answered |= item.msg.contains("\"feed\" was not posted");
        }
        assertTrue(answered);

        // An episode's share button: the podcast texts, with the station's name.
        Episode episode = new Episode();
        episode.setId("ep-101");
        episode.setLine1("Road trip songs");
        episode.setAudioUrl("http://127.0.0.1:18080/audio/episode1.mp3");
        // The episode is passed to EpisodeActivity as JSON, under the DownloadItem class's simple
        // name, with downloads off.
        DownloadItem item = new DownloadItem(); // as PodcastEpisodeActivity hands an episode over
        item.setEpisode(episode);
        item.setTrackName("Morning Drive");
        item.setStationName(name);
        item.setStationUrl(url);
        item.setPodcastImgUrl("http://127.0.0.1:18080/img/podcast1.png");
        EpisodeActivity episodeScreen = Robolectric.buildActivity(EpisodeActivity.class, new Intent(main, EpisodeActivity.class)
                .putExtra(EpisodeActivity.EXTRA_USE_DOWNLOADS, false)
                .putExtra(DownloadItem.class.getSimpleName(), item.getJson().toString())).setup().get();
        episodeScreen.findViewById(R.id.episode_share_button).performClick();
        // Frames run for the episode's share panel to slide in.
        idle(400);
        child(episodeScreen).findViewById(R.id.Email).performClick();
        mail = shadowOf(episodeScreen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("A podcast from " + name, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Listen to Morning Drive from " + name + ": " + url, mail.getStringExtra(Intent.EXTRA_TEXT));
        child(episodeScreen).findViewById(R.id.Twitter).performClick();
        // From an episode, the Twitter text travels as the TRACK_NAME_PARAMETER extra and includes
        // the track name.
        assertEquals("Listening to Morning Drive from " + name + " " + url,
                shadowOf(episodeScreen).getNextStartedActivity().getStringExtra(ShareCodeActivity.TRACK_NAME_PARAMETER));
    }

    /**
     * Builds a send filter for one MIME type, with CATEGORY_DEFAULT, which Android requires of
     * activities that take implicit intents; a malformed type is turned into an AssertionError.
     */
    private static IntentFilter filter(String action, String type) {
        try {
            IntentFilter filter = new IntentFilter(action, type);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            return filter;
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void textToTheStationIsSentAndMainActivitySaysSo() {
        MainActivity main = StartFlow.toMain(null).get();
        // The nxt_scrn_url extra holds the number the text is sent to.
        SmsStationActivity sms = Robolectric.buildActivity(SmsStationActivity.class,
                new Intent(main, SmsStationActivity.class).putExtra("nxt_scrn_url", "5551234")).setup().get();
        ((TextView) sms.findViewById(R.id.sms_text)).setText("Play some Queen please");
        // The text is 22 characters long, which leaves 138, consistent with one 160-character SMS.
        assertEquals("138 characters left (1 SMS)", text(sms, R.id.chars_left));
        // The device's SMS subscription (Robolectric has no SMS service to ask for it).
        ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
        sms.findViewById(R.id.sms_send).performClick();
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("5551234", sent.getDestinationAddress());
        // The whole message goes as a single part.
        assertEquals("[Play some Queen please]", sent.getParts().toString());
        assertTrue(sms.isFinishing());
        for (android.app.PendingIntent part : sent.getSentIntents()) {
            try {
                // Each part's sent PendingIntent is fired with RESULT_OK, which is what leads to
                // the success toast.
                part.send(Activity.RESULT_OK); // what the radio reports for each sent part
            } catch (android.app.PendingIntent.CanceledException e) {
                throw new AssertionError(e);
            }
        }
        // The toast may come later, so the test waits up to 10 s of real time for it.
        TestSupport.waitFor("the message", () -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals(app.getString(R.string.sms_send_success_message), ShadowToast.getTextOfLatestToast());
    }
}
