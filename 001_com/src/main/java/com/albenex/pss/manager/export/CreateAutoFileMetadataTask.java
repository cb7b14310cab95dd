/*
 * Renders a FreeMarker template over data built for one video file into a single UTF-8 temp file
 * holding the export's custom metadata. The temp file exists from construction, so getOutput can
 * be wired into other tasks before doRun runs.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.util.IoUtil;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public class CreateAutoFileMetadataTask extends ExportTask
{
  /**
   * This is a fixed size estimate in bytes for the temp file, since the rendered length is unknown
   * before running.
   */
  public static final long ESTIMATED_METADATA_FILE_SIZE = 20000;

  private ExportTempFile metadataFile = new ExportTempFile(this, false, "Custom metadata", ESTIMATED_METADATA_FILE_SIZE, false);
  private VideoFile videoFile;
  private Template template;
  private String filename;
  private String filePath;

  public CreateAutoFileMetadataTask(ExportTaskHelper helper, VideoFile videoFile, Template template, String filename, String filePath)
  {
    super(helper);
    this.videoFile = videoFile;
    this.template = template;
    this.filename = filename;
    this.filePath = filePath;
    addProgressStep("Creating metadata", 100);
  }

  public ExportTempFile getOutput()
  {
    return metadataFile;
  }

  @Override
  protected void doRun() throws InterruptedException, IOException
  {
    compileCustomMetadata();
  }

  protected void compileCustomMetadata() throws IOException
  {
    Map<String, Object> data = ExportTemplateHelper.createTemplateData(helper, videoFile, filename, filePath);
    File tempFile = metadataFile.getTargetFile("metadata", ".metadata");
    renderTemplate(template, data, tempFile);
  }

  protected void renderTemplate(Template template, Map<String, Object> data, File outputFile) throws IOException
  {
    try
    {
      // The writer is closed by try-with-resources before the catch below runs, including when
      // processing fails.
      try (Writer out = IoUtil.utf8Writer(outputFile))
      {
        template.process(data, out);
      }
    }
    catch (TemplateException e)
    {
      helper.logTemplateError(e.getMessage());
      throw new IOException("There was a problem rendering the custom metadata file.", e);
    }
  }
}
