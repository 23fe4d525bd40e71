/*
 * Lets one waiting thread through per release: acquire blocks until the flag is set and clears it,
 * and several releases before an acquire count as one.
 */
package com.mirabex.media.utils;

/**
 * Binary semaphore: at most one permit. Releasing while the permit is already there keeps one.
 */
public class OneReleaseSemaphore
{
	private boolean permit;

	public OneReleaseSemaphore(int initialPermits)
	{
		permit = initialPermits > 0;
	}

	public synchronized void acquire() throws InterruptedException
	{
		while (!permit)
			wait();
		permit = false;
	}

	public synchronized void release()
	{
		permit = true;
		notifyAll();
	}
}
