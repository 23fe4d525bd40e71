/*
 * Wraps MediaPlayerService for callers whose lifetime differs from the binding's. The constructor
 * both starts and binds the service. The ServiceConnection fills the service field and flushes
 * queued readiness callbacks. Each forwarding method takes one snapshot of that field and calls
 * into it outside the lock. The monitor of this object guards service, destroyed and
 * readyListeners together, so a connect, a disconnect and onDestroy never interleave; after
 * onDestroy the object stays inert.
 */
package com.mirabex.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Client side of MediaPlayerService: starts and binds the in-process service and forwards calls to
 * it. Until the service is bound (and after onDestroy) commands are dropped and getters give 0 or
 * null.
 */
public class MediaServiceAccessor
{
	/**
	 * The application context is kept, so the binding and the later unbind use the same context
	 * whatever Context the constructor was handed.
	 */
	private Context context;
	/**
	 * Guarded by this.
	 */
	private MediaPlayerService service;
	/**
	 * Once onDestroy sets it, it stays true: a connection that arrives later is ignored and
	 * isReadyAsync stops queuing callbacks.
	 */
	private boolean destroyed = false;
	/**
	 * Callbacks waiting for the first bind, each with the Handler it must run on; emptied when the
	 * service connects and on onDestroy.
	 */
	private List<Pair<Runnable, Handler>> readyListeners = new ArrayList<Pair<Runnable, Handler>>();

