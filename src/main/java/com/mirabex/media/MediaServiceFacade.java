/*
 * Wraps MediaServiceAccessor in a singleton and adds fail-over across a list of urls. Most calls
 * are synchronized and pass straight to the accessor, while CLib play requests go out on a new
 * thread through internalPlay. initialize must run first: it builds the accessor and registers a
 * receiver for ERROR_NOTIFY_ACTION broadcasts. When the last play(List...) left more than one url,
 * each such broadcast uses up an attempt or drops the head url, then schedules a delayed replay on
 * the reconnect thread. Otherwise the receiver broadcasts ERROR_NOTIFY_STOP_ACTION, and stop
 * cancels any pending replay before stopping the player.
 */
package com.mirabex.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

@Singleton
public class MediaServiceFacade {

	/**
	 * Action the receiver listens for. Its intent carries the ERROR_NOTIFY_CONTEXT,
	 * ERROR_NOTIFY_SHOW_NOTIFY and ERROR_NOTIFY_PLAY_CONTEXT extras, and ERROR_NOTIFY_STOP_ACTION
	 * is sent when fail-over gives up or a pending replay is cancelled.
	 */
	public static final String ERROR_NOTIFY_ACTION = "com.mirabex.tunekast3.errornotify";
	public static final String ERROR_NOTIFY_STOP_ACTION = "com.mirabex.tunekast3.errorNotifyStop";
	public static final String ERROR_NOTIFY_URL = "error url";
	public static final String ERROR_NOTIFY_PLAY_CONTEXT = "error play context";
	public static final String ERROR_NOTIFY_CONTEXT = "error context";
	public static final String ERROR_NOTIFY_SHOW_NOTIFY = "error show notify";

	
	/**
	 * Replays of the head url, one per error broadcast, before the receiver moves on to the next
	 * url in urlList.
	 */
	private static final int ATTEMPTS = 2;
	/**
	 * Milliseconds the reconnect thread sleeps before it replays.
	 */
	private static final int RECONNECT_WAIT_PERIOD = 4000;
	
	private Handler handler;
	private Context context;
	private MediaServiceAccessor serviceAccessor;
	
	private BroadcastReceiver broadcastReceiver;
	private boolean isBroadcastRegistered = false;
	
	/**
	 * Pending delayed replay; it is replaced, interrupted and cleared only under
	 * reconnectThreadLockObject.
	 */
	protected Thread reconnectThread = null;
	
	private Object reconnectThreadLockObject = new Object();
	
	/**
	 * True from the moment the receiver starts a replay until that thread ends, so stop takes
	 * reconnectThreadLockObject only when a replay may be pending.
	 */
	private boolean reconnectThreadActive = false;
	private Object reconnectThreadActiveLockObject = new Object();	
	
	@Inject
	private IMediaPreferences mediaPreferences;
	@Inject
	private IMediaNotifications mediaNotifications;

	/**
	 * Set by play(List...) and cleared by the single-url play; the receiver removes failed urls
	 * from its head.
	 */
	private List<String> urlList;
	/**
	 * Attempts left for the head url of urlList; reset to ATTEMPTS for each new list and each time
	 * the head url is dropped.
	 */
	private int attempts = ATTEMPTS;
	
	/**
	 * May be called more than once. The handler, accessor and receiver are created only on the
	 * first call. The application context is stored, so the receiver is unregistered from the
	 * context it was registered on, whichever context a later call passes.
	 */
	public void initialize(Context context) {
		this.context = context.getApplicationContext();
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		if (serviceAccessor == null) {
			serviceAccessor = new MediaServiceAccessor(context);
			// Preferences and notifications are handed to the accessor only once it reports ready.
			isServiceReadyAsync(new Runnable() {
				
				@Override
				public void run() {
					if (serviceAccessor.isReady()) {
						serviceAccessor.setMediaPreferences(mediaPreferences);
						serviceAccessor.setMediaNotifications(mediaNotifications);
					}
				}
			}, handler);
		}		
		registerReceiver();
	}

	
	private void registerReceiver() {
		if (!isBroadcastRegistered) {
			// Registered on the stored application context; the flag keeps a repeated initialize
			// from registering twice, and onDestroy clears it.
			context.registerReceiver(getBroadcastReceiver(), new IntentFilter(ERROR_NOTIFY_ACTION));
			isBroadcastRegistered = true;
		}
	}
	
