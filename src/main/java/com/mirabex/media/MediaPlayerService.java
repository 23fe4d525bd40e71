/*
 * Both players go through the same cycle. A play call first stops whatever plays, and begin
 * records the new url and context, takes audio focus and shows or hides the notification; end
 * releases focus and the notification again. Every public method and every player or focus
 * callback holds the service lock, and callbacks compare their player with the current one, so
 * events from a replaced or stopped player are ignored. Preferences must be set before playCLib,
 * which reads the buffer sizes from them, and without notifications nothing is shown. LocalBinder
 * hands the service object itself to clients in the same process.
 */
package com.mirabex.media;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.axhive.logging.LogFactory;

/**
 * In-process player service, started and bound through MediaServiceAccessor. "CLib" is the live
 * stream through StreamPlayer; "Native" is android.media.MediaPlayer for episodes, pre-roll ads and
 * breaking news. Every change is broadcast as com.mirabex.MediaPlayerService.* with the play
 * context ("context") and, on stops, the stop context ("stop_context"). It runs in the foreground
 * with its notification while playing with showNotificationMessage.
 * <p>
 * States: 0 stopped, 1 playing, 2 buffering, 3 paused. Stop contexts: 0 user, 1 end, 2 interrupt,
 * 3 error.
 */
public class MediaPlayerService extends Service
{
	/**
	 * Every broadcast action begins with this prefix, e.g. StartCLib becomes
	 * com.mirabex.MediaPlayerService.StartCLib.
	 */
	private static final String ACTION_PREFIX = "com.mirabex.MediaPlayerService.";
	/**
	 * Used for every startForeground, so each show replaces the same notification.
	 */
	private static final int NOTIFICATION_ID = 1;

	public static final int STATE_STOPPED = 0;
	public static final int STATE_PLAYING = 1;
	public static final int STATE_BUFFERING = 2;
	public static final int STATE_PAUSED = 3;

	public static final int TYPE_NONE = 0;
	public static final int TYPE_CLIB = 1;
	public static final int TYPE_NATIVE = 2;

	public static final int STOP_BY_USER = 0;
	public static final int STOP_BY_END = 1;
	public static final int STOP_BY_INTERRUPT = 2;
	public static final int STOP_BY_ERROR = 3;

	private final IBinder binder = new LocalBinder();
	private IMediaPreferences mediaPreferences;
	private IMediaNotifications mediaNotifications;
	private AudioManager audioManager;

	/**
	 * Stopped between plays; begin sets buffering and player callbacks move it on from there.
	 */
	private int state = STATE_STOPPED;
	/**
	 * Keeps the last player's type after a stop, so the stop calls check state as well.
	 */
	private int type = TYPE_NONE;
	/**
	 * The play context sent with every broadcast; after a stop it still holds the last play's
	 * value.
	 */
	private int context = 0;
	private String url;
	private String playContext;
	private boolean showNotificationMessage;
	/**
	 * True while startForeground is in effect; hideNotification calls stopForeground only then.
	 */
	private boolean foreground = false;
	/**
	 * Replaces the preference message in the notification; begin clears it for each new play.
	 */
	private String songTitle;

	private StreamPlayer streamPlayer;
	private MediaPlayer mediaPlayer;
	/**
	 * Seek offset in ms, applied in onPrepared.
	 */
	private int startPosition;

	public class LocalBinder extends Binder
	{
		public MediaPlayerService getService()
		{
			return MediaPlayerService.this;
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// If the process is killed, the system does not recreate the service on its own.
		return START_NOT_STICKY;
	}

	@Override
	public synchronized void onDestroy()
	{
		// Both players are torn down without stop broadcasts, unlike in stopCLib and stopNative;
		// end then drops audio focus and the notification.
		if (streamPlayer != null)
		{
			streamPlayer.stop();
			streamPlayer = null;
		}
		releaseNative();
		end();
		super.onDestroy();
	}

	public synchronized void setMediaPreferences(IMediaPreferences mediaPreferences)
	{
		this.mediaPreferences = mediaPreferences;
	}

	public synchronized void setMediaNotifications(IMediaNotifications mediaNotifications)
	{
		this.mediaNotifications = mediaNotifications;
	}

