package com.albenex.pss.util;

import java.util.concurrent.locks.ReentrantLock;

/**
 * This class makes using a ReentrantLock for multithreaded synchronization
 * blocks much safer by leveraging the AutoCloseable and try-with-resources
 * mechanisms in Java, so the lock is released without an explicit unlock or
 * finally block. There is also a MutexUnlock class to allow
 * temporarily releasing the lock if, for example, you need to do a long time
 * of IO and don't wish to hold up other threads.
 */
public class Mutex
{
	/**
	 * Closing unlocks, so try(Mutex.MutexLock l = mutex.lock()) releases the lock at the end of
	 * the block.
	 */
	public static class MutexLock implements AutoCloseable
	{
		private ReentrantLock lock;

		public MutexLock(ReentrantLock lock)
		{
			this.lock = lock;
		}

		public void close()
		{
			lock.unlock();
		}
	}

	/**
	 * Closing takes the lock again, so the lock is held once more after a tempUnlock block.
	 */
	public static class MutexUnlock implements AutoCloseable
	{
		private ReentrantLock lock;

		public MutexUnlock(ReentrantLock lock)
		{
			this.lock = lock;
		}

		public void close()
		{
			lock.lock();
		}
	}

	private ReentrantLock mutex;
	private MutexLock lock;
	private MutexUnlock unlock;

	public Mutex()
	{
		mutex = new ReentrantLock();
		// One handle each is shared by every caller; they keep no state beyond the lock.
		lock = new MutexLock(mutex);
		unlock = new MutexUnlock(mutex);
	}

	public MutexLock lock()
	{
		mutex.lock();
		return lock;
	}

	public MutexUnlock tempUnlock()
	{
		// With a reentrant lock this drops only one hold count, so nested holders still keep the
		// lock.
		mutex.unlock();
		return unlock;
	}
}
