/*
 * Fetches a schedule from the url in the intent and flattens it into one list of day headings and
 * programme rows. initializeSchedule colours the switcher, shows the indicator and makes either
 * the station-time or the local-time request; its callback stores the schedule with the url and
 * title and calls showSchedule, which rebuilds the rows and scrolls to today. onSave backs the
 * schedule up and onRestore reads it back, so a recreated screen takes its url and title from the
 * stored schedule.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.models.Schedule;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.axhive.logging.LogFactory;

import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import roboguice.inject.InjectView;

/**
 * Shows the station's programme day by day: a heading row for each day, then its programmes with
 * their start times, scrolled to today. The switcher asks for the times in the station's time or in
 * the listener's local time.
 */
public class ScheduleActivity extends BaseAdActivity {

	/**
	 * Background colours of the chosen and the other switcher button.
	 */
	private static final int SWITCHER_SELECTED_COLOR = 0xFF3A6EA5;
	private static final int SWITCHER_COLOR = 0xFF1E2A38;

	@InjectView(R.id.header_back_button)
	private Button headerBackButton;

	@InjectView(R.id.header_back_button_area)
	private View buttonArea;

	@InjectView(R.id.header_title_textview)
	private TextView titleTextView;

	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;

	@InjectView(R.id.schedule_station_time)
	private Button stationTimeButton;

	@InjectView(R.id.schedule_local_time)
	private Button localTimeButton;

	@InjectView(R.id.schedule_listview)
	private ListView scheduleListView;

	/**
	 * Set by the load callback or by onRestore.
	 */
	private Schedule schedule;

	private String url;

	private String title;

	/**
	 * Decides which request initializeSchedule makes; the buttons change it only when it differs,
	 * so tapping the side already chosen does nothing.
	 */
	private boolean isLocalTime = false;

	/** Schedule.Day headings followed by their Schedule.Item programmes. */
	private List<Object> rows = new ArrayList<Object>();

