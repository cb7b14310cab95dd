/*
 * Copies either a finished export temp file or a file-store object to a caller-chosen destination
 * file. Each public constructor sets exactly one source; doRun checks the artefact first and falls
 * back to the object.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.model.FileSpaceObject;

import java.io.File;
import java.io.IOException;

public class CopyToArbitraryLocationTask extends ExportTask
{

  private ExportTempFileReadableReference srcArtefact;
  private FileSpaceObject srcObject;
  private File dest;

  public CopyToArbitraryLocationTask(ExportTaskHelper helper, ExportTempFile artefact, File dest)
  {
    this(helper, artefact.getEstimatedSize(), dest);
    this.srcArtefact = getReadableRef(artefact);
  }

  public CopyToArbitraryLocationTask(ExportTaskHelper helper, FileSpaceObject obj, File dest)
  {
    this(helper, obj.safeGetSize(), dest);
    this.srcObject = obj;
  }

  private CopyToArbitraryLocationTask(ExportTaskHelper helper, long size, File dest)
  {
    super(helper);
    type = ExportTaskType.COPY;
    // The weight is size divided by 20000, so a 100,000,000-byte source gives 5000.
    addProgressStep("Copy " + dest.getName(), (1000.0 * size) / (20.0 * 1000.0 * 1000.0));
    this.dest = dest;
  }

  @Override
  protected void doRun() throws InterruptedException, IOException
  {
    if (srcArtefact != null)
    {
      // If the temp file does not exist, the copy is skipped without error.
      if (srcArtefact.getTempFile().exists())
      {
        helper.copyFileToArbitraryDir(srcArtefact.getFile(), dest);
      }
    }
    else
    {
      if (srcObject != null)
      {
        // The store lock is held only for the copy and is released by try-with-resources.
        try (LockedFileStoreFile file = helper.getLogic().getLockedFileStoreFile(srcObject, true))
        {
          helper.copyFileToArbitraryDir(file, dest);
        }
      }
    }
  }

  public File getDest()
  {
    return dest;
  }
}