	/**
	 * Built once and reused, so onDestroy unregisters the same instance that was registered.
	 */
	private BroadcastReceiver getBroadcastReceiver() {
		if (broadcastReceiver == null) {
			broadcastReceiver = new BroadcastReceiver() {				
				@Override
				public void onReceive(Context context, Intent intent) {
					
					LogFactory.get().e(MediaServiceFacade.class, "In reciver with attempts = " + attempts);					
					// Fail-over needs at least two urls. With one or none left, or after a
					// single-url play, the error ends playback with the stop broadcast.
					if (MediaServiceFacade.this.urlList != null && MediaServiceFacade.this.urlList.size() > 1) {
						// Missing extras fall back to failure context 0, no notification message
						// and a null play context.
						final int failureContextForPlay = intent.getIntExtra(ERROR_NOTIFY_CONTEXT, 0);
						final boolean showNotificationMessage = intent.getBooleanExtra(ERROR_NOTIFY_SHOW_NOTIFY, false);
						final String playContext = intent.getStringExtra(ERROR_NOTIFY_PLAY_CONTEXT);
						
						// Example with urls A, B, C: errors one and two replay A, taking attempts
						// from 2 to 1 to 0. Error three finds 0, resets to 2, drops A, and replays
						// B with 1 left.
						if (MediaServiceFacade.this.attempts == 0) {
							MediaServiceFacade.this.attempts = ATTEMPTS;
							MediaServiceFacade.this.urlList.remove(0);
						}
						
						MediaServiceFacade.this.attempts --;
						
						// Captured as final, so the delayed replay plays the url chosen for this
						// error.
						final String url = urlList.get(0); 
						LogFactory.get().e(MediaServiceFacade.class, "Stream url " + url + " try start again");
						
						synchronized (reconnectThreadLockObject)
						{
							// A replay still waiting from an earlier error is dropped. It is joined,
							// so that its end cannot clear the active flag of the new one.
							if (reconnectThread != null)
							{
								reconnectThread.interrupt();
								try { reconnectThread.join(); } catch (InterruptedException e) {}
							}
							setReconnectThreadActive(true);
							reconnectThread = new Thread(new Runnable()
							{
								public void run()
								{
									try
									{
										// An interrupt before or during the sleep means a newer
										// error or a stop cancelled this replay, so nothing is
										// played.
										if (Thread.interrupted())
											return;
										
										try
										{
											Thread.sleep(RECONNECT_WAIT_PERIOD);
										}
										catch (InterruptedException e)
										{
											return;
										}
										
										if (Thread.interrupted())
											return;
										
										internalPlay(playContext, url, failureContextForPlay, showNotificationMessage);
									}
									finally
									{
										// Runs on every exit path, cancellation included, so a
										// cancelled replay never leaves the flag set.
										setReconnectThreadActive(false);
									}
								}
							}, "reconnect");
							
							reconnectThread.start();
						}
						
					}					
					else {
						LogFactory.get().e(MediaServiceFacade.class, "In receiver in else branch");					
						context.sendBroadcast(new Intent(ERROR_NOTIFY_STOP_ACTION));
					}					
				}
			};
		}
		return broadcastReceiver;
	}
	
	
	public synchronized String getUrl() {
		return serviceAccessor.getUrl();
	}
	
