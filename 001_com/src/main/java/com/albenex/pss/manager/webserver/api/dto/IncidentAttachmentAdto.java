/*
 * Carries one incident attachment in both directions. Outgoing it holds the attached file's id and
 * name plus the caller's delete permission; incoming it may carry a deleted flag for an existing
 * attachment.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.IncidentAttachment;

import io.swagger.v3.oas.annotations.media.Schema;

public class IncidentAttachmentAdto {
    @Schema(description = "Unique identifier")
    public Long id;
    @Schema(description = "File name of the attachment. Ignored when posting and putting.")
    public String fileName;
    @Schema(description = "Used to delete an existing attachment. Only set when posting or putting")
    public Boolean deleted;
    @Schema(description = "Can the user be deleted")
    public Boolean canDelete;

    public IncidentAttachmentAdto() {
    }

    /**
     * Both id and fileName come from the attached file object, not the attachment wrapper, and
     * deleted stays null.
     */
    public IncidentAttachmentAdto(IncidentAttachment ia, boolean canDelete) {
        id = ia.getAttachedFile().getId();
        fileName = ia.getAttachedFile().getOriginalFileName();
        this.canDelete = canDelete;
    }

    /**
     * A null flag counts as not deleted.
     */
    public boolean isDeleted() {
        return deleted != null && deleted;
    }
}