	// ---------------------------------------------------------------------------------------
	// CLib: the live stream
	// ---------------------------------------------------------------------------------------

	public synchronized void playCLib(String playContext, String url, int context, boolean showNotificationMessage)
	{
		// The stop broadcast goes out under the old play's context, because begin has not yet
		// replaced it.
		stopCurrent(STOP_BY_INTERRUPT);
		try
		{
			// If the buffer sizes can't be read, nothing plays and nothing is broadcast for this
			// url, though the previous play is already stopped.
			streamPlayer = new StreamPlayer(this, url, mediaPreferences.getTotalBufferSize(), mediaPreferences.getBufferResumeDownloadSize(),
					mediaPreferences.getBufferStartPlaySize(), streamListener);
		}
		catch (RemoteException e)
		{
			LogFactory.get().e(MediaPlayerService.class, "Can't read buffer settings", e);
			return;
		}
		// begin comes before the broadcast, so the broadcast carries the new context.
		begin(TYPE_CLIB, playContext, url, context, showNotificationMessage);
		broadcast("BufferingCLib");
		// Started last, when streamPlayer, state and the broadcast are already in place for its
		// callbacks.
		streamPlayer.start();
	}

	public synchronized void stopCLib(int stopContext, boolean showNotificationMessage)
	{
		// A second stop, or a stop while a native player is current, does nothing.
		if (type != TYPE_CLIB || state == STATE_STOPPED)
			return;
		// Cleared before end, so later callbacks from this player fail the identity check.
		streamPlayer.stop();
		streamPlayer = null;
		end();
		broadcast("StopCLib", stopContext);
	}

	private final StreamPlayer.Listener streamListener = new StreamPlayer.Listener()
	{
		@Override
		public void onBuffering(StreamPlayer player)
		{
			synchronized (MediaPlayerService.this)
			{
				// A player replaced by a newer play can still call back; the identity check drops
				// its events.
				if (player == streamPlayer)
				{
					state = STATE_BUFFERING;
					broadcast("BufferingCLib");
				}
			}
		}

		@Override
		public void onStarted(StreamPlayer player)
		{
			synchronized (MediaPlayerService.this)
			{
				if (player == streamPlayer)
				{
					state = STATE_PLAYING;
					broadcast("StartCLib");
				}
			}
		}

		@Override
		public void onReconnected(StreamPlayer player)
		{
			synchronized (MediaPlayerService.this)
			{
				if (player == streamPlayer)
					broadcast("ReconnectedStream");
			}
		}

		@Override
		public void onFinished(StreamPlayer player, boolean error)
		{
			synchronized (MediaPlayerService.this)
			{
				if (player != streamPlayer)
					return;
				// The player ended on its own, so it is only dropped, not stopped.
				streamPlayer = null;
				end();
				// Stop context 3 on error and 1 on a normal end.
				broadcast("StopCLib", error ? STOP_BY_ERROR : STOP_BY_END);
				if (error)
				{
					// MediaServiceFacade retries this url or goes on to the next one.
					Intent intent = new Intent(MediaServiceFacade.ERROR_NOTIFY_ACTION);
					intent.putExtra(MediaServiceFacade.ERROR_NOTIFY_CONTEXT, context);
					intent.putExtra(MediaServiceFacade.ERROR_NOTIFY_SHOW_NOTIFY, showNotificationMessage);
					intent.putExtra(MediaServiceFacade.ERROR_NOTIFY_PLAY_CONTEXT, playContext);
					intent.putExtra(MediaServiceFacade.ERROR_NOTIFY_URL, url);
					sendBroadcast(intent);
				}
			}
		}
	};

	// ---------------------------------------------------------------------------------------
	// Native: android.media.MediaPlayer
	// ---------------------------------------------------------------------------------------

