/*
 * Rank of a stream's data interface: primary, secondary or tertiary.
 */
package com.albenex.pss.manager.logic.ccaware.model.command;

public enum DataInterfaceRank {
	PRIMARY,
	SECONDARY,
	TERTIARY
}
