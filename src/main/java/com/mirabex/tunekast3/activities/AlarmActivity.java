/*
 * Edits the stored AlarmSetup in memory. onCreate restores it and fills a missing time. Each
 * initialize method shows one setting and installs a listener that writes back into alarmSetup,
 * and onSave persists the whole object. Only switching the alarm on or off and rescheduling
 * persist at once, so the new request code is stored before the alarm is armed. The custom
 * pre-alarm sound is recorded to a file with MediaRecorder, timed by a self-repeating runnable on
 * handlerWrapper and previewed through AudioUiController; onPause ends both.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.CircleProgressView;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.utils.CardUtils;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.io.File;
import java.util.Calendar;

import roboguice.inject.InjectView;

/**
 * Alarm and sleep timer setup. Every change goes into the stored AlarmSetup; switching the alarm on
 * (or moving its time while it is on) schedules the first wait period through AlarmSetup, switching
 * it off cancels the pending one.
 */
public class AlarmActivity extends BaseActivity {

    /**
     * Steps of the volume bar; the stored volume is the fraction of the maximum.
     */
    private static final int VOLUME_STEPS = 100;

    /**
     * Delay between redraws of the recording progress, passed to handlerWrapper.postDelayed.
     */
    private static final int RECORD_PROGRESS_INTERVAL = 100;

    @Inject
    private CardUtils cardUtils;

    @Inject
    private AudioUiController audioUiController;

    @InjectView(R.id.alarm_hour_up_button)
    private Button hourUpButton;

    @InjectView(R.id.alarm_hour_down_button)
    private Button hourDownButton;

    @InjectView(R.id.alarm_minute_up_button)
    private Button minuteUpButton;

    @InjectView(R.id.alarm_minute_down_button)
    private Button minuteDownButton;

    @InjectView(R.id.alarm_hour_textview)
    private TextView hourTextView;

    @InjectView(R.id.alarm_minute_textview)
    private TextView minuteTextView;

    @InjectView(R.id.alarm_morning_textview)
    private TextView morningTextView;

    @InjectView(R.id.alarm_on_off_button)
    private ToggleButton onOffButton;

    @InjectView(R.id.alarm_pre_group)
    private RadioGroup preAlarmGroup;

    @InjectView(R.id.alarm_record_button)
    private Button recordButton;

    @InjectView(R.id.alarm_play_button)
    private Button playButton;

    @InjectView(R.id.alarm_record_progress)
    private CircleProgressView recordProgress;

    @InjectView(R.id.alarm_volume_seekbar)
    private SeekBar volumeSeekBar;

    @InjectView(R.id.alarm_wether_group)
    private RadioGroup weatherGroup;

    @InjectView(R.id.alarm_sleep_group)
    private RadioGroup sleepGroup;

    private AlarmSetup alarmSetup;

    private MediaRecorder recorder;

    private long recordStartTime;

    private boolean isPlayingRecord;

