/*
 * Creates executors and Netty event loop groups through ThreadUtil, mostly with a reduced thread
 * stack size. That size is chosen once, at class load, from the JVM architecture: 256 * 1024 =
 * 262144 bytes on 64-bit, 16 * 1024 = 16384 on 32-bit. The event loop groups use a naming thread
 * factory instead of the small stack size.
 */
package com.albenex.pss.util;

import com.albenex.pss.manager.util.OsUtil;

import io.netty.channel.nio.NioEventLoopGroup;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

public class PssThreadUtil {

	private static final long SMALL_STACK_SIZE_32BIT = 16 * 1024;
	private static final long SMALL_STACK_SIZE_64BIT = 256 * 1024;

	/**
	 * Always the 64-bit size, whatever the architecture.
	 */
	public static final long DISCOVERY_STACK_SIZE = SMALL_STACK_SIZE_64BIT;

	/**
	 * Assigned only by the static block below; used by the timeout executor and the work-stealing
	 * pool.
	 */
	public static long SMALL_STACK_SIZE;

	private static final Log LOG = Log.makeLog();

	static {
		if (OsUtil.IS_ARCH_64) {
			SMALL_STACK_SIZE = SMALL_STACK_SIZE_64BIT;
		} else {
			SMALL_STACK_SIZE = SMALL_STACK_SIZE_32BIT;
		}
		LOG.info("Processor arch = %s; small stack size = %s", OsUtil.IS_ARCH_64 ? "64" : "32", SMALL_STACK_SIZE);
	}

	public static ScheduledExecutorService newTimeoutExecutor(String threadName) {
		// Very small stack size should be ok for this
		return ThreadUtil.newSingleThreadScheduledExecutor(threadName, SMALL_STACK_SIZE, true, false);
	}

	public static NioEventLoopGroup newNioEventLoopGroup(String threadName) {
		return newNioEventLoopGroup(0, threadName);
	}

	/**
	 * The namer's second argument is true unless exactly one thread is requested. A count of 0 is
	 * passed through, and NioEventLoopGroup then picks its own default thread count.
	 */
	public static NioEventLoopGroup newNioEventLoopGroup(int nThreads, String threadName) {
		ThreadUtil.PoolThreadNamer poolThreadNamer = new ThreadUtil.PoolThreadNamer(threadName,
				nThreads == 0 || nThreads > 1);

		ThreadUtil.NamedThreadFactory poolThreadFactory = new ThreadUtil.NamedThreadFactory(poolThreadNamer, false, 0);

		return new NioEventLoopGroup(nThreads, poolThreadFactory);
	}

	public static ExecutorService newWorkStealingPool(int parallelism, String threadName) {
		return ThreadUtil.newWorkStealingPool(threadName, parallelism, SMALL_STACK_SIZE);
	}
}