	/**
	 * getDefaultPlayContext may throw RemoteException; the exception is logged and nothing is
	 * played. The other overloads that read the default play context behave the same.
	 */
	public synchronized void play(String url, boolean showNotificationMessage) {
		try {
			play(mediaPreferences.getDefaultPlayContext(), url, showNotificationMessage);
		} catch (RemoteException e) {
			LogFactory.get().e(MediaServiceFacade.class, "Can't execute method", e);
		}
	}
	
	public synchronized void play(String url, int context, boolean showNotificationMessage) {
		try {
			play(mediaPreferences.getDefaultPlayContext(), url, context, showNotificationMessage);
		} catch (RemoteException e) {
			LogFactory.get().e(MediaServiceFacade.class, "Can't execute method", e);
		}
	}
	
	public synchronized void play(
		final String playContext, 
		final String url, 		
		boolean showNotificationMessage)
	{
		// Failure context defaults to 0, the same default the receiver uses for a missing extra.
		play(playContext, url, 0, showNotificationMessage);
	}
	
	/**
	 * Resets the attempt budget for the new list and plays its first url; an empty list makes
	 * get(0) throw IndexOutOfBoundsException.
	 */
	public synchronized void play(List<String> urlList, int context, boolean showNotificationMessage) {
		try {
			this.urlList = urlList;
			this.attempts = ATTEMPTS;
			internalPlay(mediaPreferences.getDefaultPlayContext(), urlList.get(0), context, showNotificationMessage);
		} catch (RemoteException e) {
			LogFactory.get().e(MediaServiceFacade.class, "Can't execute method", e);
		}
	}
	
	/**
	 * A single url has no other url to fail over to, so the list of an earlier play is dropped.
	 */
	public synchronized void play(final String playContext, final String url, int context, boolean showNotificationMessage) {
		this.urlList = null;
		internalPlay(playContext, url, context, showNotificationMessage);
	}
	
