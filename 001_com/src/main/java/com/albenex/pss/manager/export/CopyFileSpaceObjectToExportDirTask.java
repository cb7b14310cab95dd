/*
 * Copies one file-space object from the file store into the export directory at the given path,
 * tagged as media; its progress weight and space estimate come from the object's reported size.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.model.FileSpaceObject;

import java.io.IOException;

public class CopyFileSpaceObjectToExportDirTask extends CopyToExportDirTask
{
  private final FileSpaceObject src;

  public CopyFileSpaceObjectToExportDirTask(ExportTaskHelper helper, FileSpaceObject src, String path, ExportArtefactMetadata metadata)
  {
    super(helper, "original file", path, src.safeGetSize(), metadata);
    this.src = src;
  }

  public void doRun() throws InterruptedException, IOException
  {
    // The store lock is released when the copy finishes or throws.
    try (LockedFileStoreFile lockedFile = helper.getLogic().getLockedFileStoreFile(src))
    {
      helper.copyFileToExportDir(lockedFile, path, ExportFileType.MEDIA, metadata);
    }
  }
}
