package com.albenex.pss.manager.model;

/**
 * The units maps show distances in. Stored by ordinal: append new values at the end.
 */
public enum DistanceUnits {
	/**
	 * Append only: reordering changes the meaning of stored ordinals.
	 */
	METRIC, IMPERIAL
}
