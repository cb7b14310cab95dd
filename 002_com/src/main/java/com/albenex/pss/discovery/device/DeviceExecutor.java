package com.albenex.pss.discovery.device;

import com.albenex.pss.discovery.Log;
import com.albenex.pss.discovery.util.ThreadUtil;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Runs one device's tasks on the shared executor one at a time, in the order they are given, so
 * a device never has two operations under way together. Scheduled tasks join the same queue when
 * they fall due. Tasks run on a thread named after the device's DID.
 */
public class DeviceExecutor implements Executor {

	private static final Logger LOG = Log.makeLog();

	private final String did;
	private final ScheduledExecutorService executor;
	private final Queue<Runnable> tasks = new ArrayDeque<>();
	private boolean running;

	public DeviceExecutor(String did, ScheduledExecutorService executor) {
		this.did = did;
		this.executor = executor;
	}

	@Override
	public void execute(Runnable task) {
		// Adding and checking running under one lock means only the caller that finds the device
		// idle starts a runQueued chain.
		synchronized (tasks) {
			tasks.add(task);
			if (running) {
				return;
			}
			running = true;
		}
		executor.execute(this::runQueued);
	}

	/**
	 * Takes one task per turn on the shared executor, so one busy device does not hold a pool
	 * thread for all its queued work.
	 */
	private void runQueued() {
		Runnable task;
		synchronized (tasks) {
			task = tasks.poll();
		}
		// A failing task is logged and the queue moves on, so one bad task does not stall the
		// device.
		try {
			new ThreadUtil.NamedRunnable(task, did, true).run();
		} catch (Throwable e) {
			LOG.error(did + ": task failed", e);
		}
		// Clearing running under the same lock as execute's check means a task added now is either
		// seen here or starts a new chain. No task is left queued with nothing running.
		synchronized (tasks) {
			if (tasks.isEmpty()) {
				running = false;
				return;
			}
		}
		executor.execute(this::runQueued);
	}

	public ScheduledFuture<?> schedule(final Runnable task, long delay, TimeUnit unit) {
		// The returned future covers only the enqueueing. Cancelling it stops later runs but not a
		// task already queued.
		return executor.schedule(() -> execute(task), delay, unit);
	}

	public ScheduledFuture<?> scheduleAtFixedRate(final Runnable task, long initialDelay, long period, TimeUnit unit) {
		return executor.scheduleAtFixedRate(() -> execute(task), initialDelay, period, unit);
	}

	public ScheduledFuture<?> scheduleWithFixedDelay(final Runnable task, long initialDelay, long delay, TimeUnit unit) {
		return executor.scheduleWithFixedDelay(() -> execute(task), initialDelay, delay, unit);
	}
}
