/*
 * Exposes the wall-clock time in milliseconds as an instance method that subclasses can override.
 */
package com.albenex.pss.manager.export;

class ProgressClock {

	long currentTimeMillis() {
		return System.currentTimeMillis();
	}
}
