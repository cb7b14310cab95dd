/*
 * Pairs a help file name with the id of its attached file.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.AttachedFile;

public class HelpFileAttachmentAdto {

    public String name;
    public Long fileId;

    public HelpFileAttachmentAdto(String name, AttachedFile attachment) {
        this.name = name;
        // With a null attachment, fileId stays null.
        if (attachment != null) {
            fileId = attachment.getId();
        }
    }

}
