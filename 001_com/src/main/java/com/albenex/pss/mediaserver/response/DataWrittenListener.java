/*
 * Single-method callback reporting that data has been written; it passes no arguments.
 */
package com.albenex.pss.mediaserver.response;

public interface DataWrittenListener {
	void dataWritten();
}
