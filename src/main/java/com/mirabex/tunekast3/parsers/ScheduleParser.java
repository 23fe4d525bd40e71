/*
 * Parses a station's weekly programme into a Schedule of Days, each holding its Items in feed
 * order. The outer loop reads each element of the required "days" array and the inner loop that
 * day's optional "items". Day, title, time and the two lines fall back to "", and two local-only
 * keys come from the stored copy. Any element that is not an object throws, so the schedule keeps
 * the days added before it and is not load-complete.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.Schedule;
import com.axhive.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The station's programme (getSchedule; getLocalSchedule asks the same url with sel=localTime,
 * lon, lat and lts, and gets the same form with the times in the listener's local time):
 * {"days":[{"day":"monday","title":"Monday, March 3",
 *           "items":[{"time":"06:00 AM","line1":"Morning Show","line2":"with Jane Doe"}, ...]},
 *          ...]}
 * "days" is required; within it every key is optional ("" when absent). "day" is the weekday's
 * name in lower case. Local only: internal_url, internal_title.
 */
public class ScheduleParser implements Parser<Schedule> {

    @Override
    public Schedule parse(String jsonData) {
        Schedule schedule = new Schedule();
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                schedule.setJsonData(jsonData);
                schedule.setUrl(jsonObject.optString("internal_url", ""));
                schedule.setTitle(jsonObject.optString("internal_title", ""));

                // getJSONArray throws when "days" is missing or is not an array; by then the url
                // and title are already set.
                JSONArray days = jsonObject.getJSONArray("days");
                // A reply with seven days, the first having three items, gives seven Days, the
                // first holding three Items in the same order.
                for (int i = 0; i < days.length(); i++) {
                    JSONObject dayObject = days.getJSONObject(i);
                    Schedule.Day day = new Schedule.Day();
                    day.setDay(dayObject.optString("day", ""));
                    day.setTitle(dayObject.optString("title", ""));
                    // A day without "items" is still added with no items, so the days keep the
                    // feed's order and count.
                    JSONArray items = dayObject.optJSONArray("items");
                    if (items != null) {
                        for (int j = 0; j < items.length(); j++) {
                            JSONObject itemObject = items.getJSONObject(j);
                            Schedule.Item item = new Schedule.Item();
                            item.setTime(itemObject.optString("time", ""));
                            item.setLine1(itemObject.optString("line1", ""));
                            item.setLine2(itemObject.optString("line2", ""));
                            day.addItem(item);
                        }
                    }
                    schedule.addDay(day);
                }
                schedule.setLoadComplete(true);
            } catch (JSONException e) {
                LogFactory.get().e(Schedule.class, "Schedule Parser error ", e);
            }
        }
        System.gc();
        return schedule;
    }
}
