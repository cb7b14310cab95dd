/*
 * Polls a check condition on a scheduled executor and runs a failure action whenever the check
 * returns false, until the stop condition holds or watching is switched off. startWatchdog
 * schedules the first task after 1 ms only if the check passes and the stop condition does not yet
 * hold. Each task then schedules a fresh task after pollingIntervalMs. The watching flag is shared
 * between callers and running tasks. stopWatchdog leaves the executor alive, while killForGood
 * also shuts it down.
 */
package com.albenex.pss.manager.logic.fips;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;

import java.time.Duration;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

class FIPSWatchdogProcess {

	private static final Log LOG = Log.makeLog();
	private static final int WATCHDOG_DEFAULT_POLLING_PERIOD_IN_MS = 100;
	/**
	 * Each scheduled task reads this through shouldWatch, so clearing it ends the chain at the
	 * next poll without cancelling the task already pending.
	 */
	private final AtomicBoolean watching = new AtomicBoolean(false);
	private final ScheduledExecutorService watchdogExecutor;
	private final BooleanSupplier checkCondition;
	private final BooleanSupplier stopCondition;
	private final Runnable actionUponFailure;
	public final long pollingIntervalMs;

	FIPSWatchdogProcess(BooleanSupplier checkCondition,
			Runnable actionUponFailure,
			BooleanSupplier stopCondition,
			ScheduledExecutorService executorService,
			Duration pollingWait,
			String... ref) {
		this.watchdogExecutor = executorService;
		this.checkCondition = checkCondition;
		this.actionUponFailure = actionUponFailure;
		this.stopCondition = stopCondition;
		// Truncated to whole milliseconds. Scheduling is one-shot, so with the default 100 ms the
		// gap between checks is 100 ms plus the task's own run time.
		pollingIntervalMs = pollingWait.toMillis();
	}

	static ScheduledExecutorService defaultExecutor() {
		return ThreadUtil.newSingleThreadScheduledExecutor("FIPS_Watchdog",
				0,
				true,
				false);
	}

	static Duration defaultPollingInterval() {
		return Duration.ofMillis(WATCHDOG_DEFAULT_POLLING_PERIOD_IN_MS);
	}

	/**
	 * Starts polling the check condition, unless it is not met or the stop
	 * condition already holds.
	 */
	void startWatchdog() {
		if (checkCondition.getAsBoolean() && !stopCondition.getAsBoolean()) {
			watching.set(true);
			watchdogExecutor.schedule(getWatchdogTask(watchdogExecutor), 1, TimeUnit.MILLISECONDS);
			LOG.info("FIPS proxy watchdog started");
		} else {
			if (!checkCondition.getAsBoolean()) {
				LOG.error("Trying to create watchdog for non-existent process!");
			} else if (stopCondition.getAsBoolean()) {
				LOG.error("Trying to create watchdog when the stop condition is already met");
			}
		}
	}

	private Runnable getWatchdogTask(ScheduledExecutorService service) {
		return () -> {
			// Runs the failure action when the check fails, then reschedules itself
			if (shouldWatch()) {
				if (!checkCondition.getAsBoolean()) {
					actionUponFailure.run();
				}
				// The task reschedules even after a failure, so the failure action runs again on
				// every poll while the check keeps failing.
				service.schedule(getWatchdogTask(service), pollingIntervalMs, TimeUnit.MILLISECONDS);
			} else {
				LOG.info("Conditions met; stopping watchdog");
			}
		};

	}

	boolean shouldWatch() {
		return watching.get() && !stopCondition.getAsBoolean();
	}

	void stopWatchdog() {
		watching.set(false);
		LOG.warn("Closed FIPS proxy process watchdog");
	}

	void killForGood() {
		watching.set(false);
		// After shutdownNow the executor rejects new tasks, so a later startWatchdog on this
		// instance fails when it schedules.
		watchdogExecutor.shutdownNow();
	}
}
