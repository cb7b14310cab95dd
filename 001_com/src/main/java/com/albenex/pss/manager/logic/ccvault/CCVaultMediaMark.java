/*
 * Holds one media mark for a vault upload. Filename, timestamp and temporary export file are fixed
 * at construction. The local file reference and the generated manifest picture are attached later
 * by setters, and the getters that read them depend on that order.
 */
package com.albenex.pss.manager.logic.ccvault;

import com.albenex.pss.manager.export.ExportTempFile;
import com.albenex.pss.manager.export.ExportTempFileLocalReference;
import com.albenex.pss.manager.logic.ccvault.manifest.Picture;

import java.io.File;
import java.time.Instant;

public class CCVaultMediaMark
{
  private String filename;

  private ExportTempFileLocalReference file;

  private Instant timestamp;

  private Picture picture;

  private final ExportTempFile mediaMarkFile;

  public CCVaultMediaMark(String filename, ExportTempFile mediaMarkFile, Instant timestamp)
  {
    this.filename       = filename;
    this.mediaMarkFile  = mediaMarkFile;
    this.timestamp      = timestamp;
  }

  /**
   * Requires setFile to have been called first.
   */
  public File getFile()
  {
    return file.getLocalFile();
  }

  public Instant getTimestamp()
  {
    return timestamp;
  }

  public Picture getPicture()
  {
    return picture;
  }

  /**
   * The size is read from the picture's manifest file entry. It throws IllegalStateException until
   * a picture with a file has been set.
   */
  public long getSize()
  {
    if(picture != null && picture.file != null)
      return picture.file.size;
    throw new IllegalStateException("Picture hasn't been generated yet!");
  }

  public void setPicture(Picture picture)
  {
    this.picture = picture;
  }

  public void setFile(ExportTempFileLocalReference file)
  {
    this.file = file;
  }

  public ExportTempFile getMediaMarkFile()
  {
    return mediaMarkFile;
  }

  public String getFilename()
  {
    return filename;
  }
}
