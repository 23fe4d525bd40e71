/*
 * Probes for the decoder class without creating a decoder.
 */
package com.mirabex.media;

import android.util.Pair;

/**
 * Checks that the stream decoder is there. The decoder of StreamPlayer comes from the JLayer
 * library (javazoom.jl.decoder).
 */
public class LibraryLoader
{
	/**
	 * @return first: whether the decoder loads; second: what was thrown when it didn't, or null
	 */
	public static Pair<Boolean, Throwable> testIsNativeLibraryLoaded()
	{
		try
		{
			// forName also runs the class's static initialization. A missing class throws
			// ClassNotFoundException and a broken one a LinkageError subtype, so Throwable is
			// caught to report both.
			Class.forName("javazoom.jl.decoder.Decoder");
			return Pair.create(true, (Throwable) null);
		}
		catch (Throwable e)
		{
			return Pair.create(false, e);
		}
	}
}
