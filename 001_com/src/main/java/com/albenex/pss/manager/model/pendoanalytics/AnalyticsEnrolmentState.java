/*
 * Enrolment states for analytics; canGatherData is true for Consented, AutoConsented and
 * NotRequired, false for NotSpecified and Refused.
 */
package com.albenex.pss.manager.model.pendoanalytics;

public enum AnalyticsEnrolmentState {
    NotSpecified,
    Consented,
    AutoConsented,
    Refused,
    NotRequired;

    public boolean canGatherData() {
        return this == Consented || this == AutoConsented || this == NotRequired;
    }
}
