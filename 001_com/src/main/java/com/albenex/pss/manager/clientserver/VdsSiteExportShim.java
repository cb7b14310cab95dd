/*
 * Serializable snapshot of a VdsSiteExport's display values, copied once at construction so
 * callers get plain fields in place of the entity. A second constructor builds a failed entry, at
 * 100 percent with only an error message, that matches no stored export. getSignatures joins the
 * two signatures into display text.
 */
package com.albenex.pss.manager.clientserver;

import com.albenex.pss.manager.model.vds.VdsSiteExport;

import java.io.Serializable;
import java.util.Date;

public class VdsSiteExportShim implements Serializable {
    private static final long serialVersionUID = 8220494914135678020L;
    private String siteName;
    private String siteIdentifier;
    private long id;
    private Long videoId;
    private int percentProcessed;
    private Date createTime;
    private VdsSiteExport.VdsSiteExportState state;
    private String statusMessage;
    private String description;
    private String vaultSignature;
    private String siteExportSignature;
    private boolean incidentFlag;
    private boolean metaDataFlag;

    /**
     * Leaves every field at its default: null, 0 or false.
     */
    protected VdsSiteExportShim() {
    }

    /**
     * Site name and identifier stay null when the export has no site, and videoId stays null
     * without a video file. description comes from buildDescription.
     */
    public VdsSiteExportShim(VdsSiteExport export) {
        if (export.getSite() != null) {
            siteName = export.getSite().getName();
            siteIdentifier = export.getSite().getIdentifier();
        }
        id = export.getId();
        videoId = export.getVideoFile() == null ? null : export.getVideoFile().getId();
        vaultSignature = export.getSignature();
        siteExportSignature = export.getSiteExportSignature();
        percentProcessed = export.getPercentProcessed();
        createTime = export.getCreationTimeStamp();
        state = export.getState();
        statusMessage = export.getStatusMessage();
        incidentFlag = export.getIncidentFlag();
        description = buildDescription(export);
        metaDataFlag = export.isMetadata();
    }

    /**
     * Metadata uploads get fixed text. Footage gets the video file's URN when one exists, as
     * "Footage: " followed by the URN. Any other profile type is shown in its string form.
     */
    public static String buildDescription(VdsSiteExport export) {
        String description;
        switch (export.getExportProfileType()) {
        case META_DATA_UPLOAD:
            description = "Metadata upload";
            break;
        case FOOTAGE_UPLOAD:
            if (export.getVideoFile() == null) {
                description = "Footage";
            } else {
                description = "Footage: " + export.getVideoFile().getUrn();
            }
            break;
        default:
            description = "" + export.getExportProfileType();
            break;
        }
        return description;
    }

    // Create a failed export entity that doesn't actually exist in the database.
    public VdsSiteExportShim(String error) {
        // id stays 0 and the site and signature fields stay null, so getSignatures returns "Upload
        // signature: null".
        percentProcessed = 100;
        state = VdsSiteExport.VdsSiteExportState.FAILED;
        statusMessage = error;
    }

    public String getSiteName() {
        return siteName;
    }

    public String getSiteIdentifier() {
        return siteIdentifier;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public VdsSiteExport.VdsSiteExportState getState() {
        return state;
    }

    public String getDescription() {
        return description;
    }

    public int getPercentProcessed() {
        return percentProcessed;
    }

    public long getId() {
        return id;
    }

    public Long getVideoId() {
        return videoId;
    }

    /**
     * Gives two lines when a site export signature exists and one otherwise, for example "Site
     * export signature: A\nUpload signature: B".
     */
    public String getSignatures() {
        if (siteExportSignature != null) {
            return "Site export signature: " + siteExportSignature + "\nUpload signature: " + vaultSignature;
        } else {
            return "Upload signature: " + vaultSignature;
        }
    }

    public String getSiteExportSignature() {
        return siteExportSignature;
    }

    /**
     * Returns the value copied from export.getSignature().
     */
    public String getVaultExportSignature() {
        return vaultSignature;
    }

    public boolean isIncident() {
        return incidentFlag;
    }

    public boolean isMetaData() {
        return metaDataFlag;
    }
}
