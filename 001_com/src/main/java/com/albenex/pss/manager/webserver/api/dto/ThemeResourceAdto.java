package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.ThemeResource;

public class ThemeResourceAdto {
    public ThemeResource.ThemeResourceType id;
    public String name;
    public ThemeResource.ThemeResourceType resourceType;
    public Long fileId;

    public ThemeResourceAdto() {
    }

    /**
     * This constructor always sets id and resourceType to the same value. A null theme yields the
     * name Default and leaves fileId null; otherwise the theme's name and its image file id are
     * used.
     */
    public ThemeResourceAdto(ThemeResource.ThemeResourceType resourceId, ThemeResource theme) {
        id = resourceId;
        this.resourceType = resourceId;
        if (theme == null) {
            name = "Default";
        } else {
            name = theme.getName();
            fileId = theme.getImageFile().getId();
        }
    }

    /**
     * This constructor leaves id and resourceType null, and leaves fileId null when no attachment
     * is given.
     */
    public ThemeResourceAdto(String name, AttachedFile attachment) {
        this.name = name;
        if (attachment != null) {
            fileId = attachment.getId();
        }
    }
}
