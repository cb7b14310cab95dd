/*
 * Holds the current VDS status and the latest fail warning, and pushes each change to registered
 * listeners. updateStatus and error both go through one private method that logs the transition,
 * stores the new state and warning, then calls every listener. New listeners are brought up to
 * date when they register. shutdown sends vdsShutdown to all listeners and then drops them, so
 * later updates reach no one.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.model.monitor.VdsFailWarning;
import com.albenex.pss.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VdsStatusMonitor {
	private static final Log LOG = Log.makeLog();

	/**
	 * Copy-on-write, so the loops in updateStatus and reportShutdown run over a snapshot, and a
	 * listener may add or remove itself inside a callback.
	 */
	private final List<VdsListener> listeners = new CopyOnWriteArrayList<>();
	private VdsStatus status = VdsStatus.NONE;
	private VdsFailWarning failWarning = null;

	public void updateStatus(VdsStatus newStatus) {
		// Passing null clears any earlier fail warning.
		updateStatus(newStatus, null);
	}

	public void error(VdsStatus newStatus, VdsFailWarning failWarning) {
		updateStatus(newStatus, failWarning);
	}

	private void updateStatus(VdsStatus newStatus, VdsFailWarning failWarning) {
		LOG.info("status: %s -> %s\t", status, newStatus);
		this.failWarning = failWarning;
		status = newStatus;
		for (VdsListener listener : listeners) {
			updateListener(listener);
		}
	}

	public void addListener(VdsListener listener) {
		listeners.add(listener);
		// Because NONE is the starting state, a listener added before the first status change gets
		// no initial call.
		if (status != VdsStatus.NONE) {
			updateListener(listener);
		}
	}

	public void removeListener(VdsListener listener) {
		listeners.remove(listener);
	}

	public void updateListener(VdsListener listener) {
		listener.vdsStatusUpdated(status, failWarning);
	}

	public void reportShutdown() {
		for (VdsListener listener : listeners) {
			listener.vdsShutdown();
		}
	}

	public boolean isLoggedInToServer() {
		return status != null && status.isClientOnline();
	}

	/**
	 * Called with no arguments, this returns false.
	 */
	public boolean isState(VdsStatus... states) {
		for (VdsStatus state : states) {
			if (status == state) {
				return true;
			}
		}
		return false;
	}

	public VdsStatus getState() {
		return status;
	}

	public boolean hasFailWarning() {
		// A warning that has since resolved counts as none.
		return failWarning != null && !failWarning.isNowResolved();
	}

	public void shutdown() {
		reportShutdown();
		listeners.clear();
	}

}
