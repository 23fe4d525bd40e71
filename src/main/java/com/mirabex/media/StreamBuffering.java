/*
 * A writer thread started by startThread waits on semaphoreWrite, reads at most one chunk from
 * input, and either appends bytes to buffer or records a reconnect marker, then signals the reader
 * through semaphoreRead. read waits on semaphoreRead and hands back a marker when one sits at
 * readPosition; otherwise it returns bytes up to the next marker, releasing semaphoreWrite once
 * the queue drains below downloadResumeSize. The buffer object is the lock for both the queue and
 * the marker map. The writer ends on end of stream, a fatal or unknown packet, or an interrupt;
 * read can restart it after an error, and close stops it and wakes both sides.
 */
package com.mirabex.media;

import android.util.Pair;

import com.mirabex.media.utils.BasePacketInputStream;
import com.mirabex.media.utils.ByteQueue;
import com.mirabex.media.utils.OneReleaseSemaphore;
import com.mirabex.media.utils.packets.DataPacketType;
import com.mirabex.media.utils.packets.EndOfStreamPacketType;
import com.mirabex.media.utils.packets.PacketType;
import com.axhive.logging.LogFactory;

import java.io.IOException;
import java.util.Calendar;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Buffers a packet stream. A writer thread copies packets from input into a bounded ByteQueue, and
 * read() hands them out. Reconnected packets keep their place in the stream through
 * packetsByPosition, keyed by position.
 */
public class StreamBuffering implements BasePacketInputStream
{
	/**
	 * Minimum gap in milliseconds between two writer restarts that read triggers after an error.
	 */
	private static final int TRY_RECONNECT_TIMEOUT = 10000;
	/**
	 * While more than this many bytes are buffered, read releases semaphoreRead itself, so the
	 * next read does not wait for the writer.
	 */
	private static final int SUPER_MIN_BUFFER_SIZE = 2048;
	/**
	 * Largest number of bytes the writer asks input for in one read.
	 */
	private static final int BUFFER_SIZE = 4096;
	
	/**
	 * Reset to 0 by read when the buffer drops to SUPER_MIN_BUFFER_SIZE or less. The writer then
	 * wakes the reader only after more than minSizeForRead new bytes arrive; with minSizeForRead
	 * 8192 and 4096-byte chunks, that happens on the third chunk.
	 */
	private int totalDownloadedBytes = 0; // количество байт скачанных с последнего "всплытия" основного потока
    /**
     * Starts with 0 permits, so the first read blocks until the writer has buffered enough data or
     * reached an end.
     */
    private OneReleaseSemaphore semaphoreRead;
    /**
     * Starts with 1 permit, so the writer fetches its first chunk at once.
     */
    private OneReleaseSemaphore semaphoreWrite;
    private BasePacketInputStream input;
    private ByteQueue buffer;
    /**
     * read lets the writer continue once buffered bytes fall below this size.
     */
    private int downloadResumeSize;
    private int minSizeForRead;
    private int maxSize;

    /**
     * Logical positions. Each data byte takes one slot, and each packet stored in packetsByPosition
     * takes one slot, so reader and writer agree on where a packet sits.
     */
    private long readPosition;
    private long writePosition;
    /**
     * Wall-clock millis before which a read error does not restart the writer; the 0 default
     * allows the first restart at once.
     */
    private long dropErrorTimeout;
    
    private byte[] chunk = new byte[BUFFER_SIZE]; 
    
    private boolean readComplete = false;
    private boolean readError = false;
    
    private Object readErrorSynchObject = new Object();
    private Object readCompleteSynchObject = new Object();

    private Thread thread = null;
    
    
    public StreamBuffering(BasePacketInputStream input, int maxSize, int downloadResumeSize, int minSizeForRead, boolean autoStartThread)
	{
		this.input = input;
		this.maxSize = maxSize;
		semaphoreWrite = new OneReleaseSemaphore(1);
		semaphoreRead = new OneReleaseSemaphore(0);
		buffer = new ByteQueue(maxSize);
		this.downloadResumeSize = downloadResumeSize;
		this.minSizeForRead = minSizeForRead;
		readPosition = 0;
		writePosition = 0;
		// With autoStartThread false, startThread must be called before read can get anything but
		// a blocked wait.
		if (autoStartThread)
			startThread();
		dropErrorTimeout = 0;
	}
    
    private String getBufferInfo()
    {
    	int avl = buffer.available();
    	// Fill level as a percentage of maxSize, for example 1024 of 4096 gives 25.0.
    	return " avl=" + avl + " [" + ((float) avl / maxSize * 100) + "]"; 
    }
    