	/**
	 * @param position start offset in ms
	 */
	public synchronized void playNative(String playContext, String url, int position, int context, boolean showNotificationMessage)
	{
		stopCurrent(STOP_BY_INTERRUPT);
		begin(TYPE_NATIVE, playContext, url, context, showNotificationMessage);
		startPosition = position;
		// A new MediaPlayer for each play; the listener compares against it, so a released
		// player's late events are ignored.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(nativeListener);
		mediaPlayer.setOnCompletionListener(nativeListener);
		mediaPlayer.setOnErrorListener(nativeListener);
		mediaPlayer.setOnBufferingUpdateListener(nativeListener);
		// Buffering is broadcast before preparing, so an immediate failure is followed by
		// StopNative with stop context 3.
		broadcast("BufferingNative");
		try
		{
			mediaPlayer.setDataSource(url);
			// Preparation runs in the background and ends in onPrepared or onError.
			mediaPlayer.prepareAsync();
		}
		catch (Exception e)
		{
			LogFactory.get().e(MediaPlayerService.class, "Can't play " + url, e);
			finishNative(STOP_BY_ERROR);
		}
	}

	public synchronized void stopNative(int stopContext, boolean showNotificationMessage)
	{
		if (type != TYPE_NATIVE || state == STATE_STOPPED)
			return;
		finishNative(stopContext);
	}

	public synchronized void pause(boolean showNotificationMessage)
	{
		// Only a started native player pauses; the live stream is not paused here, and calls in
		// other states are ignored.
		if (type == TYPE_NATIVE && state == STATE_PLAYING)
		{
			mediaPlayer.pause();
			state = STATE_PAUSED;
			broadcast("PauseNative");
		}
	}

	public synchronized void resume(boolean showNotificationMessage)
	{
		if (type == TYPE_NATIVE && state == STATE_PAUSED)
		{
			mediaPlayer.start();
			state = STATE_PLAYING;
			broadcast("ResumeNative");
		}
	}

	/**
	 * @return ms, 0 unless a native player is playing or paused
	 */
	public synchronized int getPosition()
	{
		// MediaPlayer is read only after onPrepared has started it, so a preparing or released
		// player is never asked.
		return isNativeStarted() ? mediaPlayer.getCurrentPosition() : 0;
	}

	/**
	 * @return ms, 0 unless a native player is playing or paused
	 */
	public synchronized int getDuration()
	{
		return isNativeStarted() ? mediaPlayer.getDuration() : 0;
	}

	public synchronized void seek(int msec)
	{
		// Seeks before start are ignored; a start offset goes in through playNative's position
		// instead.
		if (isNativeStarted())
			mediaPlayer.seekTo(msec);
	}

	private boolean isNativeStarted()
	{
		return type == TYPE_NATIVE && (state == STATE_PLAYING || state == STATE_PAUSED);
	}

	private void finishNative(int stopContext)
	{
		// Releases the player first; end then clears the state and focus, and the broadcast
		// carries the play's context, which end does not clear.
		releaseNative();
		end();
		broadcast("StopNative", stopContext);
	}

