/*
 * Marks a file's origin as either original or shared.
 */
package com.albenex.pss.manager.logic.evidence.dto;

public enum FileOrigin {
	ORIGINAL, SHARED;
}
