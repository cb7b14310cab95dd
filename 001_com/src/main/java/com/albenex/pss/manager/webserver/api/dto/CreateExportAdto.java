/*
 * Gathers the options for exporting selected clips, from what to include to size limit, profile
 * and priority. Each option is boxed, so any may arrive null.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class CreateExportAdto {
    public Long[] selectedClipIds;
    public UserNameAdto owner;
    public String description;
    public Boolean includeFootage;
    public Boolean includeWatermark;
    public Boolean includeOverlay;
    public Boolean includeMetadata;
    public Boolean includeTitlePages;
    public Double maxMediaSize;
    public Boolean ntscDvd;
    public ExportProfileAdto exportProfile;
    public Boolean includeConvertedFootage;
    public Boolean isHighPriority;
    public Boolean includeGpsMetadata;
}
