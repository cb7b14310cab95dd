/*
 * Copies one stored device file out of the file store into a temporary export file. makeOutput
 * must run before doRun: it registers the single temp file, sized by the device file's reported
 * size, in the output list, and doRun asserts that this file exists. Device files stored as
 * directories are rejected with an Error rather than copied.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.model.DeviceFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class CopyDeviceFileToTempFolderTask extends ExportTask
{
  private final DeviceFile df;
  protected ArrayList<ExportTempFile> output = new ArrayList<>();
  protected ExportTempFile singleFile;

  protected CopyDeviceFileToTempFolderTask(ExportTaskHelper helper, DeviceFile df)
  {
    super(helper);
    this.df = df;
  }

  protected void makeOutput()
  {
    //TODO how to deal with files stored as directories?
    if (df.isStoredAsDirectory())
    {
      throw new Error("Device file stored as directory is unsupported");
    }
    singleFile = new ExportTempFile(this, false, "stored-footage", df.safeGetSize(), false);
    output.add(singleFile);
  }

  public ExportTempFile getSingleFile()
  {
    return singleFile;
  }

  public List<ExportTempFile> getOutputFiles()
  {
    return output;
  }

  protected void doRun() throws InterruptedException, IOException
  {
    // Under assertions this fails if makeOutput was never called, because singleFile is only set
    // there.
    assert singleFile != null;
    try (LockedFileStoreFile file = helper.getLogic().getLockedFileStoreFile(df))
    {
      File target = singleFile.getTargetFile("footage", FilenameUtils.getExtension(df.getName()));
      file.copyTo(target);
    }
  }
}
