/*
 * Gathers everything an export template needs for one export: the incident with its parent and
 * clips, the job, the field set, a server link, output names, and an optional single clip and
 * video file. The constructor reloads each entity through a read-only context and copies it into
 * template models before that context closes, so templates never touch live entities. The
 * remaining methods are getters plus formatting and filename helpers that templates call.
 */
package com.albenex.pss.manager.export.xmp;

import com.albenex.pss.manager.export.EvidenceExportFileNamer;
import com.albenex.pss.manager.export.ExportTaskHelper;
import com.albenex.pss.manager.export.IncidentFieldSet;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;

// When adding fields, pay attention to possible lazy-loading once the hibernate content is closed
public class ExportDataModel {

    private IncidentTemplateModel incident;
    private ExportJobTemplateModel exportJob;
    private IncidentFieldSet fieldSet;
    private String url;
    private String outputFilename;
    private String outputFilePath;
    private IncidentVideoClipTemplateModel clip;
    private VideoFileTemplateModel videoFile;

    public ExportDataModel(ExportTaskHelper helper, Incident incident, IncidentVideoClip videoClip, VideoFile videoFile, EvidenceExportFileNamer fileNamer, String filename, String filePath) throws IOException {
        Logic logic = helper.getLogic();
        ExportJob job = helper.getJob();

        this.fieldSet = helper.getEvidenceExportFields();

        if (incident != null) {
            // The link is built only when an incident is given. Otherwise url stays null.
            this.url = logic.getWebServerController().getServerUri("/app/incidents/" + incident.getId());
        }
        // Only the last path element is kept, so "exports/case/clip.mp4" becomes "clip.mp4". A
        // null filename becomes an empty string.
        this.outputFilename = filename != null ? stripDir(filename) : "";
        this.outputFilePath = filePath != null ? filePath : "";

        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            // Freshen up the datum of interest to avoid nasty lazy loading exceptions.
            if (incident != null) {
                // The parameter is replaced by the freshly loaded entity, and every later read of
                // incident uses it.
                incident = ctxt.db.incidents.get(incident);
                int index = 0;
                Incident parent = null;
                if (incident.getParentIncident() != null) {
                    parent = incident.getParentIncident();
                    // The position is 1-based among the parent's children, so the second child
                    // gets 2. It stays 0 without a parent, and a child missing from the list also
                    // gets 0 because indexOf returns -1.
                    index = parent.getChildIncidents().indexOf(incident) + 1;
                }
                // The parent model is built with no parent of its own, so only one level of
                // ancestry is exposed.
                this.incident = new IncidentTemplateModel(incident, (parent != null ? new IncidentTemplateModel(parent, null, fileNamer, index, helper) : null), fileNamer, index, helper);
            }
            exportJob = new ExportJobTemplateModel(job);
            if (incident != null) {
                int index = 0;
                // Clips are numbered from 0 in the incident's clip order.
                for (IncidentVideoClip clip : incident.getClips()) {
                    this.incident.addClip(new IncidentVideoClipTemplateModel(clip, ctxt, fileNamer, helper, index++));
                }
            }
            if (videoClip != null) {
                videoClip = ctxt.db.incidentVideoClips.get(videoClip);
                // The single clip reuses the incident's 0-based numbering. It falls back to 0 when
                // there is no incident or the clip is not among the incident's clips.
                int index = incident != null ? Math.max(incident.getClips().indexOf(videoClip), 0) : 0;
                this.clip = new IncidentVideoClipTemplateModel(videoClip, ctxt, fileNamer, helper, index);
            }
            if (videoFile != null) {
                videoFile = ctxt.db.videoFiles.get(videoFile);
                // The video file model receives the reloaded clip, or null when no clip was
                // passed.
                this.videoFile = new VideoFileTemplateModel(videoFile, VideoFileTemplateModel.getFix(ctxt, videoFile), fileNamer, videoClip, helper);
            }
        }
    }

    private String stripDir(String outputFilename) {
        if (StringUtil.isNotEmpty(outputFilename)) {
            // File.getName returns the part after the last separator.
            return new File(outputFilename).getName();
        } else {
            return outputFilename;
        }
    }

    public IncidentTemplateModel getIncident() {
        return incident;
    }

    public ExportJobTemplateModel getExportJob() {
        return exportJob;
    }

    public IncidentFieldSet getFieldSet() {
        return fieldSet;
    }

    public String getUrl() {
        return url;
    }

    public String getOutputFilename() {
        return outputFilename;
    }

    public String getOutputFilePath() {
        return outputFilePath;
    }

    public String formatUtc(Date timestamp) {
        // Renders the instant in ISO-8601 form in UTC with a trailing Z. A null timestamp throws
        // NullPointerException.
        return timestamp.toInstant().toString();
    }

    public String sanitized(String text) {
        return FileUtil.sanitizeFilename(text);
    }

    public String sanitizedPath(String text) {
        return FileUtil.sanitizeFilepath(text);
    }

    public IncidentVideoClipTemplateModel getClip() {
        return clip;
    }

    public VideoFileTemplateModel getVideoFile() {
        return videoFile;
    }
}