	private void releaseNative()
	{
		if (mediaPlayer != null)
		{
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * One listener for every MediaPlayer; it tells the current player from old ones by identity.
	 */
	private final NativeListener nativeListener = new NativeListener();

	private class NativeListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
			MediaPlayer.OnBufferingUpdateListener
	{
		@Override
		public void onPrepared(MediaPlayer mp)
		{
			synchronized (MediaPlayerService.this)
			{
				if (mp != mediaPlayer)
					return;
				// Seeks before starting so playback begins at the offset; 0 or less starts at the
				// beginning.
				if (startPosition > 0)
					mp.seekTo(startPosition);
				mp.start();
				state = STATE_PLAYING;
				broadcast("StartNative");
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp)
		{
			synchronized (MediaPlayerService.this)
			{
				if (mp == mediaPlayer)
					finishNative(STOP_BY_END);
			}
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			synchronized (MediaPlayerService.this)
			{
				// Logged for every player, current or not.
				LogFactory.get().e(MediaPlayerService.class, "MediaPlayer error " + what + "/" + extra + " url=" + url);
				if (mp == mediaPlayer)
					finishNative(STOP_BY_ERROR);
			}
			// Returning true marks the error as handled, so MediaPlayer does not also call
			// onCompletion and the play is not reported as a normal end.
			return true;
		}

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent)
		{
			synchronized (MediaPlayerService.this)
			{
				if (mp != mediaPlayer)
					return;
				// Carries BufferPercent, 0 to 100, and no context extra, unlike the other
				// broadcasts.
				Intent intent = new Intent(ACTION_PREFIX + "BufferingUpdate");
				intent.putExtra("BufferPercent", percent);
				sendBroadcast(intent);
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// State
	// ---------------------------------------------------------------------------------------

	public synchronized int getState()
	{
		return state;
	}

	public synchronized int getType()
	{
		return type;
	}

	/**
	 * @return play context: 0 stream, 1 episode, 2 pre-roll ad, 4 breaking news
	 */
	public synchronized int getContext()
	{
		return context;
	}

	/**
	 * @return the current or last url
	 */
	public synchronized String getUrl()
	{
		return url;
	}

	public synchronized boolean isWorking()
	{
		// True while buffering, playing or paused.
		return state != STATE_STOPPED;
	}

	/**
	 * Shows the title in the playback notification, while it is shown.
	 */
	public synchronized void notifySongChanged(String songTitle)
	{
		this.songTitle = songTitle;
		// When no notification is shown, the title is only stored, and begin clears it on the next
		// play.
		if (foreground)
			showNotification();
	}

	/**
	 * Stops what plays now, with a stop broadcast.
	 */
	private void stopCurrent(int stopContext)
	{
		// Only the current type's stop runs; each stop returns at once when nothing plays.
		if (type == TYPE_CLIB)
			stopCLib(stopContext, false);
		else if (type == TYPE_NATIVE)
			stopNative(stopContext, false);
	}

	private void begin(int type, String playContext, String url, int context, boolean showNotificationMessage)
	{
		this.type = type;
		this.playContext = playContext;
		this.url = url;
		this.context = context;
		this.showNotificationMessage = showNotificationMessage;
		songTitle = null;
		state = STATE_BUFFERING;
		// Requested for every play; a later loss stops playback through focusListener.
		audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		// A play without a notification drops foreground state left over from an earlier play.
		if (showNotificationMessage)
			showNotification();
		else
			hideNotification();
	}

	private void end()
	{
		state = STATE_STOPPED;
		// Focus is given up on every stop, even when a new play follows at once in the same call.
		audioManager.abandonAudioFocus(focusListener);
		hideNotification();
	}

	/**
	 * Another player or a call took the audio output: stop context 2.
	 */
	private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener()
	{
		@Override
		public void onAudioFocusChange(int focusChange)
		{
			// A transient loss, such as a call, also stops playback rather than pausing it;
			// ducking losses are ignored and playback goes on.
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
			{
				// Focus callbacks take the same lock as the play methods, so a stop never
				// interleaves with a play.
				synchronized (MediaPlayerService.this)
				{
					stopCurrent(STOP_BY_INTERRUPT);
				}
			}
		}
	};

	private void broadcast(String action)
	{
		Intent intent = new Intent(ACTION_PREFIX + action);
		// Listeners tell plays apart by this context value.
		intent.putExtra("context", context);
		sendBroadcast(intent);
	}

	private void broadcast(String action, int stopContext)
	{
		Intent intent = new Intent(ACTION_PREFIX + action);
		intent.putExtra("context", context);
		intent.putExtra("stop_context", stopContext);
		sendBroadcast(intent);
	}

	private void showNotification()
	{
		// While no notification source is set, nothing is shown and foreground stays as it was.
		if (mediaNotifications == null)
			return;
		try
		{
			// Once set, the song title takes the place of the preference message.
			String text = songTitle != null ? songTitle : mediaNotifications.getNotificationMessage();
			Notification notification = new Notification.Builder(this).setSmallIcon(mediaNotifications.getNotificationIconId())
					.setContentTitle(mediaNotifications.getNotificationTitle()).setContentText(text)
					.setContentIntent(mediaNotifications.getPendingIntent()).setOngoing(true).build();
			// Calling this again with the same id replaces the shown notification, which
			// notifySongChanged relies on.
			startForeground(NOTIFICATION_ID, notification);
			foreground = true;
		}
		catch (RemoteException e)
		{
			// A failed remote call leaves no new notification and foreground unchanged.
			LogFactory.get().e(MediaPlayerService.class, "Can't build notification", e);
		}
	}

	private void hideNotification()
	{
		if (foreground)
		{
			// Passing true removes the notification together with the foreground state.
			stopForeground(true);
			foreground = false;
		}
	}
}
