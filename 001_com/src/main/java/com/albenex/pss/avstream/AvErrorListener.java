/*
 * Callback told that an error occurred, without any details.
 */
package com.albenex.pss.avstream;

public interface AvErrorListener {
	void errorNotification();
}