	@Override
	public ReadResult read(byte[] dest, int destOffset, int requestSize)
	{
		BasePacketInputStream.ReadResult result;
		try
		{
			semaphoreRead.acquire();
			synchronized (buffer)
			{
				// A marker stored at the current position is delivered before any byte, as a
				// result with zero bytes.
				if (packetsByPosition.containsKey(readPosition)) // first try to read variant data packet
				{
					// variant packet
					result = new ReadResult(packetsByPosition.get(readPosition), 0);
					packetsByPosition.remove(readPosition);
					readPosition++;
					if (buffer.available() > SUPER_MIN_BUFFER_SIZE || isReadComplete() || isReadError())
						semaphoreRead.release(); // maybe next read operation can whole readRequest 
					else
						totalDownloadedBytes = 0;
					
					if (StreamPlayer.isDebug())
						LogFactory.get().i(StreamBuffering.class, "read: packet="+result.first.getClass().getSimpleName() + 
								", size=" + String.valueOf(result.second) + getBufferInfo());
				}
				else
				{
					// determine range data for read
					Long nextVariantPostion;
					
					SortedMap<Long, PacketType> tailMap = packetsByPosition.tailMap(readPosition);
					
					if (tailMap == null || tailMap.isEmpty())
						nextVariantPostion = null;
					else
						nextVariantPostion = tailMap.firstKey();
					
					// maxAvailable from next variant packet
					if (nextVariantPostion == null)
					{
						// No marker ahead means the byte count is not capped by one.
						nextVariantPostion = Long.MAX_VALUE;
					}
					
					
					// Caps the read so it stops right before the next marker; with readPosition
					// 100 and a marker at 150, at most 50 bytes are read.
					int maxAvailable = (int) Math.min(nextVariantPostion - readPosition, Integer.MAX_VALUE);					
					int size = Math.min(maxAvailable, requestSize);
					 // correct maxAvailable from buffer.available
					size = Math.min(size, buffer.available());
					// No bytes left after completion or an error ends the stream. With no bytes
					// and neither flag set, a data result with no bytes is returned instead.
					if (size == 0 && (isReadComplete() || isReadError()))
					{
						// end of stream
						if (StreamPlayer.isDebug())
							LogFactory.get().i(StreamBuffering.class,"read: End of stream" + getBufferInfo());
						result = new ReadResult(new EndOfStreamPacketType(), 0);
					}
					else
					{
						// data packet
						result = new ReadResult(new DataPacketType(), buffer.read(dest, destOffset, size));
						readPosition += size;
						if (buffer.available() > SUPER_MIN_BUFFER_SIZE || isReadComplete() || isReadError())
							semaphoreRead.release(); // maybe next read operation can whole readRequest 
						else
							totalDownloadedBytes = 0;
						
						// Hysteresis: the writer, stopped once the queue filled, resumes only
						// after the reader drains it below downloadResumeSize.
						if (buffer.available() < downloadResumeSize)
							semaphoreWrite.release(); // start download

						if (StreamPlayer.isDebug())
							LogFactory.get().i(StreamBuffering.class,"read: data, size=" + result.getReadBytes() + getBufferInfo());
						
						// After an error, the writer is restarted once enough data is buffered;
						// moving dropErrorTimeout 10 s ahead limits restarts to one per
						// TRY_RECONNECT_TIMEOUT.
						if (isReadError() && buffer.available() > minSizeForRead && Calendar.getInstance().getTimeInMillis() > dropErrorTimeout)
						{
							dropErrorTimeout = Calendar.getInstance().getTimeInMillis() + TRY_RECONNECT_TIMEOUT;
							setReadError(false);
							startThread();
						}
					}
				}
			}
		}
		catch (InterruptedException e)
		{
			if (StreamPlayer.isDebug())
				LogFactory.get().i(StreamBuffering.class,"read: interrupted" + getBufferInfo());
			// An interrupt while waiting for data is reported to the caller as end of stream.
			result = new ReadResult(new EndOfStreamPacketType(), 0);
		}
		
		return result;
	}
	
