/*
 * Seven project states; incoming status strings must match these names exactly.
 */
package com.albenex.pss.manager.logic.calipsa.model;

public enum CalipsaProjectStatus {
    QUEUED,
    PROCESSING,
    POST_PROCESSING,
    COMPLETE,
    ERROR,
    CANCELLED,
    DELETED
}
