/*
 * Works out, on each call, which countdown the main screen's timer strip shows and writes the
 * label, time and hint into MainActivity's timer views. The sleep countdown is computed first and
 * is then overwritten by the alarm countdown when an alarm is set. The inner refresh runnable
 * clears the pending flag and calls run again, so the chain continues on the activity's handler.
 * It ends on the first pass that finds no alarm setup or nothing to show.
 */
package com.mirabex.tunekast3.activities.utils;

import android.view.View;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.google.inject.Inject;

import java.util.Calendar;

import roboguice.RoboGuice;

/**
 * Keeps the main screen's timer strip up to date: the time left until the alarm starts, or else
 * the time left on the sleep timer. When the sleep timer runs out it pauses the radio and turns
 * the sleep timer off. While something is shown it refreshes itself every second; with nothing to
 * show it hides the strip and stops.
 */
public class TimerViewSetup implements Runnable {
	private static final long REFRESH_INTERVAL = 1000;

	private MainActivity activity;
	private boolean refreshPosted;

	@Inject
	private AudioUiController audioUiController;

	private final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			refreshPosted = false;
			TimerViewSetup.this.run();
		}
	};

	public TimerViewSetup(MainActivity activity) {
		this.activity = activity;
		// Injects audioUiController through the activity's injector; the field is null until this
		// line runs.
		RoboGuice.injectMembers(activity, this);
	}

	@Override
	public void run() {
		AlarmSetup alarmSetup = activity.getAlarmSetup();
		if (alarmSetup == null) {
			// With no alarm setup yet, nothing is shown or changed and no refresh is posted.
			return;
		}
		String label = null;
		String timer = null;
		String hint = null;

		// A value of -1 marks the sleep timer as off.
		if (alarmSetup.getShutdownDelay() != -1) {
			long left = alarmSetup.getShutdownDelay()
					- (Calendar.getInstance().getTimeInMillis() - alarmSetup.getShutdownSetTime());
			if (left <= 0) {
				audioUiController.onPauseRadio();
				// Turning the timer off and backing up the setup makes later passes skip this
				// branch instead of pausing the radio again.
				alarmSetup.setShutdownDelay(-1);
				activity.getStorageDAO().backupData(AlarmSetup.class, alarmSetup);
			} else {
				// Rounds up to whole seconds: 61500 ms left gives 62, passed to the format string
				// as 1 and 2.
				int seconds = (int) ((left + 999) / 1000);
				label = activity.getString(R.string.main_timer_shutdown_label);
				timer = String.format(activity.getString(R.string.main_timer_shutdown_timer), seconds / 60, seconds % 60);
				hint = activity.getString(R.string.main_timer_shutdown_hint);
			}
		}

		// The alarm countdown takes the strip when both are on, as in MainActivity.initializeTimerUi.
		if (alarmSetup.isAlarmSet() || alarmSetup.isAlarmSetExternal()) {
			Calendar now = Calendar.getInstance();
			Calendar alarm = Calendar.getInstance();
			alarm.set(Calendar.HOUR_OF_DAY, alarmSetup.getPreStartHour());
			alarm.set(Calendar.MINUTE, alarmSetup.getPreStartMinute());
			alarm.set(Calendar.SECOND, 0);
			alarm.set(Calendar.MILLISECOND, 0);
			// An alarm time that has already passed today counts for tomorrow: at 23:59:30 an
			// alarm at 00:00 is 30 s away, which rounds up to 1 minute.
			if (now.after(alarm)) {
				alarm.add(Calendar.DAY_OF_MONTH, 1);
			}
			// Whole minutes left, rounded up.
			long minutes = (alarm.getTimeInMillis() - now.getTimeInMillis() + 59999) / 60000;
			label = activity.getString(R.string.main_timer_alarm_label);
			timer = String.format(activity.getString(R.string.main_timer_alarm_timer), (int) (minutes / 60), (int) (minutes % 60));
			hint = activity.getString(R.string.main_timer_alarm_hint);
		}

		if (timer == null) {
			activity.timerLayout.setVisibility(View.GONE);
			return;
		}
		activity.timerLayout.setVisibility(View.VISIBLE);
		activity.timerTextLabel.setText(label);
		activity.timerTextTimer.setText(timer);
		activity.timerTextHint.setText(hint);
		// Only one refresh is pending at a time, however often the activity posts this runnable.
		if (!refreshPosted && activity.getHandler() != null) {
			refreshPosted = true;
			activity.getHandler().postDelayed(refresh, REFRESH_INTERVAL);
		}
	}
}
