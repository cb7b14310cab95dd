/*
 * Copies an importer ImportProfile into a JAXB root element. This covers its name, description,
 * profile settings, automatic flag and three file templates: the commit file path, the confirm
 * file path and the confirm file content. After construction every value is only read, through
 * getters.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.importer.profile.ImportProfileAdto;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ImportProfileMetadata {
    @XmlElement
    private String name;

    @XmlElement
    private String description;

    /**
     * Holds the ImportProfileAdto returned by getProfile, assigned by reference, so it is
     * serialised as a nested element.
     */
    @XmlElement
    private ImportProfileAdto profile;

    @XmlElement
    private boolean automatic;

    @XmlElement
    private String commitFilePathTemplate;

    @XmlElement
    private String confirmFilePathTemplate;

    @XmlElement
    private String confirmFileTemplate;

    /**
     * JAXB needs a no-argument constructor to create instances when unmarshalling.
     */
    protected ImportProfileMetadata() {
    }

    /**
     * Each field is assigned straight from the matching ImportProfile getter, with no checks, so
     * null values pass through as null.
     */
    public ImportProfileMetadata(final ImportProfile profile) {
        this.name = profile.getName();
        this.description = profile.getDescription();
        this.profile = profile.getProfile();
        this.automatic = profile.isAutomatic();
        this.commitFilePathTemplate = profile.getCommitFilePathTemplate();
        this.confirmFilePathTemplate = profile.getConfirmFilePathTemplate();
        this.confirmFileTemplate = profile.getConfirmFileTemplate();
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public ImportProfileAdto getProfile() {
        return profile;
    }

    public boolean isAutomatic() {
        return automatic;
    }

    public String getCommitFilePathTemplate() {
        return commitFilePathTemplate;
    }

    public String getConfirmFilePathTemplate() {
        return confirmFilePathTemplate;
    }

    public String getConfirmFileTemplate() {
        return confirmFileTemplate;
    }
}
