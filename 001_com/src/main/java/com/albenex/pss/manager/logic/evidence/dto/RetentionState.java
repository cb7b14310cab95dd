/*
 * The five retention states, covering automatic, hold and purge states.
 */
package com.albenex.pss.manager.logic.evidence.dto;

public enum RetentionState {
    AUTO,
    MANUAL_HOLD,
    PERMANENT_HOLD,
    PURGE,
    MANUALLY_PURGED,
}
