/*
 * Caps concurrent access with a semaphore of maxTickets permits, and caps how many callers may be
 * counted as waiting or holding. A caller gets a ticket, calls acquire, and then closes the
 * ticket, for example with try-with-resources, so that both the count and any permit are returned.
 */
package com.albenex.pss.util;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AccessThrottle
{
	private Semaphore semaphore;
	private AtomicInteger queueLength;
	private int accessTimeoutMs;
	private int maxQueueLength;

	public AccessThrottle(int maxTickets, int accessTimeoutMs, int maxQueueLength)
	{
		semaphore = new Semaphore(maxTickets);
		queueLength = new AtomicInteger();
		this.accessTimeoutMs = accessTimeoutMs;
		this.maxQueueLength = maxQueueLength;
	}

	public ThrottleTicket getThrottleTicket()
	{
		return new ThrottleTicket();
	}

	public class ThrottleTicket implements AutoCloseable
	{
		private boolean increment;
		private boolean ticketAcquired;

		public boolean acquire() throws InterruptedException
		{
			// The count includes holders as well as waiters; with maxQueueLength 10, a caller is
			// turned away only once 11 are counted.
			if (queueLength.get() > maxQueueLength)
			{
				return false;
			}
			queueLength.incrementAndGet();
			// Set before waiting, so close undoes the count even if tryAcquire times out or throws
			// on interrupt.
			increment = true;
			ticketAcquired = semaphore.tryAcquire(accessTimeoutMs, TimeUnit.MILLISECONDS);
			return ticketAcquired;
		}

		@Override
		public void close() throws Exception
		{
			if (increment)
			{
				queueLength.decrementAndGet();
			}
			// Releases only a permit that was actually obtained, so a timed-out ticket does not
			// add permits.
			if (ticketAcquired)
			{
				semaphore.release();
			}
		}
	}

	protected int getQueueSize()
	{
		return queueLength.get();
	}

}
