/*
 * Plays a live stream on two threads. start() launches the buffering thread, then a player thread
 * that pulls bytes through PacketInputStream, decodes frame by frame and writes PCM to an
 * AudioTrack built from the first frame's format. stop() may come from any thread: it sets
 * stopped, closes the buffer to end a blocked read and pauses the track to end a blocked write,
 * and the player thread then releases everything itself. A main-looper timer armed around each
 * buffer read drives onBuffering and onStarted through the playing flag.
 */
package com.mirabex.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.axhive.logging.LogFactory;
import com.mirabex.media.utils.BasePacketInputStream;
import com.mirabex.media.utils.NetworkReconectingStream;
import com.mirabex.media.utils.NetworkStreamProvider;
import com.mirabex.media.utils.packets.PacketType;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

/**
 * The CLib player of the live stream: NetworkStreamProvider → NetworkReconectingStream →
 * StreamBuffering, then JLayer decodes the MP3 frames and the PCM goes to an AudioTrack. It runs
 * on its own thread and reports to its Listener.
 */
public class StreamPlayer
{
	private static final boolean DEBUG = false;
	/**
	 * Failed opens allowed over the player's whole life.
	 */
	private static final int MAX_CONNECT_ERRORS = 3;
	/**
	 * A read from the buffer that waits longer than this means the buffer ran dry.
	 */
	private static final int UNDERRUN_DELAY = 500;

	public interface Listener
	{
		/**
		 * The buffer ran dry while playing.
		 */
		void onBuffering(StreamPlayer player);

		/**
		 * Audio went out, first or after buffering.
		 */
		void onStarted(StreamPlayer player);

		void onReconnected(StreamPlayer player);

		/**
		 * The stream ended by itself, or failed when error is true. Not called after stop().
		 */
		void onFinished(StreamPlayer player, boolean error);
	}

	public static boolean isDebug()
	{
		return DEBUG;
	}

	private final Listener listener;
	private final StreamBuffering buffering;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * True while audio flows; the two compareAndSet calls make onStarted and onBuffering
	 * alternate, each fired once per transition.
	 */
	private final AtomicBoolean playing = new AtomicBoolean(false);
	/**
	 * Written by stop() on the caller's thread and polled by the player thread, hence volatile.
	 */
	private volatile boolean stopped = false;
	/**
	 * Guarded by this; written by the player thread only.
	 */
	private AudioTrack audioTrack;

	/**
	 * Runs on the main thread, so onBuffering arrives there, while onStarted, onReconnected and
	 * onFinished come from the player thread.
	 */
	private final Runnable underrun = new Runnable()
	{
		@Override
		public void run()
		{
			if (!stopped && playing.compareAndSet(true, false))
				listener.onBuffering(StreamPlayer.this);
		}
	};

	/**
	 * Sizes in bytes: maxSize is the buffer, the download resumes below downloadResumeSize, and
	 * playback (re)starts once minSizeForRead bytes came in.
	 */
	public StreamPlayer(Context context, String url, int maxSize, int downloadResumeSize, int minSizeForRead, Listener listener)
	{
		this.listener = listener;
		NetworkReconectingStream input = new NetworkReconectingStream(new NetworkStreamProvider(url, MAX_CONNECT_ERRORS), context);
		buffering = new StreamBuffering(input, maxSize, downloadResumeSize, minSizeForRead, false);
	}