	/**
	 * Interrupts without joining; the old thread leaves at its next interrupted check or blocking
	 * acquire.
	 */
	private synchronized void stopThread() {
		if (thread!=null) {
			thread.interrupt();
			thread = null;
		}		
	}
	public synchronized void startThread() {
		// Any running writer is replaced, so at most one thread started here is kept in thread.
		stopThread();
		thread = new Thread(new Runnable()
		{
			public void run()
			{
				while (!Thread.interrupted())
				{
					try
					{
						semaphoreWrite.acquire();
						
						int count;
						
						// determine available chunk size											
						synchronized (buffer)
						{
							// Free space in the queue capped at the chunk length; for example,
							// size 65536 with 63000 stored gives 2536.
							count = Math.min(chunk.length, buffer.getSize() - buffer.getElementCount());
						}
						
						
						Pair<PacketType, Integer> packet = input.read(chunk, 0, count);
						
						
						// A null packet counts as end of stream too; the reader is released so it
						// can observe completion.
						if (packet == null || packet.first.getClass() == PacketType.EndOfStream)
						{ // end of stream
							setReadComplete(true);
							if (StreamPlayer.isDebug())
								LogFactory.get().i(StreamBuffering.class,"update: end of stream." + getBufferInfo());
							semaphoreRead.release();
							return;
						}
						
						if (packet.first.getClass() == PacketType.Data)
						{
							// Each data byte takes one position slot, matching readPosition +=
							// size in read.
							writePosition += packet.second;									
							int bytesRead = packet.second;
							int bytesWrited;
												
							synchronized (buffer)
							{
								// write buffer
								bytesWrited = buffer.write(chunk, 0, bytesRead);
								totalDownloadedBytes += bytesWrited; 
								 
								// Wakes the reader only when bytes were written and more than
								// minSizeForRead have arrived since read last reset the count.
								if ((totalDownloadedBytes > minSizeForRead || bytesWrited == 0) && bytesWrited > 0)
									semaphoreRead.release(); // start read
							
								// The writer gives itself the next permit while getSize() exceeds
								// available(); otherwise it waits for read to release
								// semaphoreWrite.
								if (buffer.getSize() - buffer.available() > 0)
									semaphoreWrite.release();	
							}
							
							if (StreamPlayer.isDebug())
								LogFactory.get().i(StreamBuffering.class,"update: data, size=" + bytesWrited + getBufferInfo());
						}									
						else
						{
							if (packet.first.getClass() == PacketType.Fatal)
							{
								// Sets the error flag and wakes the reader, which drains what is
								// left and can later restart the writer from read.
								setReadError(true);
								if (StreamPlayer.isDebug())
									LogFactory.get().i(StreamBuffering.class,"update: fatal error." + getBufferInfo());
								semaphoreRead.release(); // fatal
								break;
							}
							else
								if (packet.first.getClass() == PacketType.Reconnected)
								{
									if (StreamPlayer.isDebug())
										LogFactory.get().i(StreamBuffering.class,"update: reconnected " + getBufferInfo());
									// A reconnect carries no bytes. It is stored at the current
									// write position and takes one position slot. The reader uses
									// packetsByPosition under the same lock.
									synchronized (buffer)
									{
										packetsByPosition.put(writePosition, packet.first);
										writePosition++;
									}
									if (buffer.getSize() - buffer.available() > 0)
										semaphoreWrite.release();
								}
								else
								{
									// An unrecognised packet type is handled like a fatal one, so
									// the writer stops.
									setReadError(true);
									LogFactory.get().e(StreamBuffering.class, "update: unsupported type of packet=" + packet.first.getClass().getSimpleName()+" value="+packet.first.toString() + getBufferInfo());
									semaphoreRead.release(); // error
									break;
								}
						}
						Thread.yield();
					}
					catch (InterruptedException e)
					{
						if (StreamPlayer.isDebug())
							LogFactory.get().i(StreamBuffering.class,"update: interrupted." + getBufferInfo());
						// An interrupt from stopThread or close ends this writer.
						break;
					}
				}
			}
		});
		thread.start(); 
	}
	
	private void setReadError(boolean value)
	{
		synchronized (readErrorSynchObject)
		{
			readError = value;
		}
	}
	
	private void setReadComplete(boolean value)
	{
		synchronized (readCompleteSynchObject)
		{
			readComplete = value;
		}
	}

	public boolean isReadComplete()
	{
		synchronized (readCompleteSynchObject)
		{
			return readComplete;
		}
	}
	
	public boolean isReadError()
	{
		synchronized (readErrorSynchObject)
		{
			return readError;
		}
	}
	
	/**
	 * Markers keyed by logical position, guarded by the buffer lock; read removes each entry as it
	 * delivers it.
	 */
	TreeMap<Long,PacketType> packetsByPosition = new TreeMap<Long,PacketType>();

	@Override
	public void close() throws IOException
	{
		// The writer is interrupted and both semaphores released, so a read or writer blocked in
		// acquire wakes up before input is closed.
		stopThread();
		semaphoreRead.release();
		semaphoreWrite.release();
		input.close();
	}
}
