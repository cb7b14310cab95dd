/*
 * Availability states of an artifact, ranging from not available to ready.
 */
package com.albenex.pss.manager.logic.evidence.dto;

public enum ArtifactStatus {
    NOT_AVAILABLE, NOT_REQUESTED, PENDING, READY
}
