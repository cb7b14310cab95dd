/*
 * Burst or single capture for a snapshot, or UNKNOWN.
 */
package com.albenex.pss.manager.logic.ccaware.model.command;

public enum SnapshotMode {
	BURST,
	SINGLE,
	UNKNOWN
}
