package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.boundary.BoundaryServiceError;

/**
 * Error reported from Boundary Service to the Core
 */
public class BoundaryErrorMsg {

    public BoundaryServiceError errorType;

    /** Human-readable information about the error. */
    public String errorDetails;

    /**
     * No no-arg constructor exists, so decoding this type needs the two-argument form.
     */
    public BoundaryErrorMsg(BoundaryServiceError errorType, String errorDetails) {
        this.errorType = errorType;
        this.errorDetails = errorDetails;
    }

    @Override
    public String toString() {
        return "BoundaryErrorMsg [errorType=" + errorType + ", errorDetails=" + errorDetails + "]";
    }
}
