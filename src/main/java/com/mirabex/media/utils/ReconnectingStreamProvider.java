/*
 * Abstracts the source that NetworkReconectingStream drives: tryCreateStream opens a stream, which
 * is read until it fails, then closed and cleared so the next tryCreateStream opens another. The
 * metadata interval and the open count describe the current stream.
 */
package com.mirabex.media.utils;

import java.io.IOException;

/**
 * Source of a byte stream that can be opened again after it breaks.
 */
public interface ReconnectingStreamProvider
{
	/**
	 * Opens the stream, retrying failed opens.
	 * 
	 * @return false when no stream could be opened
	 */
	boolean tryCreateStream();

	int read(byte[] buf, int offset, int len) throws IOException;

	void closeStream() throws IOException;

	/**
	 * Forgets the stream, so the next tryCreateStream opens a new one.
	 */
	void clearStream();

	boolean isStreamClear();

	/**
	 * @return the ICY metadata interval in bytes, 0 when the stream carries no metadata
	 */
	int getMetaDataOffset();

	/**
	 * @return successful opens so far, the first one included
	 */
	int getReconnectionsCount();
}
