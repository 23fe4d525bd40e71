package com.mirabex.media;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Playback settings supplied by the app. Sizes are in bytes.
 */
public interface IMediaPreferences extends IInterface
{
	/**
	 * @return the tag that plays carry when the caller gives none
	 */
	String getDefaultPlayContext() throws RemoteException;

	/**
	 * @return the stream buffer size
	 */
	int getTotalBufferSize() throws RemoteException;

	/**
	 * @return the download resumes when the buffer holds less than this
	 */
	int getBufferResumeDownloadSize() throws RemoteException;

	/**
	 * @return playback starts, and restarts after running dry, once this much came in
	 */
	int getBufferStartPlaySize() throws RemoteException;
}
