/*
 * What a user snapshot command asks for, with an UNKNOWN value alongside the named actions.
 */
package com.albenex.pss.manager.logic.ccaware.model.command;

public enum SnapshotAction {
	ANALYZE,
	PUBLISH,
	SNAPSHOT,
	UNKNOWN
}