    /**
     * Reschedules itself only while recorder is set; stopRecording nulls it, so the chain ends on
     * its next run. Progress is the milliseconds since recordStartTime, against a maximum of
     * PRE_ALARM_LENGTH, the same value given to setMaxDuration, so the circle fills when the
     * recorder hits its time limit.
     */
    private Runnable recordProgressUpdater = new Runnable() {
        @Override
        public void run() {
            if (recorder != null) {
                recordProgress.setProgress(SystemClock.elapsedRealtime() - recordStartTime);
                handlerWrapper.postDelayed(this, RECORD_PROGRESS_INTERVAL);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm);

        alarmSetup = storageDAO.restoreData(AlarmSetup.class);
        // An alarm never set starts from the current time.
        if (alarmSetup.getAlarmHour() == -1 || alarmSetup.getAlarmMinute() == -1) {
            Calendar now = Calendar.getInstance();
            alarmSetup.setAlarmHour(now.get(Calendar.HOUR_OF_DAY));
            alarmSetup.setAlarmMinute(now.get(Calendar.MINUTE));
            // The pre-start time follows the alarm time here, as in changeTime.
            alarmSetup.setPreStartHour(alarmSetup.getAlarmHour());
            alarmSetup.setPreStartMinute(alarmSetup.getAlarmMinute());
        }

        initializeTime();
        initializePreAlarm();
        initializeVolume();
        initializeWeather();
        initializeSleepTimer();
    }

    private void initializeTime() {
        showTime();
        hourUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTime(1, 0);
            }
        });
        hourDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTime(-1, 0);
            }
        });
        minuteUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTime(0, 1);
            }
        });
        minuteDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTime(0, -1);
            }
        });
        // A tap on AM/PM moves the time by twelve hours.
        morningTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTime(12, 0);
            }
        });

        // The state is set before the listener is attached, so showing a stored alarm does not
        // schedule it again.
        onOffButton.setChecked(alarmSetup.isAlarmSet());
        onOffButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // scheduleAlarm persists the setup itself; the off branch saves explicitly,
                    // since otherwise the flag would only be stored in onSave.
                    scheduleAlarm();
                } else {
                    cancelAlarm();
                    alarmSetup.setAlarmSet(false);
                    storageDAO.backupData(AlarmSetup.class, alarmSetup);
                }
            }
        });
    }

    private void showTime() {
        int hour = alarmSetup.getAlarmHour();
        // 0 and 12 show as 12.
        int hour12 = hour % 12 == 0 ? 12 : hour % 12;
        hourTextView.setText(String.format("%02d", hour12));
        minuteTextView.setText(String.format("%02d", alarmSetup.getAlarmMinute()));
        morningTextView.setText(hour < 12 ? R.string.alarm_am : R.string.alarm_pm);
    }

    private void changeTime(int hours, int minutes) {
        // Adding the modulus first keeps steps of -1 in range: hour 0 gives 23, minute 0 gives 59.
        // A +12 step from 22 gives 10, switching PM to AM. Minutes wrap without carrying, so 59
        // plus one is 00 of the same hour.
        alarmSetup.setAlarmHour((alarmSetup.getAlarmHour() + hours + 24) % 24);
        alarmSetup.setAlarmMinute((alarmSetup.getAlarmMinute() + minutes + 60) % 60);
        // The main screen counts down to the pre-start time.
        alarmSetup.setPreStartHour(alarmSetup.getAlarmHour());
        alarmSetup.setPreStartMinute(alarmSetup.getAlarmMinute());
        showTime();
        // While the alarm is off, the new time lives only in memory until onSave.
        if (alarmSetup.isAlarmSet()) {
            scheduleAlarm();
        }
    }

    /**
     * Replaces any pending wait period with one for the current time, under a new code.
     */
    private void scheduleAlarm() {
        // Cancel runs before the code is incremented, so it removes the intent under the old code;
        // the new code is stored before arming, so cancelAlarm will find it later.
        cancelAlarm();
        alarmSetup.setAlarmSet(true);
        alarmSetup.setAlarmPlayed(false);
        alarmSetup.setLastPendingIntentCode(alarmSetup.getLastPendingIntentCode() + 1);
        storageDAO.backupData(AlarmSetup.class, alarmSetup);

        long timeToAlarm = AlarmSetup.getNextAlarmTime(alarmSetup.getAlarmHour(), alarmSetup.getAlarmMinute(), null);
        // As on the alarm screen's off button, a zero result is not passed on.
        if (timeToAlarm == 0)
            timeToAlarm = AlarmSetup.ALARM_BIG_INTERVAL;

        AlarmSetup.startWaitPediod(this, alarmSetup.getAlarmHour(), alarmSetup.getAlarmMinute(), timeToAlarm,
                alarmSetup.getLastPendingIntentCode());
    }

    /**
     * The PendingIntent matches the one startWaitPediod made: same action, same code.
     */
    private void cancelAlarm() {
        Intent intent = new Intent(getPackageName() + AlarmSetup.ACTION_ON_ALARM);
        // FLAG_UPDATE_CURRENT returns the existing intent for this code, or creates one. Extras
        // take no part in matching, so this bare intent is enough. Cancelling the PendingIntent as
        // well as the alarm keeps it from being reused.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, alarmSetup.getLastPendingIntentCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    private void initializePreAlarm() {
        // Any type other than PRE_ALARM_CUSTOM shows as off; in the listener, every button but the
        // custom one means off.
        preAlarmGroup.check(alarmSetup.getPreAlarmType() == AlarmSetup.PRE_ALARM_CUSTOM
                ? R.id.alarm_pre_custom_button : R.id.alarm_pre_off_button);
        preAlarmGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                alarmSetup.setPreAlarmType(checkedId == R.id.alarm_pre_custom_button
                        ? AlarmSetup.PRE_ALARM_CUSTOM : AlarmSetup.PRE_ALARM_OFF);
                updateRecordButtons();
            }
        });

        recordProgress.setMaxValue(AlarmSetup.PRE_ALARM_LENGTH);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button both starts and stops recording, depending on whether a recorder
                // exists.
                if (recorder == null) {
                    startRecording();
                } else {
                    stopRecording();
                }
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playRecord();
            }
        });
        updateRecordButtons();
    }

    private void updateRecordButtons() {
        boolean custom = alarmSetup.getPreAlarmType() == AlarmSetup.PRE_ALARM_CUSTOM;
        recordButton.setEnabled(custom);
        // Playing is disabled while recording into the same file getRecordFile names.
        playButton.setEnabled(custom && recorder == null);
    }

    private File getRecordFile() {
        return cardUtils.getPathToAlarmsDir(this, AlarmSetup.PRE_ALARM_CUSTOM_FILE_NAME);
    }

    private void startRecording() {
        // Checked first because the record file lives on the card path from cardUtils.
        if (!cardUtils.isSDCardAvailable()) {
            DialogUtils.showMessageBox(this, getString(R.string.alarm_cant_record));
            return;
        }
        File file = getRecordFile();
        // Free space must reach the file size limit given to the recorder below, so a full-length
        // take fits.
        if (file.getParentFile().getUsableSpace() < AlarmSetup.CUSTOM_PRE_ALARM_MAXIMUM_SIZE) {
            DialogUtils.showMessageBox(this, getString(R.string.alarm_too_small_space));
            return;
        }
        // Any preview of the old take stops before the file is rewritten.
        stopPlayRecord();

        recorder = new MediaRecorder();
        try {
            // MediaRecorder requires this order: source, then format, then encoder and output
            // file, all before prepare and start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(file.getAbsolutePath());
            // The recorder stops by itself at either limit and reports it to the listener.
            recorder.setMaxDuration(AlarmSetup.PRE_ALARM_LENGTH);
            recorder.setMaxFileSize(AlarmSetup.CUSTOM_PRE_ALARM_MAXIMUM_SIZE);
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                            || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                        // On either limit, stopRecording finalises the file just as a second
                        // button press would.
                        stopRecording();
                    }
                }
            });
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            LogFactory.get().e(AlarmActivity.class, "Can't record the pre-alarm sound", e);
            // Released and nulled, so the button goes back to starting a new recording.
            recorder.release();
            recorder = null;
            DialogUtils.showMessageBox(this, getString(R.string.alarm_cant_record));
            return;
        }
        // The clock starts only after start() succeeded, so the updater measures actual recording
        // time.
        recordStartTime = SystemClock.elapsedRealtime();
        recordProgress.setProgress(0);
        handlerWrapper.post(recordProgressUpdater);
        updateRecordButtons();
    }

    private void stopRecording() {
        // Also reached from onInfo and onPause, so a recorder that is already stopped is skipped.
        if (recorder == null)
            return;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // Nothing valid was recorded.
            LogFactory.get().e(AlarmActivity.class, "Pre-alarm recording failed", e);
            getRecordFile().delete();
        }
        // Released even after a failed stop, so the microphone is freed.
        recorder.release();
        recorder = null;
        recordProgress.setProgress(0);
        updateRecordButtons();
    }

    private void playRecord() {
        // Without the card no file is looked up, and the same cannot-play message is shown as for
        // a missing file.
        File file = cardUtils.isSDCardAvailable() ? getRecordFile() : null;
        if (file == null || !file.exists()) {
            DialogUtils.showMessageBox(this, getString(R.string.alarm_cant_plat));
            return;
        }
        stopPlayRecord();
        // Played as the alarm will play it, at the chosen alarm volume.
        audioUiController.prepareAlarm(file.getAbsolutePath(), false, null);
        audioUiController.setAlarmVolume(alarmSetup.getAlarmVolume());
        audioUiController.playAlarmOnce();
        // The flag lets stopPlayRecord and the volume bar act only on a preview this screen
        // started.
        isPlayingRecord = true;
    }

    private void stopPlayRecord() {
        if (isPlayingRecord) {
            isPlayingRecord = false;
            audioUiController.stopPlayAlarm();
        }
    }

    private void initializeVolume() {
        volumeSeekBar.setMax(VOLUME_STEPS);
        // The stored volume is a 0..1 fraction: 0.37 shows as 37 of 100, and moving the bar to 50
        // stores 0.5.
        volumeSeekBar.setProgress(Math.round(alarmSetup.getAlarmVolume() * VOLUME_STEPS));
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The float cast keeps the fraction; integer division would give only 0 or 1.
                alarmSetup.setAlarmVolume((float) progress / VOLUME_STEPS);
                // A running preview follows the bar at once.
                if (isPlayingRecord) {
                    audioUiController.setAlarmVolume(alarmSetup.getAlarmVolume());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void initializeWeather() {
        // The weather option is stored as the GPS flag.
        weatherGroup.check(alarmSetup.isUseGPS() ? R.id.alarm_weather_on_button : R.id.alarm_weather_off_button);
        weatherGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                alarmSetup.setUseGPS(checkedId == R.id.alarm_weather_on_button);
            }
        });
    }

    private void initializeSleepTimer() {
        int checkedId = R.id.alarm_sleep_off_button;
        // The delay is stored in milliseconds, and 1800000 divides to 30. Off (-1) divides to 0,
        // so off and any value other than 30, 60 or 120 minutes show as off.
        switch (alarmSetup.getShutdownDelay() / 60000) {
            case 30:
                checkedId = R.id.alarm_sleep_30_button;
                break;
            case 60:
                checkedId = R.id.alarm_sleep_60_button;
                break;
            case 120:
                checkedId = R.id.alarm_sleep_120_button;
                break;
        }
        sleepGroup.check(checkedId);
        sleepGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int minutes = -1;
                if (checkedId == R.id.alarm_sleep_30_button) {
                    minutes = 30;
                } else if (checkedId == R.id.alarm_sleep_60_button) {
                    minutes = 60;
                } else if (checkedId == R.id.alarm_sleep_120_button) {
                    minutes = 120;
                }
                // The countdown starts now; -1 means the sleep timer is off.
                if (minutes == -1) {
                    alarmSetup.setShutdownDelay(-1);
                    alarmSetup.setShutdownSetTime(-1);
                } else {
                    // Example: 60 minutes stores 3600000 ms.
                    alarmSetup.setShutdownDelay(minutes * 60 * 1000);
                    alarmSetup.setShutdownSetTime(Calendar.getInstance().getTimeInMillis());
                }
            }
        });
    }

    @Override
    protected void onPause() {
        // Recording and preview end whenever the screen leaves the foreground, so neither the
        // microphone nor the player stays busy.
        stopRecording();
        stopPlayRecord();
        super.onPause();
    }

    @Override
    protected void onSave() {
        // Persists what the listeners changed only in memory: volume, weather, sleep timer,
        // pre-alarm type and a time changed while the alarm is off.
        storageDAO.backupData(AlarmSetup.class, alarmSetup);
    }

    /**
     * alarmSetup is read in onCreate only, so there is nothing to load here.
     */
    @Override
    protected void onLoad() {

    }

    @Override
    protected void onRestore() {

    }
}
