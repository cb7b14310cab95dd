/*
 * A plain holder of a flag and a number of seconds, built empty (false, 0) or with both values,
 * and compared by value.
 */
package com.albenex.pss.manager.model.filesystem.deletionpolicy;

import java.io.Serializable;

/**
 * A retention period in seconds that applies only when enabled (part of a MediaDeletionPolicy).
 */
public class ToggledTimeRestriction implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean enabled;
	private int seconds;

	public ToggledTimeRestriction() {
	}

	public ToggledTimeRestriction(boolean enabled, int seconds) {
		this.enabled = enabled;
		this.seconds = seconds;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getSeconds() {
		return seconds;
	}

	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ToggledTimeRestriction other = (ToggledTimeRestriction) o;
		// Both fields count: a disabled restriction of 3600 seconds differs from a disabled one of
		// 0.
		return enabled == other.enabled && seconds == other.seconds;
	}

	@Override
	public int hashCode() {
		// Boolean.hashCode gives 1231 for true, so enabled with 60 seconds hashes to 31*1231+60 =
		// 38221.
		return 31 * Boolean.hashCode(enabled) + seconds;
	}
}