	private ServiceConnection connection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			List<Pair<Runnable, Handler>> listeners;
			synchronized (MediaServiceAccessor.this)
			{
				// A bind finishing after onDestroy, or a binder of another kind, leaves service
				// null, so the accessor stays unbound.
				if (destroyed || !(binder instanceof MediaPlayerService.LocalBinder))
					return;
				service = ((MediaPlayerService.LocalBinder) binder).getService();
				// Copied and cleared under the lock, posted after it: each callback runs later on
				// its own Handler and finds isReady() already true.
				listeners = new ArrayList<Pair<Runnable, Handler>>(readyListeners);
				readyListeners.clear();
			}
			for (Pair<Runnable, Handler> listener : listeners)
				listener.second.post(listener.first);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			synchronized (MediaServiceAccessor.this)
			{
				// Commands are dropped again until the system reconnects; callbacks queued
				// meanwhile wait for that next onServiceConnected.
				service = null;
			}
		}
	};

	public MediaServiceAccessor(Context context)
	{
		this.context = context.getApplicationContext();
		Intent intent = new Intent(this.context, MediaPlayerService.class);
		// Started as well as bound, so playback goes on while no activity is bound.
		this.context.startService(intent);
		this.context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Returns a snapshot: the caller keeps using it even if a disconnect or onDestroy nulls the
	 * field right after, and the forwarded call runs without holding the lock.
	 */
	private synchronized MediaPlayerService getService()
	{
		return service;
	}

	/**
	 * Ready means bound.
	 */
	public synchronized boolean isReady()
	{
		return service != null;
	}

	public void setMediaPreferences(IMediaPreferences mediaPreferences)
	{
		MediaPlayerService s = getService();
		if (s != null)
			s.setMediaPreferences(mediaPreferences);
	}

	public void setMediaNotifications(IMediaNotifications mediaNotifications)
	{
		MediaPlayerService s = getService();
		if (s != null)
			s.setMediaNotifications(mediaNotifications);
	}

	public void playCLib(String playContext, String url, int context, boolean showNotificationMessage)
	{
		MediaPlayerService s = getService();
		if (s != null)
			s.playCLib(playContext, url, context, showNotificationMessage);
	}

	public void playNative(String playContext, String url, int position, int context, boolean showNotificationMessage)
	{
		MediaPlayerService s = getService();
		if (s != null)
			s.playNative(playContext, url, position, context, showNotificationMessage);
	}

	/**
	 * Stops the stream as the user.
	 */
	public void stopCLib(boolean showNotificationMessage)
	{
		stopCLib(MediaPlayerService.STOP_BY_USER, showNotificationMessage);
	}

	public void stopCLib(int stopContext, boolean showNotificationMessage)
	{
		MediaPlayerService s = getService();
		if (s != null)
			s.stopCLib(stopContext, showNotificationMessage);
	}

	public void pause(boolean showNotificationMessage)
	{
		MediaPlayerService s = getService();
		if (s != null)
			s.pause(showNotificationMessage);
	}

	public void resume(boolean showNotificationMessage)
	{
		MediaPlayerService s = getService();
		if (s != null)
			s.resume(showNotificationMessage);
	}

	/**
	 * Stops the native player as the user.
	 */
	public void stopNative(boolean showNotificationMessage)
	{
		stopNative(MediaPlayerService.STOP_BY_USER, showNotificationMessage);
	}

	public void stopNative(int stopContext, boolean showNotificationMessage)
	{
		MediaPlayerService s = getService();
		if (s != null)
			s.stopNative(stopContext, showNotificationMessage);
	}

	/**
	 * @return 0 stopped, 1 playing, 2 buffering, 3 paused
	 */
	public int state()
	{
		MediaPlayerService s = getService();
		// Without a service the getters report STATE_STOPPED, TYPE_NONE, 0 or null, as if nothing
		// were playing.
		return s != null ? s.getState() : MediaPlayerService.STATE_STOPPED;
	}

	public int getType()
	{
		MediaPlayerService s = getService();
		return s != null ? s.getType() : MediaPlayerService.TYPE_NONE;
	}

	public int getContext()
	{
		MediaPlayerService s = getService();
		return s != null ? s.getContext() : 0;
	}

	public String getUrl()
	{
		MediaPlayerService s = getService();
		return s != null ? s.getUrl() : null;
	}

	public void notifySongChanged(String songChanged)
	{
		MediaPlayerService s = getService();
		if (s != null)
			s.notifySongChanged(songChanged);
	}

	public boolean isWorking()
	{
		MediaPlayerService s = getService();
		return s != null && s.isWorking();
	}

	public int getPosition()
	{
		MediaPlayerService s = getService();
		return s != null ? s.getPosition() : 0;
	}

	public int getDuration()
	{
		MediaPlayerService s = getService();
		return s != null ? s.getDuration() : 0;
	}

	public void seek(int msec)
	{
		MediaPlayerService s = getService();
		if (s != null)
			s.seek(msec);
	}

	/**
	 * Posts readyListener to handler once the service is bound, at once if it is.
	 */
	public void isReadyAsync(Runnable readyListener, Handler handler)
	{
		synchronized (this)
		{
			if (service == null)
			{
				if (!destroyed)
					readyListeners.add(Pair.create(readyListener, handler));
				return;
			}
		}
		// Posted outside the lock and never run inline, so the callback executes on the handler's
		// thread even when the service is already bound.
		handler.post(readyListener);
	}

	public void isServiceReadyAsync(Runnable readyListener, Handler handler)
	{
		isReadyAsync(readyListener, handler);
	}

	/**
	 * Stops playback, unbinds and stops the service. Later calls do nothing.
	 */
	public void onDestroy()
	{
		MediaPlayerService s;
		synchronized (this)
		{
			if (destroyed)
				return;
			destroyed = true;
			// The service is detached under the lock and then stopped outside it, so the stop
			// calls never run while this monitor is held.
			s = service;
			service = null;
			readyListeners.clear();
		}
		if (s != null)
		{
			s.stopCLib(MediaPlayerService.STOP_BY_USER, false);
			s.stopNative(MediaPlayerService.STOP_BY_USER, false);
		}
		// Unbinding alone would leave the service running because it was also started, hence the
		// explicit stopService.
		context.unbindService(connection);
		context.stopService(new Intent(context, MediaPlayerService.class));
	}
}
