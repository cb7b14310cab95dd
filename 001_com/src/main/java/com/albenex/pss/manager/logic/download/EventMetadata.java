/*
 * Mutable holder with a single public operator string for events.
 */
package com.albenex.pss.manager.logic.download;

public class EventMetadata {
	public String operator;
}
