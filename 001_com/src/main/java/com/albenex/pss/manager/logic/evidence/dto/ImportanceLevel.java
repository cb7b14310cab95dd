/*
 * Two importance levels, High and Normal.
 */
package com.albenex.pss.manager.logic.evidence.dto;

public enum ImportanceLevel {
    High, Normal
}
