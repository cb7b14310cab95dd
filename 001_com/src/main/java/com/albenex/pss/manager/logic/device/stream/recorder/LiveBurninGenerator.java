package com.albenex.pss.manager.logic.device.stream.recorder;

import com.albenex.pss.util.DateUtil;

import java.util.ArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.mutable.MutableBoolean;

public class LiveBurninGenerator {
	private final ScheduledExecutorService executor;
	private final BurninFormat format;
	private final BurninGenerator generator;
	/**
	 * Copy-on-write list: it is replaced, never changed in place, so callListeners can iterate
	 * without the lock.
	 */
	private ArrayList<Runnable> listeners = new ArrayList<>();
	/** Flag of the current tick schedule; cleared by dispose to stop it. */
	private MutableBoolean tickRunning = new MutableBoolean(false);

	/** Construct new live burnin generator */
	public LiveBurninGenerator(ScheduledExecutorService executor, BurninFormat format, String deviceSerial) {
		this.executor = executor;
		this.format = format;
		this.generator = new BurninGenerator(format, deviceSerial);
	}

	public String getBurninText() {
		return generator.generateBurninText(DateUtil.getInstant());
	}

	/** Add listener to receive notifications on relevant fields changing. Synchronized and may be called from any thread. */
	public synchronized void addListener(Runnable listener) {
		assert listener != null;
		// replace arraylist with new one to avoid ConcurrentModificationException
		ArrayList<Runnable> newListeners = new ArrayList<>(listeners);
		// The tick schedule is set up only when the first listener is added.
		if (newListeners.isEmpty()) {
			setup();
		}
		newListeners.add(listener);
		listeners = newListeners;
	}

	/** Remove all listeners. Synchronized and may be called from any thread. */
	public synchronized void dispose() {
		listeners = new ArrayList<>();
		tickRunning.setValue(false);
	}

	private void setup() {
		TimeUnit tu = format.getTimeDisplayChangeInterval();
		MutableBoolean running = new MutableBoolean(true);
		tickRunning = running;
		// A null interval means the text does not depend on time, so no ticks are scheduled.
		if (tu != null) {
			Runnable[] expire = new Runnable[1];
			expire[0] = () -> {
				if (running.booleanValue()) {
					// The time is taken before the listeners run, so the next delay is measured
					// from this tick's start.
					long now = System.currentTimeMillis();
					callListeners();
					executor.schedule(expire[0], msToTimeUnitChange(now, tu), TimeUnit.MILLISECONDS);
				}
			};
			long now = System.currentTimeMillis();
			executor.schedule(expire[0], msToTimeUnitChange(now, tu), TimeUnit.MILLISECONDS);
		}
	}

	private void callListeners() {
		listeners.forEach(Runnable::run);
	}

	/**
	 * Gives the delay to the next whole second for SECONDS, and to the next whole minute
	 * otherwise. With now=12,345 ms, SECONDS gives 655 and any other unit gives 47,655.
	 */
	private long msToTimeUnitChange(long now, TimeUnit tu) {
		if (tu == TimeUnit.SECONDS) {
			return 1000 - now%1000;
		}
		return 60000 - now%60000;
	}
}