	/**
	 * playCLib runs on a new thread for each call, so the caller does not block on the service
	 * call. Not synchronized: the reconnect thread calls it while stop may hold the lock and join
	 * that thread.
	 */
	public void internalPlay(final String playContext, final String url, int context, boolean showNotificationMessage) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				LogFactory.get().e(MediaServiceFacade.class, "in internal Play");
				serviceAccessor.playCLib(playContext, url, context, showNotificationMessage);
			}
		}, "internalPlay").start();
	}
	
	public synchronized void playNative(String url, int position, boolean showNotificationMessage) {
		try {
			playNative(mediaPreferences.getDefaultPlayContext(), url, position, showNotificationMessage);
		} catch (RemoteException e) {
			LogFactory.get().e(MediaServiceFacade.class, "Can't execute method", e);
		}		
	}
	
	
	public synchronized void playNative(String playContext, String url, int position, boolean showNotificationMessage) {
		// Native playback defaults to context 1, unlike the 0 used by the CLib play overloads.
		playNative(playContext, url, position, 1, showNotificationMessage);
	}
	
	public synchronized void playNative(String playContext, String url, int position, int context, boolean showNotificationMessage) {
		serviceAccessor.playNative(playContext, url, position, context, showNotificationMessage);
	}
	
	public synchronized boolean isReady() {
		return serviceAccessor.isReady();
	}
	
	public synchronized void stop(boolean showNotificationMessage) {
		// A pending replay is cancelled first, so it cannot restart playback after this stop.
		stopReconnectThreadAndNotify();
		LogFactory.get().i(MediaServiceFacade.class, "stopping CLib Player");
		serviceAccessor.stopCLib(showNotificationMessage);
	}

	/**
	 * Sends ERROR_NOTIFY_STOP_ACTION only when a replay thread was still alive and had to be
	 * cancelled. The join waits for that thread's finally block to clear the active flag.
	 */
	private void stopReconnectThreadAndNotify()
	{
		if (isReconnectThreadActive())
		{
			synchronized (reconnectThreadLockObject)
			{
				if (reconnectThread != null && reconnectThread.isAlive())
				{
					LogFactory.get().i(MediaServiceFacade.class, "stopping reconnectThread");
					reconnectThread.interrupt();
					try {reconnectThread.join(); } catch(InterruptedException e) 
					{
						LogFactory.get().e(MediaPlayerService.class, "reconnectThread stop is interruped", e);
					}
					reconnectThread = null;
					context.sendBroadcast(new Intent(MediaServiceFacade.ERROR_NOTIFY_STOP_ACTION));
				}				
			}
		}
	}
	
	/**
	 * Same cancellation as stop(boolean), then passes stopContext to the accessor.
	 */
	public synchronized void stop(int stopContext, boolean showNotificationMessage)
	{
		stopReconnectThreadAndNotify();
		LogFactory.get().i(MediaPlayerService.class, "stopping CLib Player");
		serviceAccessor.stopCLib(stopContext, showNotificationMessage);
	}
	
	public synchronized void pauseNative(boolean showNotificationMessage) {
		serviceAccessor.pause(showNotificationMessage);
	}
	
	public synchronized void resumeNative(boolean showNotificationMessage) {
		serviceAccessor.resume(showNotificationMessage);
	}
	
	public synchronized void stopNative(boolean showNotificationMessage) {
		serviceAccessor.stopNative(showNotificationMessage);
	}
	
	public synchronized void stopNative(int stopContext, boolean showNotificationMessage)
	{
		serviceAccessor.stopNative(stopContext, showNotificationMessage);
	}	
	
	public synchronized int getState() {
		// -1 until initialize has created the accessor; getType and getContext follow the same
		// rule.
		return serviceAccessor != null ? serviceAccessor.state() : -1;
	}

	public synchronized int getType() {
		return serviceAccessor != null ? serviceAccessor.getType() : -1;
	}
	
	public synchronized int getContext() {
		return serviceAccessor != null ? serviceAccessor.getContext() : -1;
	}	
	
	public void notifySongChanged(final String songChanged) {
		serviceAccessor.notifySongChanged(songChanged);
	}
	
	public synchronized boolean isWorking() {
		return serviceAccessor.isWorking();
	}
	
	public synchronized int getNativePosition() {
		return serviceAccessor.getPosition();
	}
	
	public synchronized int getNativeDuration() {
		return serviceAccessor.getDuration();
	}
	
	public synchronized void seekNative(int msec)
	{
		serviceAccessor.seek(msec);
	}
	
	/**
	 * Before initialize there is no player to wait for (getState() gives -1), so the listener is
	 * posted at once.
	 */
	public void isReadyAsync(
		Runnable readyListener,
		Handler handler)
	{
		if (serviceAccessor == null)
			handler.post(readyListener);
		else
			serviceAccessor.isReadyAsync(readyListener, handler);
	}

	/**
	 * Unlike isReadyAsync, this needs initialize to have created the accessor; initialize itself
	 * uses it to hand over preferences.
	 */
	public void isServiceReadyAsync(
		Runnable readyListener,
		Handler handler)
	{
		serviceAccessor.isServiceReadyAsync(readyListener, handler);
	}
	
	/**
	 * Unregisters from the stored application context, matching registerReceiver, so a later
	 * initialize registers again.
	 */
	public void onDestroy() {
		if (isBroadcastRegistered) {
			context.unregisterReceiver(getBroadcastReceiver());
			isBroadcastRegistered = false;
		}
		serviceAccessor.onDestroy();
	}
	
	/**
	 * Uses its own lock, so the flag can be read without waiting on reconnectThreadLockObject,
	 * which the receiver holds while it joins an old replay.
	 */
	public void setReconnectThreadActive(boolean reconnectThreadActive)
	{
		synchronized (reconnectThreadActiveLockObject)
		{
			this.reconnectThreadActive = reconnectThreadActive;
		}
	}
	
	public boolean isReconnectThreadActive()
	{
		synchronized (reconnectThreadActiveLockObject)
		{
			return reconnectThreadActive;
		}
	}
}
