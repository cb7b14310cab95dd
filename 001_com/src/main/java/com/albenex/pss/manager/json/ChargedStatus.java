/*
 * Charged states: full, or charged but reduced at high temperature.
 */
package com.albenex.pss.manager.json;

public enum ChargedStatus {
	full,
	reduced_high_temp
}
