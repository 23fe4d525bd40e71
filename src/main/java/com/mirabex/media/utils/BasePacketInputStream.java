/*
 * Defines the packet-read contract that NetworkReconectingStream implements and StreamPlayer
 * consumes: every read returns a ReadResult pairing a PacketType with a byte count, so end,
 * failure and reconnection travel in-band.
 */
package com.mirabex.media.utils;

import android.util.Pair;

import com.mirabex.media.utils.packets.PacketType;

import java.io.Closeable;
import java.io.IOException;

/**
 * A stream read as packets: audio data, or a marker such as end of stream or reconnected.
 */
public interface BasePacketInputStream extends Closeable
{
	/**
	 * Reads at most requestSize bytes into dest. The result tells the packet kind and how many
	 * bytes were read (0 for markers). Failures are reported as packets, not thrown.
	 */
	ReadResult read(byte[] dest, int destOffset, int requestSize);

	@Override
	void close() throws IOException;

	/**
	 * first is the PacketType; second is the boxed byte count, unboxed by getReadBytes.
	 */
	public static class ReadResult extends Pair<PacketType, Integer>
	{
		public ReadResult(PacketType packetType, int readBytes)
		{
			super(packetType, readBytes);
		}

		public int getReadBytes()
		{
			return second;
		}
	}
}
