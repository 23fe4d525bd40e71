/*
 * Keeps app-wide playback state for breaking news and pre-roll audio: per-run flags, request
 * states, alarm flags, and the last request times and intervals that decide when to request again.
 * Flags, times and intervals are saved as one JSON string in default shared preferences, but the
 * two state ints stay in memory only. The ad-flag, time and interval setters save at once; the
 * alarm, state and breaking-news-played setters wait for the next save.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.json.JSONObject;

/**
 * Guice keeps one instance per injector, so injected users share these fields.
 */
@Singleton
public class StateController {
		/**
		 * The isProcessing methods treat every value except NOT_REQUESTED and FINISHED as in
		 * progress.
		 */
		public static final int STATE_NOT_REQUESTED = 0;
		public static final int STATE_PROCESS_REQUEST = 1;
		public static final int STATE_RECEIVED = 2;
		public static final int STATE_FAIL_TO_RECEIVE = 3;
		public static final int STATE_PLAYING = 4;
		public static final int STATE_FINISHED = 6;
		public static final String SHARED_STATE_CONTROLLER_DATA = "SHARED_STATE_CONTROLLER_DATA";

		private int breakingNewsState = STATE_NOT_REQUESTED;
		private boolean adVideoDisplayed;
		private boolean breakingNewsPlayed;
		private boolean adAudioPlayed;
		private int preRollAudioState = STATE_NOT_REQUESTED;
		private boolean calledForAlarm;
		private boolean calledForPreAlarm;
		/**
		 * Compared with SystemClock.elapsedRealtime(), so callers must store times from that
		 * clock.
		 */
		private long lastRequestTimeOfBreakingNews = 0;
		private long lastRequestTimeOfPreRollAudio = 0;
		/**
		 * With -1 the isItTime checks pass whenever the elapsed difference is non-negative; load
		 * turns a missing key into 0.
		 */
		private long requestIntervalForBreakingNews = -1;
		private long requestIntervalForPreRollAudio = -1;
		private Context appContext;
		private SharedPreferences preferences;
		
		@Inject
		public StateController(Context context) {
			// Keeps the application context so the singleton holds no shorter-lived context.
			this.appContext = context.getApplicationContext();
			preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
		}
		
		/**
		 * Clears per-run flags and states and saves; alarm flags, times and intervals are kept.
		 */
		public void onStart() {
			adVideoDisplayed = false;
			breakingNewsPlayed = false;
			adAudioPlayed = false;
			setBreakingNewsState(STATE_NOT_REQUESTED);
			setPreRollAudioState(STATE_NOT_REQUESTED);
			save();
			
		}
		
		public int getBreakingNewsState() {
			return breakingNewsState;
		}

		public void setBreakingNewsState(int breakingNewsState) {
			this.breakingNewsState = breakingNewsState;
		}
		
		public int getPreRollAudioState() {
			return preRollAudioState;
		}

		public void setPreRollAudioState(int preRollAudioState) {
			this.preRollAudioState = preRollAudioState;
		}
		
		/**
		 * Same reset as onStart but without save, so preferences keep the old flags until the next
		 * save.
		 */
		public void clearOnResume () {
			adVideoDisplayed = false;
			breakingNewsPlayed = false;
			adAudioPlayed = false;
			setBreakingNewsState(STATE_NOT_REQUESTED);
			setPreRollAudioState(STATE_NOT_REQUESTED);
		}
		
		public void onAdVideoDisplayed() {
			adVideoDisplayed = true;
			save();
		}
		
		public boolean isAdVideoDisplayed() {
			return adVideoDisplayed;
		}
		
		
		public boolean isProcessingBreakingNews() {
			return !(breakingNewsState == STATE_FINISHED || breakingNewsState == STATE_NOT_REQUESTED);
		}
		
		public boolean isProcessingPreRollAudio() {
			return !(preRollAudioState == STATE_FINISHED || preRollAudioState == STATE_NOT_REQUESTED);
		}
		
		public void setCalledForAlarm(boolean calledForAlarm) {
			this.calledForAlarm = calledForAlarm;
		}
		
		public boolean isCalledForAlarm() {
			return calledForAlarm;
		}
		
		public boolean isStartedForAlarm() {
			return calledForAlarm || calledForPreAlarm;
		}
		
		public void setAudioAdPlayed(boolean isPlayed) {
			adAudioPlayed = isPlayed;
			save();
		}
			
		public boolean isAdAudioPlayed() {
			return adAudioPlayed;
		}

		public boolean isBreakingNewsPlayed() {
			return breakingNewsPlayed;
		}

		public void setBreakingNewsPlayed(boolean breakingNewsPlayed) {
			this.breakingNewsPlayed = breakingNewsPlayed;
		}
		
		public Context getAppContext() {
			return appContext;
		}

		/**
		 * Stores the context as given and reopens preferences for it, so later saves and loads use
		 * those.
		 */
		public void setAppContext(Context appContext) {
			this.appContext = appContext;
			preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
		}

		public boolean isCalledForPreAlarm() {
			return calledForPreAlarm;
		}

		public void setCalledForPreAlarm(boolean calledForPreAlarm) {
			this.calledForPreAlarm = calledForPreAlarm;
		}
		
