/*
 * Base for tasks that copy something into the export directory at a given relative path. It
 * records the estimated size as the space needed there and adds one copy progress step.
 */
package com.albenex.pss.manager.export;

public abstract class CopyToExportDirTask extends ExportTask
{
  protected String description;
  protected String path;

  private long estimatedSize;
  protected final ExportArtefactMetadata metadata;

  public CopyToExportDirTask(ExportTaskHelper helper, String description, String path, long estimatedSize, ExportArtefactMetadata metadata)
  {
    super(helper);
    type = ExportTaskType.COPY;
    this.path = path;
    this.estimatedSize = estimatedSize;
    this.metadata = metadata;
    // This uses the same weighting as the other copy tasks, estimatedSize / 20000, so 2,000,000
    // bytes gives 100.
    addProgressStep("Copying " + description, (1000.0 * estimatedSize) / (20.0 * 1000.0 * 1000.0));
  }

  public long getExportDirSpaceRequired()
  {
    return estimatedSize;
  }

  public ExportArtefactMetadata getMetadata()
  {
    return metadata;
  }

  public String getPath()
  {
    return path;
  }
}
