/*
 * Plain carrier for starting an export from an incident: a description, the DVD media choice and
 * its override flag, the incident id, recordings and clips, and the profiles to pick from.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.ExportJob;

import java.util.List;

public class ExportTemplateAdto
{
    public String description;

    public ExportJob.ExportDvdMedia dvdMedia;

    public boolean canOverrideMedia;
    
    public boolean isLocal;

    public boolean hasRestrictedClips;

    public long incidentId;

    public List<IncidentRecordingAdto> incidentRecordings;

    public List<IncidentVideoClipAdto> incidentClips;

    public List<ExportProfileAdto> profiles;
}
