/*
 * Turns a breakable network source into one continuous packet stream for a single reading thread.
 * Each read first opens the stream if none is held. When the source carries ICY metadata, a read
 * then consumes any due metadata block and reads audio capped at the bytes left before the next
 * one, so no metadata byte reaches the caller. An IOException drops the stream and retries the
 * same read, which reopens it; only a failed open (Fatal) or a real end stops that chain.
 */
package com.mirabex.media.utils;

import android.content.Context;
import android.content.Intent;

import com.axhive.logging.LogFactory;
import com.mirabex.media.utils.packets.DataPacketType;
import com.mirabex.media.utils.packets.EndOfStreamPacketType;
import com.mirabex.media.utils.packets.FatalPacketType;
import com.mirabex.media.utils.packets.ReconnectedPacketType;

import java.io.EOFException;
import java.io.IOException;

/**
 * Packet stream over a ReconnectingStreamProvider. The stream is opened on the first read and
 * opened again when it breaks. ICY metadata is taken out of the audio: after every
 * getMetaDataOffset() audio bytes comes one length byte L and L*16 bytes of text such as
 * "StreamTitle='Artist - Title';". A new title is broadcast as MetadataReceived.
 */
public class NetworkReconectingStream implements BasePacketInputStream
{
	public static final String METADATA_ENABLED_ACTION = "MetadataEnabled";
	public static final String METADATA_RECEIVED_ACTION = "MetadataReceived";
	private static final String STREAM_TITLE = "StreamTitle='";

	private ReconnectingStreamProvider provider;
	private Context context;
	private volatile boolean closed = false;

	private int metaDataOffset = 0;
	/**
	 * Audio bytes left before the next metadata block.
	 */
	private int bytesToMetaData = 0;
	private String lastTitle = null;
	private byte[] metaData = new byte[255 * 16];

	public NetworkReconectingStream(ReconnectingStreamProvider provider, Context context)
	{
		this.provider = provider;
		this.context = context;
	}

	/**
	 * Fatal when the stream can't be opened; Reconnected (0 bytes) after each re-open; EndOfStream
	 * when the stream ends or this was closed.
	 */
	@Override
	public ReadResult read(byte[] dest, int destOffset, int requestSize)
	{
		if (closed)
			return new ReadResult(new EndOfStreamPacketType(), 0);
		try
		{
			if (provider.isStreamClear())
			{
				if (!provider.tryCreateStream())
					return new ReadResult(new FatalPacketType(), 0);
				// close() may have run during the open, when there was no stream to close; the
				// fresh stream is dropped here instead.
				if (closed)
				{
					dropStream();
					return new ReadResult(new EndOfStreamPacketType(), 0);
				}
				metaDataOffset = provider.getMetaDataOffset();
				bytesToMetaData = metaDataOffset;
				// A new connection sends its title again, so it counts as new.
				lastTitle = null;
				Intent intent = new Intent(METADATA_ENABLED_ACTION);
				// Sent on every open, so receivers learn again whether this connection carries
				// titles.
				intent.putExtra("MetadataHas", metaDataOffset > 0);
				context.sendBroadcast(intent);
				// The first open counts as 1 and goes straight on to data; later opens report
				// Reconnected with no bytes, and the caller's next read continues with audio.
				if (provider.getReconnectionsCount() > 1)
					return new ReadResult(new ReconnectedPacketType(), 0);
			}

			if (metaDataOffset > 0 && bytesToMetaData == 0)
			{
				readMetaData();
				bytesToMetaData = metaDataOffset;
			}

			// Example: interval 8192, 100 bytes left and 4096 asked reads only 100, so the next
			// call reads the metadata block first.
			int size = metaDataOffset > 0 ? Math.min(requestSize, bytesToMetaData) : requestSize;
			int count = provider.read(dest, destOffset, size);
			if (count < 0)
				return new ReadResult(new EndOfStreamPacketType(), 0);
			bytesToMetaData -= count;
			return new ReadResult(new DataPacketType(), count);
		}
		catch (IOException e)
		{
			// close() closing the stream makes the blocked read throw; that must end the stream,
			// not reconnect.
			if (closed)
				return new ReadResult(new EndOfStreamPacketType(), 0);
			LogFactory.get().e(NetworkReconectingStream.class, "Stream broken, reconnecting", e);
			dropStream();
			return read(dest, destOffset, requestSize);
		}
	}

	private void readMetaData() throws IOException
	{
		readFully(metaData, 1);
		// The length byte counts 16-byte units: 3 means 48 bytes of text, 0 means no text this
		// time, and 255 gives 4080, the size of metaData.
		int length = (metaData[0] & 0xff) * 16;
		if (length == 0)
			return;
		readFully(metaData, length);

		String text = new String(metaData, 0, length, "UTF-8");
		int start = text.indexOf(STREAM_TITLE);
		if (start < 0)
			return;
		start += STREAM_TITLE.length();
		int end = text.indexOf("';", start);
		if (end < 0)
			return;
		String title = text.substring(start, end);
		if (!title.equals(lastTitle))
		{
			lastTitle = title;
			Intent intent = new Intent(METADATA_RECEIVED_ACTION);
			intent.putExtra("Metadata", title);
			context.sendBroadcast(intent);
		}
	}

	private void readFully(byte[] buffer, int length) throws IOException
	{
		int done = 0;
		while (done < length)
		{
			int count = provider.read(buffer, done, length - done);
			// An end inside a metadata block is thrown as EOFException, so read treats it like a
			// broken stream and reconnects.
			if (count < 0)
				throw new EOFException("Stream ended inside metadata");
			done += count;
		}
	}

	/**
	 * Synchronized like closeStream, so a close() from another thread cannot slip in between
	 * closing the stream and clearing it.
	 */
	private synchronized void dropStream()
	{
		closeStream();
		provider.clearStream();
	}

	private synchronized void closeStream()
	{
		try
		{
			if (!provider.isStreamClear())
				provider.closeStream();
		}
		catch (IOException e)
		{
			LogFactory.get().e(NetworkReconectingStream.class, "Can't close stream", e);
		}
	}

	/**
	 * May be called from another thread while read blocks: the stream is closed, which ends that
	 * read, and only the reading thread clears it.
	 */
	@Override
	public void close() throws IOException
	{
		closed = true;
		closeStream();
	}
}