	public void start()
	{
		buffering.startThread();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				play();
			}
		}, "StreamPlayer").start();
	}

	/**
	 * Stops at once; the player thread ends by itself and releases the AudioTrack.
	 */
	public void stop()
	{
		stopped = true;
		// Otherwise a timer armed by a read still in progress could report buffering after stop.
		handler.removeCallbacks(underrun);
		closeBuffering();
		synchronized (this)
		{
			// Also ends a write that waits for room in the track.
			if (audioTrack != null)
				audioTrack.pause();
		}
	}

	private void play()
	{
		boolean error = false;
		Bitstream bitstream = null;
		try
		{
			bitstream = new Bitstream(new PacketInputStream());
			Decoder decoder = new Decoder();
			Header header;
			// readFrame gives null at the end of the input, that is once PacketInputStream returns
			// -1.
			while (!stopped && (header = bitstream.readFrame()) != null)
			{
				try
				{
					write((SampleBuffer) decoder.decodeFrame(header, bitstream), decoder);
				}
				catch (DecoderException e)
				{
					LogFactory.get().e(StreamPlayer.class, "Bad frame skipped", e);
				}
				// Also called after a skipped frame, so the next readFrame moves past the bad one.
				bitstream.closeFrame();
			}
			// Even a normal end counts as an error when buffering.isReadError() is true.
			error = buffering.isReadError();
		}
		catch (JavaLayerException e)
		{
			LogFactory.get().e(StreamPlayer.class, "Can't decode stream", e);
			error = true;
		}
		finally
		{
			handler.removeCallbacks(underrun);
			try
			{
				if (bitstream != null)
					bitstream.close();
			}
			catch (JavaLayerException e)
			{
				LogFactory.get().e(StreamPlayer.class, "Can't close bitstream", e);
			}
			closeBuffering();
			synchronized (this)
			{
				if (audioTrack != null)
				{
					audioTrack.release();
					audioTrack = null;
				}
			}
		}
		// If stop() came first, onFinished is suppressed, as the Listener contract says.
		if (!stopped)
			listener.onFinished(this, error);
	}

	private void write(SampleBuffer output, Decoder decoder)
	{
		AudioTrack track;
		synchronized (this)
		{
			if (stopped)
				return;
			// Created lazily because channels and rate are known only after the decoder has read a
			// frame.
			if (audioTrack == null)
			{
				int channelConfig = decoder.getOutputChannels() == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
				int rate = decoder.getOutputFrequency();
				// The buffer holds at least the platform minimum and at least one whole decoded
				// frame: N shorts need 2N bytes.
				int size = Math.max(AudioTrack.getMinBufferSize(rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT), output.getBufferLength() * 2);
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
				audioTrack.play();
			}
			track = audioTrack;
		}

		// 16-bit PCM, little endian
		short[] samples = output.getBuffer();
		int length = output.getBufferLength();
		byte[] pcm = new byte[length * 2];
		for (int i = 0; i < length; i++)
		{
			pcm[i * 2] = (byte) samples[i];
			pcm[i * 2 + 1] = (byte) (samples[i] >> 8);
		}
		// Written outside the lock so that stop() can take it and pause the track while this call
		// waits for room.
		track.write(pcm, 0, pcm.length);

		// Fires on the first write and on the first write after an underrun.
		if (!stopped && playing.compareAndSet(false, true))
			listener.onStarted(this);
	}

	private void closeBuffering()
	{
		try
		{
			buffering.close();
		}
		catch (IOException e)
		{
			LogFactory.get().e(StreamPlayer.class, "Can't close stream", e);
		}
	}

	/**
	 * The buffered stream's audio bytes; Reconnected packets are reported and skipped.
	 */
	private class PacketInputStream extends InputStream
	{
		private final byte[] one = new byte[1];
		/**
		 * StreamBuffering hands out EndOfStream once; a read after it would wait forever.
		 */
		private boolean ended = false;

		@Override
		public int read() throws IOException
		{
			// Masked to 0..255, so a byte of 0xFF is not read as -1, the end marker.
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			if (len == 0)
				return 0;
			while (!stopped && !ended)
			{
				// If the buffer read blocks longer than UNDERRUN_DELAY, the timer fires on the
				// main thread; a quick read cancels it first.
				handler.postDelayed(underrun, UNDERRUN_DELAY);
				BasePacketInputStream.ReadResult result = buffering.read(b, off, len);
				handler.removeCallbacks(underrun);

				// A zero-byte Data packet loops to read again; Fatal and EndOfStream both set
				// ended, so this call and every later one return -1.
				if (result.first.getClass() == PacketType.Data)
				{
					if (result.getReadBytes() > 0)
						return result.getReadBytes();
				}
				else if (result.first.getClass() == PacketType.Reconnected)
				{
					if (!stopped)
						listener.onReconnected(StreamPlayer.this);
				}
				else
					ended = true;
			}
			return -1;
		}
	}
}
