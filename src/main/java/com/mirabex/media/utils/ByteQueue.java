/*
 * Keeps bytes in a fixed array used as a ring: head marks the oldest byte and count the stored
 * ones, so free space starts at (head + count) mod capacity. Both read and write split their copy
 * in two at the array end; the capacity must be above zero for the modulo.
 */
package com.mirabex.media.utils;

/**
 * Bounded circular FIFO of bytes. Not thread safe: callers synchronize on the queue.
 */
public class ByteQueue
{
	private final byte[] data;
	private int head = 0;
	private int count = 0;

	public ByteQueue(int capacity)
	{
		data = new byte[capacity];
	}

	/**
	 * @return bytes stored
	 */
	public int available()
	{
		return count;
	}

	/**
	 * @return capacity
	 */
	public int getSize()
	{
		return data.length;
	}

	public int getElementCount()
	{
		return count;
	}

	/**
	 * Takes up to len bytes from the head.
	 * 
	 * @return the number of bytes copied
	 */
	public int read(byte[] dest, int off, int len)
	{
		// Example: capacity 8, head 6, count 4, asking 3 copies data[6..7], then data[0]; head
		// becomes 1 and count 1.
		int size = Math.min(len, count);
		int first = Math.min(size, data.length - head);
		System.arraycopy(data, head, dest, off, first);
		System.arraycopy(data, 0, dest, off + first, size - first);
		head = (head + size) % data.length;
		count -= size;
		return size;
	}

	/**
	 * Appends up to len bytes, at most the free space.
	 * 
	 * @return the number of bytes written, 0 when full
	 */
	public int write(byte[] src, int off, int len)
	{
		int size = Math.min(len, data.length - count);
		int tail = (head + count) % data.length;
		int first = Math.min(size, data.length - tail);
		System.arraycopy(src, off, data, tail, first);
		System.arraycopy(src, off + first, data, 0, size - first);
		count += size;
		return size;
	}
}
