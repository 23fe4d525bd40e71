/*
 * MediaPlayerService reads the title, message, icon and tap intent each time it builds its
 * notification, through calls that may throw RemoteException.
 */
package com.mirabex.media;

import android.app.PendingIntent;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What the playback notification of MediaPlayerService shows, supplied by the app.
 */
public interface IMediaNotifications extends IInterface
{
	/**
	 * Shown when notifySongChanged has set no song title.
	 */
	String getNotificationMessage() throws RemoteException;

	String getNotificationTitle() throws RemoteException;

	int getTargetLayoutId() throws RemoteException;

	int getNotificationIconId() throws RemoteException;

	/**
	 * @return what a tap on the notification opens
	 */
	PendingIntent getPendingIntent() throws RemoteException;
}
