/*
 * Measures elapsed time in nanoseconds from System.nanoTime. Past run spans are summed in
 * elapsedTime, and reads add the span still running. restart zeroes the time and starts, stop
 * folds the current span into the sum, and resume opens a new span. The factories make stopped
 * watches with a fixed elapsed value.
 */
package com.albenex.pss.util;

// unlike apache commons stopwatch, units are not an option - the units are nanos.
public class StopWatch {
	private boolean running;
	private long startTime;
	private long elapsedTime;
	
	public static StopWatch createStarted() {
		StopWatch sw = new StopWatch();
		sw.restart();
		return sw;
	}
	
	public static StopWatch fromMs(long ms) {
		StopWatch sw = new StopWatch();
		// A watch built this way is not running, so getNs returns exactly ms * 1000000.
		sw.elapsedTime = ms * 1000000L;
		return sw;
	}
	
	public static StopWatch add(StopWatch sw1, StopWatch sw2) {
		StopWatch sw = new StopWatch();
		// Only the sums of finished spans are added. Time in a span still running on either source
		// watch is not included.
		sw.elapsedTime = sw1.elapsedTime + sw2.elapsedTime;
		return sw;
	}
	
	/** reset and start */
	public void restart() {
		startTime = System.nanoTime();
		elapsedTime = 0;
		running = true;
	}

	public void resume() {
		// Does nothing while running, so a repeated resume does not discard the span in progress.
		if (!running) {
			startTime = System.nanoTime();
			running = true;
		}
	}

	public void stop() {
		if (running) {
			elapsedTime += getTimeSinceLastResume();
			running = false;
		}
	}

	public void reset() {
		running = false;
		elapsedTime = 0;
	}

	public long getNs() {
		return elapsedTime + getTimeSinceLastResume();
	}

	public long getMs() {
		return getNs() / 1000000L;
	}
	
	// elapsed time in seconds, with fewer decimals as the time grows
	@Override
	public String toString() {
		long ms = getMs();
		// Example: 123456ms gives "123s", 2500ms gives "2.5s", and 250ms gives "0.25s".
		if (ms >= 100000) {
			return String.format("%ds", ms / 1000);
		}
		if (ms >= 1000) {
			return String.format("%.1fs", ms / 1000.0);
		}
		return String.format("%.2fs", ms / 1000.0);
	}

	private long getTimeSinceLastResume() {
		return running ? System.nanoTime() - startTime : 0;
	}

}
