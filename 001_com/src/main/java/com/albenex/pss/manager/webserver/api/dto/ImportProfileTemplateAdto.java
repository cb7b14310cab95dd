/*
 * Builds a template view of an import profile, with its definition as pretty JSON text.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;

import java.util.List;

public class ImportProfileTemplateAdto {
    public Long id;
    public String name;
    public String description;
    public String profile;
    public boolean automatic;
    public List<CustomFieldAdto> customFields;

    public ImportProfileTemplateAdto() {
    }

    public ImportProfileTemplateAdto(ImportProfile profile) {
        this.id = profile.getId();
        this.name = profile.getName();
        this.description = profile.getDescription();
        // Same JSON rendering as the editable view; a null definition stays null.
        this.profile = profile.getProfile() == null ? null : MetadataGsonBuilder.createPrettyWebApiGson(false).toJson(profile.getProfile());
        this.automatic = profile.isAutomatic();
    }

}
