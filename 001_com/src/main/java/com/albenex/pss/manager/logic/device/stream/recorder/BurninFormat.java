package com.albenex.pss.manager.logic.device.stream.recorder;

import java.util.concurrent.TimeUnit;

/**
 * Builds burnin text from a generator's current fields, and says how often time-based text
 * changes.
 */
public interface BurninFormat {
	/** Get free-format burnin text string */
	String generateBurninText(BurninGenerator gen);
	/** Get interval between successive changes in time-dependent burnin string (if time-dependent) */
	TimeUnit getTimeDisplayChangeInterval();
}
