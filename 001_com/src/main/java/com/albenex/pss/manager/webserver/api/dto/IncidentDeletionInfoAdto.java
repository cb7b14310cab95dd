/*
 * Copies the scheduled deletion date and a rendered explanation out of an IncidentDeletionInfo for
 * the API.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.incidents.IncidentDeletionInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

public class IncidentDeletionInfoAdto {
    @Schema(description = "Scheduled deletion date of incident")
    public Date scheduledDeletionDate;
    @Schema(description = "Explanation for scheduled deletion of incident")
    public String deleteDateExplanation;

    public IncidentDeletionInfoAdto() {
    }

    public IncidentDeletionInfoAdto(IncidentDeletionInfo deletionInfo, UiBundle.Accessor resources) {
        scheduledDeletionDate = deletionInfo.getScheduledDeletionDate();
        // The explanation is produced once, at construction, through the supplied resources
        // accessor, with the first argument fixed to null and the last to false. Later changes to
        // deletionInfo aren't reflected here.
        deleteDateExplanation = deletionInfo.getDeleteDateExplanation(null, resources, false);
    }
}
