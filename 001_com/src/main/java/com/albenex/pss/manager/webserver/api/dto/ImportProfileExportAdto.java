/*
 * Builds the portable form of an import profile. It leaves out the id, authKey and secret.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.importer.model.ImportProfile;

public class ImportProfileExportAdto {
    public String name;
    public String description;
    /**
     * This is the importer package's profile type, named in full because this package has its own
     * ImportProfileAdto; it is kept as an object, not as JSON text.
     */
    public com.albenex.pss.importer.profile.ImportProfileAdto profile;
    public boolean automatic;
    public String commitFilePathTemplate;
    public String confirmFilePathTemplate;
    public String confirmFileTemplate;

    public ImportProfileExportAdto(ImportProfile profile) {
        this.name = profile.getName();
        this.description = profile.getDescription();
        this.profile = profile.getProfile();
        this.automatic = profile.isAutomatic();
        this.commitFilePathTemplate = profile.getCommitFilePathTemplate();
        this.confirmFilePathTemplate = profile.getConfirmFilePathTemplate();
        this.confirmFileTemplate = profile.getConfirmFileTemplate();
    }
}
