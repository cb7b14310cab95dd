/*
 * Builds a compact string of recording actions allowed for one media type and one user. Only one
 * flag exists: "R" when a recording clip may be added.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;

public class IncidentRecordingAllowedActions {
    private UserPermissionProvider visit;
    private VideoFileMediaType mediaType;

    public IncidentRecordingAllowedActions(UserPermissionProvider visit, VideoFileMediaType mediaType) {
        this.visit = visit;
        this.mediaType = mediaType;
    }

    /**
     * Only video, audio and image media qualify, and the user must also hold the
     * add-recording-clip permission.
     */
    private boolean canAddRecordingClip() {
        return (mediaType == VideoFileMediaType.VIDEO
                || mediaType == VideoFileMediaType.AUDIO
                || mediaType == VideoFileMediaType.IMAGE)
                && visit.hasPermission(PssPermission.INCIDENT_ADD_RECORDING_CLIP);
    }

    /**
     * Returns "R" when a recording clip may be added, and an empty string otherwise.
     */
    public String asString() {
        StringBuilder sb = new StringBuilder();

        if (canAddRecordingClip()) {
            sb.append("R");
        }

        return sb.toString();
    }
}
