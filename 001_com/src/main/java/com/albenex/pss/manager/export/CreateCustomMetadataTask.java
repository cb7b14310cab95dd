/*
 * Renders a FreeMarker template into a single UTF-8 file that becomes this task's output. The
 * constructor registers the output ExportTempFile and one progress step. doRun builds a data map
 * holding two data models, a timestamp and two fresh UUIDs, then writes the processed template
 * into the file obtained from metadataFile. A template error is logged through the helper and
 * rethrown as an IOException, so the export fails the same way it would on any other I/O error.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.export.xmp.ExportDataModel;
import com.albenex.pss.manager.export.xmp.XMPDataModel;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.util.IoUtil;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * This task creates a metadata file from a freemarker template.
 */
public class CreateCustomMetadataTask extends ExportTask {

    /**
     * Fixed size estimate handed to the output ExportTempFile, because the metadata file cannot be
     * measured before it is rendered.
     */
    public static final long ESTIMATED_METADATA_FILE_SIZE = 20000;
    
    /**
     * The Z pattern letter gives a numeric zone offset such as +0100, with no colon. The instance
     * belongs to this task and is used once per run.
     */
    private DateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    private ExportTempFile metadataFile;
    private Incident incident;
    private IncidentVideoClip clip;
    private VideoFile videoFile;
    private Template template;
    private EvidenceExportFileNamer fileNamer;
    private String filename;

    public CreateCustomMetadataTask(ExportTaskHelper helper,
            Incident incident,
            IncidentVideoClip clip,
            VideoFile videoFile,
            Template template,
            EvidenceExportFileNamer fileNamer,
            String filename) {
        super(helper);
        this.incident = incident;
        this.metadataFile = new ExportTempFile(this, false, "Custom metadata", ESTIMATED_METADATA_FILE_SIZE, false);
        this.clip = clip;
        this.videoFile = videoFile;
        this.template = template;
        this.fileNamer = fileNamer;
        this.filename = filename;
        addProgressStep("Creating metadata", 100.0);
    }

    public ExportTempFile getOutput() {
        return metadataFile;
    }

    @Override
    protected void doRun() throws InterruptedException, IOException {
        compileCustomMetadata();
    }

    private void compileCustomMetadata() throws IOException {
        // The keys put into this map are the names the template can refer to.
        Map<String, Object> data = new HashMap<String, Object>(); 
        XMPDataModel model = new XMPDataModel(
            helper, 
            incident,
            clip,
            videoFile);
        data.put("model", model);
        ExportDataModel exportDataModel = new ExportDataModel(helper,
            incident,
            clip,
            videoFile,
            fileNamer,
            filename,
            null);
        data.put("export", exportDataModel);        
        data.put("time", isoFormat.format(new Date()));
        // Both ids are new random UUIDs on every run, so two renderings of the same clip never
        // share a document or instance id.
        data.put("documentID", UUID.randomUUID().toString());
        data.put("instanceID", UUID.randomUUID().toString());

        // The file comes from metadataFile, so what is rendered here is exactly what getOutput
        // hands to later tasks.
        File tempFile = metadataFile.getTargetFile("metadata", ".metadata");
        renderTemplate(template, data, tempFile);
    }

    private void renderTemplate(
            Template template,
            Map<String, Object> data,
            File outputFile) throws IOException {
        // try-with-resources closes the writer even when process throws, leaving no open handle on
        // a partly written file.
        try (Writer out = IoUtil.utf8Writer(outputFile)) {
            template.process(data, out);
        } catch (final TemplateException e) {
            // The template message is logged before wrapping, because the IOException carries only
            // a generic text.
            helper.logTemplateError(e.getMessage());
            throw new IOException("There was a problem rendering the custom metadata file.", e);
        }
    }

}
