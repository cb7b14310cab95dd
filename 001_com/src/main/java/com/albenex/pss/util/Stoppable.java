package com.albenex.pss.util;

// something that can be stopped
public interface Stoppable {
	/**
	 * Something that can be stopped.
	 */
	public void stop();

}