		public void setLastRequestBreakingNewsTime(long lastRequestTimeOfBreakingNews) {
			this.lastRequestTimeOfBreakingNews = lastRequestTimeOfBreakingNews;
			save();
		}
		
		public void setLastRequestPreRollAudioTime(long lastRequestTimeOfPreRollAudio) {
			this.lastRequestTimeOfPreRollAudio = lastRequestTimeOfPreRollAudio;
			save();
		}
		
		public long getLastRequestBreakingNewsTime() {
			return lastRequestTimeOfBreakingNews;
		}
		
		public long getLastRequestPreRollAudioTime() {
			return lastRequestTimeOfPreRollAudio;
		}
		
		public void setUpdateIntervalForBreakingNews(long requestIntervalForBreakingNews) {
			this.requestIntervalForBreakingNews = requestIntervalForBreakingNews;
			save();
		}
		
		public long getRequestIntervalForBreakingNews() {
			return requestIntervalForBreakingNews;
		}
		
		public long getRequestIntervalForPreRollAudio() {
			return requestIntervalForPreRollAudio;
		}
		
		public void setUpdateIntervalForPreRollAudio(long requestIntervalForPreRollAudio) {
			this.requestIntervalForPreRollAudio = requestIntervalForPreRollAudio;
			save();
		}
		
		/**
		 * Example: last request 100000 ms, interval 60000 ms, clock 170000 ms gives 70000, so
		 * true; at 150000 ms it gives 50000, so false.
		 */
		public boolean isItTimeToBreakingNews() {
			return SystemClock.elapsedRealtime() - lastRequestTimeOfBreakingNews >= requestIntervalForBreakingNews;
		}
		
		public boolean isItTimeToPreRollAudio() {
			return SystemClock.elapsedRealtime() - lastRequestTimeOfPreRollAudio >= requestIntervalForPreRollAudio;
		}
		
		/**
		 * Commits every saved field under one key. If building the JSON fails, the initial empty
		 * string is written anyway; load then fails to parse it, logs, and keeps memory values.
		 */
		public void save() {
			String jsonStr="";
			try {
				JSONObject json = new JSONObject();
				json.put("adVideoDisplayed", adVideoDisplayed);
				json.put("adAudioPlayed", adAudioPlayed);
				json.put("breakingNewsPlayed", breakingNewsPlayed);
				json.put("calledForAlarm", calledForAlarm);
				json.put("calledForPreAlarm", calledForPreAlarm);
				json.put("lastBreakingNewsPlay", lastRequestTimeOfBreakingNews);
				json.put("lastPreRollAudioPlay", lastRequestTimeOfPreRollAudio);
				json.put("requestIntervalForBreakingNews", requestIntervalForBreakingNews);
				json.put("requestIntervalForPreRollAudio", requestIntervalForPreRollAudio);
				jsonStr = json.toString();
				LogFactory.get().i(StateController.class, "Saving state controller = " + jsonStr);
			} catch(Exception ex) {
				LogFactory.get().e(StateController.class, "Save state json error", ex);
			}
			
			preferences.edit().putString(SHARED_STATE_CONTROLLER_DATA, jsonStr).commit();
		}
		
		/**
		 * Restores only the breaking-news time and interval; missing keys become 0, and
		 * unparseable data is logged and changes nothing.
		 */
		public void loadBreakingNewsLastPlayed() {
			String jsonStr = preferences.getString(SHARED_STATE_CONTROLLER_DATA, "");
			LogFactory.get().i(StateController.class, "Loading breaking news last Played = " + jsonStr);
			try {
				JSONObject json = new JSONObject(jsonStr);
				lastRequestTimeOfBreakingNews = json.optLong("lastBreakingNewsPlay");
				requestIntervalForBreakingNews = json.optLong("requestIntervalForBreakingNews");
				
			} catch(Exception ex) {
				LogFactory.get().e(StateController.class, "Load json error", ex);
			}
		}
		
		/**
		 * Booleans default to false and times and intervals to 0 when a key is missing; parse
		 * failure is logged before any field changes.
		 */
		public void load() {
			String jsonStr = preferences.getString(SHARED_STATE_CONTROLLER_DATA, "");
			LogFactory.get().i(StateController.class, "Loading state controller = " + jsonStr);
			try {
				JSONObject json = new JSONObject(jsonStr);
				adVideoDisplayed = json.optBoolean("adVideoDisplayed", false);
				adAudioPlayed = json.optBoolean("adAudioPlayed", false);
				breakingNewsPlayed = json.optBoolean("breakingNewsPlayed", false);
				calledForAlarm = json.optBoolean("calledForAlarm", false);
				calledForPreAlarm = json.optBoolean("calledForPreAlarm", false);
				lastRequestTimeOfBreakingNews = json.optLong("lastBreakingNewsPlay");
				lastRequestTimeOfPreRollAudio = json.optLong("lastPreRollAudioPlay");
				requestIntervalForBreakingNews = json.optLong("requestIntervalForBreakingNews");
				requestIntervalForPreRollAudio = json.optLong("requestIntervalForPreRollAudio");
				
			} catch(Exception ex) {
				LogFactory.get().e(StateController.class, "Load json error", ex);
			}
		}
}