	private ArrayAdapter<Object> listAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the screen is recreated and the storage reports an empty restore for Schedule, the
		// screen closes instead of loading.
		if (savedInstanceState != null && storageDAO.hasEmptyRestore(Schedule.class)) {
			finish();
		} else {
			setContentView(R.layout.schedule_activity);

			if (savedInstanceState == null) {
				url = getIntent().getStringExtra("nxt_scrn_url");
				title = getIntent().getStringExtra("nxt_scrn_title");
			} else {
				url = schedule.getUrl();
				title = schedule.getTitle();
			}

			titleTextView.setText(title);
			makeTransparentListOnMotorola(scheduleListView);

			headerBackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			expandTouchArea(buttonArea, headerBackButton);

			stationTimeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isLocalTime) {
						isLocalTime = false;
						initializeSchedule();
					}
				}
			});
			localTimeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isLocalTime) {
						isLocalTime = true;
						initializeSchedule();
					}
				}
			});

			// The adapter must exist before initializeSchedule, whose callback notifies it.
			initializeListView();
			initializeSchedule();
		}
	}

	@Override
	protected void onSave() {
		super.onSave();
		storageDAO.backupData(Schedule.class, schedule);
	}

	@Override
	protected void onRestore() {
		super.onRestore();

		schedule = storageDAO.restoreData(Schedule.class);

		if (!audioUiController.isInited()) {
			StationProfile stationProfile = storageDAO.restoreDataFromTempWithParam(StationProfile.class,
					StationLoaderHelper.getLastStationProfileKey(this), false);
			audioUiController.initialize(getApplicationContext(), stationProfile.getStreamUrls(),
					stationProfile.getPrerollAudioUrl(), stationProfile.getBreakingNewsUrl());
		}
	}

	private void initializeSchedule() {
		// The chosen side gets the selected colour.
		stationTimeButton.setBackgroundColor(isLocalTime ? SWITCHER_COLOR : SWITCHER_SELECTED_COLOR);
		localTimeButton.setBackgroundColor(isLocalTime ? SWITCHER_SELECTED_COLOR : SWITCHER_COLOR);
		// Every switch reloads from the server, and the old rows stay until new data arrives.
		showIndicator(indicatorImageView);

		DataCallback<Schedule> callback = new DataCallback<Schedule>() {

			@Override
			public void onReady(Schedule data) {
				// Kept on the schedule so that onSave backs them up for a recreated screen.
				data.setUrl(url);
				data.setTitle(title);
				schedule = data;

				hideIndicator(indicatorImageView);
				showSchedule();
			}

			@Override
			public void onTimeout(SocketTimeoutException exception) {
				LogFactory.get().e(ScheduleActivity.class, "getSchedule - timeout exception", exception);
				hideIndicator(indicatorImageView);
				// Only a timeout is shown to the user; other errors are just logged, and the old
				// list stays.
				Toast.makeText(ScheduleActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onError(Exception exception) {
				LogFactory.get().e(ScheduleActivity.class, "getSchedule error", exception);
				hideIndicator(indicatorImageView);
			}
		};

		if (isLocalTime) {
			LocationPair location = locationProvider.getLastestLocationPair();
			// Without a known location, empty strings are sent as longitude and latitude.
			String longitude = location == null ? "" : location.getLon();
			String latitude = location == null ? "" : location.getLat();
			// The listener's wall-clock time in seconds since 1970 (UTC time plus the device's zone
			// offset), from which the server tells the listener's time zone.
			long now = System.currentTimeMillis();
			// E.g. at 12:00:00 UTC with a zone offset of +2 h, the stamp is the seconds count of
			// 14:00:00; the integer division drops the milliseconds.
			String localTimeStamp = Long.toString((now + TimeZone.getDefault().getOffset(now)) / 1000);
			mirabexHttpUtils.getLocalSchedule(url, longitude, latitude, localTimeStamp, handlerWrapper, callback);
		} else {
			mirabexHttpUtils.getSchedule(url, handlerWrapper, callback);
		}
	}

	private void showSchedule() {
		// Today's weekday in English lower case, e.g. "monday", compared with each day's getDay();
		// if no day matches, the list starts at the top.
		String today = new SimpleDateFormat("EEEE", Locale.US).format(new Date()).toLowerCase(Locale.US);
		int todayPosition = 0;

		rows.clear();
		for (Schedule.Day day : schedule.getDays()) {
			if (today.equals(day.getDay())) {
				// Taken before the day is added, so this is the position of that day's heading;
				// e.g. a first day with 3 programmes puts the second heading at 4.
				todayPosition = rows.size();
			}
			rows.add(day);
			rows.addAll(day.getItems());
		}
		listAdapter.notifyDataSetChanged();
		scheduleListView.setSelection(todayPosition);
	}

	private void initializeListView() {
		listAdapter = new ArrayAdapter<Object>(this, R.layout.schedule_list_item, 0, rows) {

			@Override
			public int getViewTypeCount() {
				return 2;
			}

			@Override
			public int getItemViewType(int position) {
				// Headings are type 0 and programmes type 1, matching the count of 2, so a
				// recycled view always has the layout its row needs.
				return rows.get(position) instanceof Schedule.Day ? 0 : 1;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Object row = rows.get(position);
				View view = convertView;
				if (row instanceof Schedule.Day) {
					if (view == null) {
						view = getLayoutInflater().inflate(R.layout.schedule_header_item, null);
					}
					Schedule.Day day = (Schedule.Day) row;
					((TextView) view.findViewById(R.id.item_text_left)).setText(TextUtils.isEmpty(day.getTitle()) ? day.getDay() : day.getTitle());
				} else {
					if (view == null) {
						view = getLayoutInflater().inflate(R.layout.schedule_list_item, null);
					}
					Schedule.Item item = (Schedule.Item) row;
					((TextView) view.findViewById(R.id.item_text_left)).setText(item.getTime());
					// The second line is added only when it is present.
					String text = TextUtils.isEmpty(item.getLine2()) ? item.getLine1() : item.getLine1() + "\n" + item.getLine2();
					((TextView) view.findViewById(R.id.item_text_right)).setText(text);
				}
				return view;
			}
		};
		scheduleListView.setAdapter(listAdapter);
	}
}
