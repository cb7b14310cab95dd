/*
 * Groups the clips and media fields that belong to one full-length recording, keyed by
 * recordingGroupId.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IncidentRecordingAdto {
    public String recordingGroupId;
    public UserNameAdto operator;
    public String deviceName;
    public VideoClipAdto.SpecialDeviceType deviceType;
    public Date startTime;
    public double durationInSeconds;
    /**
     * Boxed, unlike durationInSeconds, so it can be absent.
     */
    public Double visibleDurationSeconds;
    public List<CustomFieldAdto> mediaFields;
    public List<IncidentVideoClipAdto> clips;
    public String allowedActions;

    protected IncidentRecordingAdto() {
    }

    /**
     * Starts clips as an empty list so entries can be added straight away; mediaFields and the
     * other fields stay unset.
     */
    public IncidentRecordingAdto(String recordingGroupId) {
        this.recordingGroupId = recordingGroupId;
        clips = new ArrayList<>();
    }
}
