/*
 * Robolectric tests of the alarm and sleep-timer flow. An alarm is set in AlarmActivity, and the
 * AlarmManager broadcast either re-arms it or launches the app through SplashActivity.
 * ActivatedAlarmActivity then plays the radio or the alarm sound, and the sleep timer stops
 * playback. Each test starts the station server, makes every MediaPlayer report 3-second media,
 * and records each player created so the alarm-stream one can be found later. Local time is faked
 * through the default time zone, which tearDown restores.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.TestSupport;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.models.AlarmSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import roboguice.RoboGuice;

import static com.mirabex.tunekast3.activities.AlarmAreaSupport.idle;
import static com.mirabex.tunekast3.activities.AlarmAreaSupport.setLocalTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Alarm and sleep timer: set in AlarmActivity, fired by AlarmManager, rung by ActivatedAlarmActivity. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    /**
     * Captured at construction, before any setLocalTime call, so tearDown can put back the real
     * zone for later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Filled by the create listener in creation order; alarmSound relies on that order to return
     * the latest player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        // Every data source reports a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private static void assertWait(ShadowAlarmManager.ScheduledAlarm alarm, int hour, int minute, int code) {
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.mirabex.tunekast3.ACTION_ON_ALARM", intent.getAction());
        // All three extras are compared as one string, such as "7:59 #0", so a failure shows hour,
        // minute and id together; a missing extra shows as −1.
        assertEquals(hour + ":" + minute + " #" + code, intent.getIntExtra(AlarmSetup.EXTRA_ALARM_HOUR, -1) + ":"
                + intent.getIntExtra(AlarmSetup.EXTRA_ALARM_MINUTE, -1) + " #" + intent.getIntExtra(AlarmSetup.EXTRA_ALARM_INTENT_ID, -1));
    }

    /** AlarmManager's time has come: the PendingIntent's broadcast goes out. */
    private ShadowAlarmManager.ScheduledAlarm fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        alarms().fireAlarm(alarm);
        // idle(0) still runs one frame, which lets the receiver handle the broadcast before the
        // next alarm is read; the result is null if nothing was scheduled.
        idle(0);
        return alarms().peekNextScheduledAlarm();
    }

    private static AudioServiceController player(Context context) {
        return RoboGuice.getInjector(context).getInstance(AudioServiceController.class);
    }

    /** The alarm sound's own player (STREAM_ALARM), the latest one made. */
    private MediaPlayer alarmSound() {
        MediaPlayer found = null;
        for (MediaPlayer player : players) {
            if (shadowOf(player).getTheAudioStreamType() == AudioManager.STREAM_ALARM) {
                // Each match overwrites the previous one, so the latest alarm-stream player wins;
                // with none found it returns null and callers' isPlaying would throw.
                found = player;
            }
        }
        return found;
    }

    @Test
    public void alarmSetAMinuteAheadGoesOffThroughTheSplashAndOffReArmsIt() {
        ActivityController<MainActivity> first = StartFlow.toMain(null);
        StartFlow.loaded(first.get());
        // The local time is set before the setup screen opens, so the single minute-up click below
        // reads 07:59.
        setLocalTime(7, 58, 0);
        first.get().openAlarmSetup(first.get());
        ActivityController<AlarmActivity> setup = Robolectric.buildActivity(AlarmActivity.class,
                shadowOf(first.get()).getNextStartedActivity()).setup();
        setup.get().findViewById(R.id.alarm_minute_up_button).performClick();
        assertEquals("07:59 AM", ((TextView) setup.get().findViewById(R.id.alarm_hour_textview)).getText() + ":"
                + ((TextView) setup.get().findViewById(R.id.alarm_minute_textview)).getText() + " "
                + ((TextView) setup.get().findViewById(R.id.alarm_morning_textview)).getText());
        // Taken before switching on, so it is a lower bound for the trigger time.
        long switchedOn = SystemClock.elapsedRealtime();
        setup.get().findViewById(R.id.alarm_on_off_button).performClick();
        ShadowAlarmManager.ScheduledAlarm wait = alarms().peekNextScheduledAlarm();
        assertWait(wait, 7, 59, 0);
        // The first wake comes at least ALARM_SMALL_INTERVAL after switching on, not at 07:59
        // itself.
        assertTrue(wait.triggerAtTime >= switchedOn + AlarmSetup.ALARM_SMALL_INTERVAL);
        setup.pause().stop().destroy();
        first.pause().stop().destroy(); // the user leaves the app

        // Two minutes early the receiver only waits again: 30 s steps in the last hour.
        setLocalTime(7, 57, 0);
        // Taken before firing, so the re-armed trigger can be bounded from both sides despite the
        // clock moving during fire.
        long before = SystemClock.elapsedRealtime();
        wait = fire(wait);
        assertWait(wait, 7, 59, 0);
        assertTrue(wait.triggerAtTime >= before + AlarmSetup.ALARM_MID_TIME
                && wait.triggerAtTime <= SystemClock.elapsedRealtime() + AlarmSetup.ALARM_MID_TIME);
        // An early fire launches nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        // On time, the app comes up through the splash, and MainActivity opens the alarm screen.
        setLocalTime(7, 58, 59);
        fire(wait);
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.getBooleanExtra(MainActivity.EXTRA_START_AND_PLAY_ALARM, false));
        // The relaunch goes through the full start flow with the launch intent, which carries
        // EXTRA_START_AND_PLAY_ALARM.
        ActivityController<MainActivity> second = StartFlow.toMain(launch);
        Intent alarmScreen = shadowOf(second.get()).getNextStartedActivity();
        assertEquals(ActivatedAlarmActivity.class.getName(), alarmScreen.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/alarm/1", alarmScreen.getStringExtra("alarm_url"));

        // Moved to 07:59 so the ringing screen's clock reads the alarm time.
        setLocalTime(7, 59, 0);
        ActivatedAlarmActivity ringing = Robolectric.buildActivity(ActivatedAlarmActivity.class, alarmScreen).setup().get();
        assertEquals("07:59 AM", ((TextView) ringing.findViewById(R.id.activated_alarm_now)).getText().toString());
        AudioServiceController radio = player(ringing);
        // the station's own stream, after the news and preroll that play first
        TestSupport.waitFor("the radio", () -> radio.isRadioPlaying() && radio.getRawAudioServiceContext() == 0, 30000);
        assertFalse(alarmSound().isPlaying()); // the beep only stands by, for a stream that fails

        // MainActivity showing again under the ringing screen (screen unlocked) doesn't ring a second time.
        second.pause().resume();
        // Only a fresh ActivatedAlarmActivity launch would count as a second ring; no launch, or a
        // launch of another screen, passes.
        Intent again = shadowOf(second.get()).getNextStartedActivity();
        assertTrue(again == null || !again.getComponent().getClassName().equals(ActivatedAlarmActivity.class.getName()));

        ringing.findViewById(R.id.activated_alarm__off_button).performClick();
        assertTrue(ringing.isFinishing());
        assertFalse(radio.isRadioPlaying());
        // Off re-arms the same 07:59 alarm, but with intent id 1 instead of 0.
        assertWait(alarms().peekNextScheduledAlarm(), 7, 59, 1);
        assertEquals(AlarmActivity.class.getName(), shadowOf(ringing).getNextStartedActivity().getComponent().getClassName());
    }

    /** A recorded-sound alarm is set up in the alarm screen, and the radio is off when it rings. */
    private AudioServiceController customAlarmWithTheRadioOff(MainActivity main) {
        main.openAlarmSetup(main);
        ActivityController<AlarmActivity> setup = Robolectric.buildActivity(AlarmActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // Chooses the custom recorded sound as the alarm.
        setup.get().findViewById(R.id.alarm_pre_custom_button).performClick();
        setup.pause().stop().destroy();
        AudioServiceController radio = player(main);
        // Pausing is asynchronous, so the helper waits until the radio reports stopped before any
        // alarm rings.
        radio.pauseRadio();
        TestSupport.waitFor("the radio to stop", radio::isRadioStopped, 30000);
        return radio;
    }

    @Test
    public void missingRecordedSoundBeepsThenRadioAndSnoozeReArmsTenMinutesOn() {
        MainActivity main = StartFlow.toMain(null).get();
        AudioServiceController radio = customAlarmWithTheRadioOff(main);
        // runAlarm launches ActivatedAlarmActivity, whose intent is then taken from MainActivity's
        // started activities.
        main.runAlarm(); // as MainActivity.resume() does when started for the alarm
        ActivityController<ActivatedAlarmActivity> ringing = Robolectric.buildActivity(ActivatedAlarmActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // The dialog shows that the recorded sound could not be found, which is what starts the
        // beep.
        assertEquals(app.getString(R.string.alarm_no_sd_card), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The beep loops, and five seconds after it is ready the radio takes over. The app's
        // background timers move Robolectric's clock on by seconds at a time, so what is left
        // to see is the end: a looping beep on the alarm stream, stopped, and the radio on.
        idle(5200);
        MediaPlayer beep = alarmSound();
        assertTrue(beep.isLooping());
        assertFalse(beep.isPlaying());
        assertTrue(radio.isRadioPlaying());

        setLocalTime(23, 55, 0);
        ringing.get().findViewById(R.id.activated_alarm_snooze_button).performClick();
        assertTrue(ringing.get().isFinishing());
        // Snoozing at 23:55 re-arms ten minutes on, across midnight, so the hour wraps to 0 and
        // the id restarts at 0.
        assertWait(alarms().peekNextScheduledAlarm(), 0, 5, 0);
        ringing.pause().stop().destroy();
        // The screen's stream-error receiver goes with it; left behind, a later error would beep.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // Anonymous and nested classes of ActivatedAlarmActivity have names that start with
            // its name, so this catches any receiver the screen registered.
            assertFalse(wrapper.broadcastReceiver.getClass().getName().startsWith(ActivatedAlarmActivity.class.getName()));
        }
    }

    @Test
    public void streamThatFailsAfterTheBeepBeepsAgainUntilOff() {
        MainActivity main = StartFlow.toMain(null).get();
        AudioServiceController radio = customAlarmWithTheRadioOff(main);
        // Re-initializing with nulls leaves the player with no stream to play.
        radio.initialize(app, null, null, null); // a station without a stream: playing it fails at once
        main.runAlarm();
        ActivatedAlarmActivity ringing = Robolectric.buildActivity(ActivatedAlarmActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idle(5200); // the beep, then the radio, whose failure brings the beep back
        // The wait is up to 10 s of real time.
        TestSupport.waitFor("the beep again", () -> alarmSound().isPlaying(), 10000);
        ringing.findViewById(R.id.activated_alarm__off_button).performClick();
        // Half a second of frames lets the stop reach the alarm player before it is checked.
        idle(500);
        assertFalse(alarmSound().isPlaying());
    }

    @Test
    public void thirtyMinuteSleepTimerCountsDownAndStopsTheRadio() {
        ActivityController<MainActivity> controller = StartFlow.toMain(null);
        MainActivity main = controller.get();
        AudioServiceController radio = player(main);
        // the station's own stream, after the news and preroll that play first
        TestSupport.waitFor("the radio", () -> radio.isRadioPlaying() && radio.getRawAudioServiceContext() == 0, 30000);
        // The timer row is hidden while no sleep timer is set.
        assertEquals(View.GONE, main.timerLayout.getVisibility());

        main.openAlarmSetup(main);
        // This mirrors Android's lifecycle: MainActivity is paused while the setup screen is in
        // front and resumed after that screen closes.
        controller.pause();
        ActivityController<AlarmActivity> setup = Robolectric.buildActivity(AlarmActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        setup.get().findViewById(R.id.alarm_sleep_30_button).performClick();
        setup.pause().stop().destroy();
        controller.resume();
        idle(1000);
        assertEquals(View.VISIBLE, main.timerLayout.getVisibility());
        assertEquals("Sleep timer", main.timerTextLabel.getText().toString());
        // Some time may pass before the first tick, so anything from 30:00 down to 29:00 is
        // accepted; the message argument shows the actual text on failure.
        assertTrue(main.timerTextTimer.getText().toString(), main.timerTextTimer.getText().toString().matches("30:00|29:[0-5]\\d"));

        // Half an hour on. Robolectric's clock doesn't move java.util.Calendar, which the timer
        // reads, so its start moves half an hour back instead.
        AlarmSetup timer = main.getAlarmSetup();
        timer.setShutdownSetTime(timer.getShutdownSetTime() - 30 * 60 * 1000);
        // One second of frames lets the timer's tick see that the shifted start has expired.
        idle(1000);
        assertEquals(View.GONE, main.timerLayout.getVisibility());
        assertFalse(radio.isRadioPlaying());
        // The stored AlarmSetup also shows the sleep timer cleared, as a delay of −1.
        assertEquals(-1, main.getStorageDAO().restoreData(AlarmSetup.class).getShutdownDelay());
    }

    @Test
    public void alarmSoundStoppedBeforeItIsReadyOrThatCannotBeOpenedStaysSilent() {
        AudioUiController audio = RoboGuice.getInjector(app).getInstance(AudioUiController.class);
        audio.initialize(app, null, null, null);
        // stopped at once, before the player is ready
        audio.prepareAlarm("beep.mp3", true, null);
        audio.playAlarmOnce();
        // The stop comes right after play is asked for, before the player is prepared, and the
        // player must stay silent once preparation completes.
        audio.stopPlayAlarm();
        idle(1000);
        assertFalse(alarmSound().isPlaying());

        // a recording that can't be opened, then the beep made ready for a radio alarm
        String broken = new File(app.getFilesDir(), "broken.mp3").getPath();
        // Any setDataSource call on that path now throws IOException, so the recording cannot be
        // opened.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("unreadable"));
        audio.prepareAlarm(broken, false, null);
        audio.playAlarmOnce();
        idle(1000);
        // After the failed recording, making the beep ready must not start it playing.
        audio.prepareAlarm("beep.mp3", true, null);
        idle(1000);
        assertFalse(alarmSound().isPlaying());
    }
}
