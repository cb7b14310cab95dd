/*
 * Carries a device file's scheduled deletion date and a text explaining it to the API, both read
 * from DeviceFileDeletionInfo when constructed.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.DeviceFileDeletionInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

public class VideoFileDeletionInfoAdto {

    @Schema(description = "Scheduled deletion date of video file")
    public Date scheduledDeletionDate;

    @Schema(description = "Explanation for scheduled deletion of video file")
    public String deleteDateExplanation;

    public VideoFileDeletionInfoAdto(DeviceFileDeletionInfo deletionInfo, UiBundle.Accessor resources) {
        this.scheduledDeletionDate = deletionInfo.getScheduledDeletionDate();
        // The explanation is built by the deletion info with the caller's resource accessor,
        // passing null and false for its other two arguments.
        this.deleteDateExplanation = deletionInfo.getDeleteDateExplanation(null, resources, false);
    }

    @Override
    public String toString() {
        return "VideoFileDeletionInfoAdto{" +
                "scheduledDeletionDate=" + scheduledDeletionDate +
                ", deleteDateExplanation='" + deleteDateExplanation + '\'' +
                '}';
    }
}
