/*
 * A counting throttle on frame reads shared between a producer and a consumer. requestReadCount
 * takes from the budget; when the budget is below the caller's minimum, the caller's listener is
 * stored and called once allowReads raises the budget to that minimum. A budget of
 * Integer.MAX_VALUE means no throttling, and no method changes it then.
 */
package com.albenex.pss.mediaserver.video;

public class ReadFrameFlowControl {
	
	private int			initialCapacity;
	private int			permittedReadCount;
	private Listener	listener;
	private int        	listenerMinReads;
	
	public interface Listener {
		void readCountAvailable();
	}
	
	public ReadFrameFlowControl(
			int saturation) {
		this.initialCapacity = saturation;
		this.permittedReadCount = saturation;
	}
	
	public int getCapacity() {
		return initialCapacity;
	}
	
	public static ReadFrameFlowControl unthrottled() {
		return new ReadFrameFlowControl(Integer.MAX_VALUE);
	}
	
	/**
	 * With enough budget, grants min(permitted, desired); for example, permitted 5, desired 8 and
	 * min 2 returns 5 and leaves 0. Otherwise it returns 0 and stores the listener, replacing any
	 * stored earlier.
	 */
	synchronized int requestReadCount(
			int desiredReads, int minReads, Listener listener) {
		if (permittedReadCount == Integer.MAX_VALUE)
			return desiredReads;
		else if (permittedReadCount >= minReads) {
			desiredReads = Math.min(permittedReadCount, desiredReads);
			permittedReadCount -= desiredReads;
			return desiredReads;
		}
		else {
			this.listener = listener;
			this.listenerMinReads = minReads;
			return 0;
		}
	}
	
	/**
	 * Can drive the budget below zero; later allowReads calls must then make up the deficit first.
	 */
	public synchronized void stealReads(
			int count) {
		if (permittedReadCount != Integer.MAX_VALUE)
			permittedReadCount -= count;
	}
	
	public void allowReads(
			int count) {
		Listener callListener = null;

		// The listener is taken under the lock but called after it is released, so the callback
		// does not run while holding this object's monitor.
		synchronized (this) {
			if (permittedReadCount != Integer.MAX_VALUE)
				permittedReadCount += count;
			if (listener != null  &&  permittedReadCount >= listenerMinReads) {
				callListener = listener;
				// Cleared, so each registration fires at most once.
				listener = null;
			}
		}

		if (callListener != null)
			callListener.readCountAvailable();
	}
	
	// fc = flowControl
	@Override
	public String toString() {
		return "fc[permitted=" + permittedReadCount + ", min=" + listenerMinReads + "]";
	}
}
