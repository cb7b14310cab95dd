/*
 * Extends the single-file copy so that videos stored as directories are exported one subfile at a
 * time. makeOutput creates one temp file per asset subfile and records it against that subfile's
 * metadata. doRun then copies each mapped subfile from a locked store directory into its temp
 * file. Videos not stored as directories take the parent's single-file path and leave the map
 * empty.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.filestore.LockedFileStoreDir;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.metadata.AssetFileMetadata;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.VideoFile;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

public class CopyVideoToTempFolderTask extends CopyDeviceFileToTempFolderTask
{
  private final VideoFile vf;
  /**
   * The map is insertion-ordered, so copies follow the order of the subfile listing; it is filled
   * only by makeOutput.
   */
  private final LinkedHashMap<AssetFileMetadata, ExportTempFile> assetFileToTmpFileMap = new LinkedHashMap<>();

  protected CopyVideoToTempFolderTask(ExportTaskHelper helper, VideoFile vf)
  {
    super(helper, vf);
    this.vf = vf;
  }

  protected void makeOutput()
  {
    if (vf.isStoredAsDirectory())
    {
      Set<AssetFile> listing = vf.getFiles();
      for (AssetFile subfile : listing)
      {
        ExportTempFile tmpFile = new ExportTempFile(this, false, "stored-footage-subfile", subfile.getSize(), true);
        output.add(tmpFile);
        assetFileToTmpFileMap.put(new AssetFileMetadata(subfile), tmpFile);
      }
    }
    else
    {
      super.makeOutput();
    }
  }

  public Map<AssetFileMetadata, ExportTempFile> getAssetFileToTmpFileMap()
  {
    return assetFileToTmpFileMap;
  }

  protected void doRun() throws InterruptedException, IOException
  {
    if (vf.isStoredAsDirectory())
    {
      try (LockedFileStoreDir dir = helper.getLogic().getLockedFileStoreDir(vf, true))
      {
        for (Map.Entry<AssetFileMetadata, ExportTempFile> entry : assetFileToTmpFileMap.entrySet())
        {
          String filename = entry.getKey().getName();
          // Each subfile is looked up by name in the locked directory and copied to a target named
          // after it, with its own extension.
          LockedFileStoreFile lockedFile = dir.file(filename);
          lockedFile.copyTo(entry.getValue().getTargetFile(filename, FilenameUtils.getExtension(filename)));
        }
      }
    }
    else
    {
      super.doRun();
    }
  }
}
