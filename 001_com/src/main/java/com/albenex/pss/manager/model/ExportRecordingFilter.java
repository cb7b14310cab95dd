/*
 * Decides whether an ExportRecording meets a set of optional criteria and returns the recording or
 * null through filter. getStates turns a one-letter code into a set of states.
 * creteFilterWithState copies the other criteria onto a new filter with a different state set.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class ExportRecordingFilter implements CollectionUtil.Filter<ExportRecording> {

    /**
     * A null recordingId, evidenceId or time bound leaves that criterion out. The state set is
     * skipped when CollectionUtil.isEmpty reports it empty.
     */
    public UUID recordingId;
    public String evidenceId;
    public Set<ExportRecording.ExportRecordingState> exportRecordingState;
    public Date recordingStartTimeFrom;
    public Date recordingStartTimeTo;

    /**
     * Checks the criteria in turn and returns false at the first one that fails; with every field
     * unset, it accepts any recording. The start-time bounds are compared through
     * DateUtil.isOnOrAfter and isOnOrBefore.
     */
    public boolean matches(ExportRecording er) {
        if (recordingId != null && !ObjectUtil.areEqual(recordingId, er.getRecordingIdentifier())) {
            return false;
        }
        if (evidenceId != null && !StringUtil.areEqual(evidenceId, er.getEvidenceId())) {
            return false;
        }
        if (!CollectionUtil.isEmpty(exportRecordingState) && !exportRecordingState.contains(er.getState())) {
            return false;
        }
        if (recordingStartTimeFrom != null &&
            !DateUtil.isOnOrAfter(er.getRecordingStartTimeStamp(), recordingStartTimeFrom)) {
            return false;
        }
        if (recordingStartTimeTo != null &&
            !DateUtil.isOnOrBefore(er.getRecordingStartTimeStamp(), recordingStartTimeTo)) {
            return false;
        }
        return true;
    }

    @Override
    public ExportRecording filter(ExportRecording er) {
        return matches(er) ? er : null;
    }

    /**
     * Builds a fresh HashSet from the matching constant, so callers can change it without touching
     * the immutable constants. For example, "f" gives EXPORT_CANCELLED, EXPORT_FAILED and
     * POST_PROCESS_FAILED. Null, "a" and any unknown code return null.
     */
    public static Set<ExportRecording.ExportRecordingState> getStates(String state) {
        Set<ExportRecording.ExportRecordingState> states = null;
        if (state != null) {
            states = new HashSet<>();
            switch (state) {
                case "s": // s: success
                    states.addAll(ExportRecording.STATES_SUCCESS);
                    break;
                case "f": // f: failed
                    states.addAll(ExportRecording.STATES_FAILED);
                    break;
                case "p": // p: in progress
                    states.addAll(ExportRecording.STATES_IN_PROGRESS);
                    break;
                case "a": // a: all
                default:
                    states = null;
                    break;
            }
        }
        return states;
    }

    /**
     * Copies the recording id, evidence id and time bounds. The given set is assigned as is, not
     * copied, so later changes to that set show up in the new filter.
     */
    public ExportRecordingFilter creteFilterWithState(Set<ExportRecording.ExportRecordingState> states) {
        ExportRecordingFilter filterWithFailedState = new ExportRecordingFilter();
        filterWithFailedState.recordingId = this.recordingId;
        filterWithFailedState.evidenceId = this.evidenceId;
        filterWithFailedState.recordingStartTimeFrom = this.recordingStartTimeFrom;
        filterWithFailedState.recordingStartTimeTo = this.recordingStartTimeTo;
        filterWithFailedState.exportRecordingState = states;
        return filterWithFailedState;
    }

    @Override
    public String toString() {
        return "ExportRecordingFilter{" +
            "recordingId=" + recordingId +
            ", evidenceId='" + evidenceId + '\'' +
            ", exportRecordingState=" + exportRecordingState +
            ", recordingStartTimeFrom=" + recordingStartTimeFrom +
            ", recordingStartTimeTo=" + recordingStartTimeTo +
            '}';
    }
}
