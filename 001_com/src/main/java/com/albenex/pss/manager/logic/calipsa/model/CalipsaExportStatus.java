/*
 * Five states an export can be in, from queued to deleted.
 */
package com.albenex.pss.manager.logic.calipsa.model;

public enum CalipsaExportStatus {
    QUEUED,
    WORKING,
    COMPLETE,
    ERROR,
    DELETED
}
