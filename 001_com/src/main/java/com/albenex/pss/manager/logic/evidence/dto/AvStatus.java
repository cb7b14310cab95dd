package com.albenex.pss.manager.logic.evidence.dto;

/**
 * Progress states of an antivirus request.
 */
public enum AvStatus {
    NOT_REQUESTED, NOT_SCANNED, PENDING, READY
}
