/*
 * Lifecycle of a search session: QUEUED, then SEARCHING, then STOPPED.
 */
package com.albenex.pss.onvif.nvt;

public enum RecordingSearchState {
	QUEUED,
	SEARCHING,
	STOPPED
}
