/*
 * Renders an XMP metadata file for one incident video clip by filling a FreeMarker template with a
 * data model built from the helper, the helper's incident and the clip, plus a generation
 * timestamp and two freshly generated random UUIDs. The run step writes the rendered text into a
 * file taken from the task's ExportTempFile, which getOutput hands to callers. A single progress
 * step covers the whole run.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.export.xmp.XMPDataModel;
import com.albenex.pss.manager.model.IncidentVideoClip;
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
 * Task for creating an XMP metadata file for a video clip.
 */
public class CreateXmpMetadataTask extends ExportTask {

    /**
     * Estimate for the size of the metadata file.
     */
    public static final long ESTIMATED_METADATA_FILE_SIZE = 20000;

    /**
     * The Z pattern letter writes a numeric zone offset such as +0100, without a colon.
     */
    private DateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    private ExportTempFile metadataFile = new ExportTempFile(
        this, false, "XMP metadata", ESTIMATED_METADATA_FILE_SIZE, false);
    private IncidentVideoClip clip;
    private Template template;

    public CreateXmpMetadataTask(ExportTaskHelper helper, IncidentVideoClip clip, Template template) {
        super(helper);
        this.clip = clip;
        this.template = template;
        addProgressStep("Creating metadata", 100.0);
    }

    public ExportTempFile getOutput() {
        return metadataFile;
    }

    @Override
    protected void doRun() throws InterruptedException, IOException {
        compileXMPMetadata();
    }

    private void compileXMPMetadata() throws IOException {
        Map<String, Object> data = new HashMap<>();
        XMPDataModel model = new XMPDataModel(helper, helper.getIncident(), clip);
        data.put("model", model);
        data.put("time",  isoFormat.format(new Date()));
        // Both IDs are new on every render, so rendering the same clip twice yields different
        // document and instance IDs.
        data.put("documentID", UUID.randomUUID().toString());
        data.put("instanceID", UUID.randomUUID().toString());

        File tempFile = metadataFile.getTargetFile("metadata", ".xmp");
        renderTemplate(template, data, tempFile);
    }

    private void renderTemplate(Template template, Map<String, Object> data, File outputFile) throws IOException {
        try {
            // Try-with-resources closes the UTF-8 writer even when template processing throws
            // partway through.
            try (Writer out = IoUtil.utf8Writer(outputFile)) {
                template.process(data, out);
            }
        }
        catch (TemplateException e) {
            // Wrapping TemplateException as IOException keeps doRun within its declared
            // exceptions.
            throw new IOException("There was a problem rendering the XMP metadata file.", e);
        }
    }
}
