/*
 * Resolves platform resources as plain files under one base directory and supports only whole-file
 * access; both image-streaming methods throw UnsupportedOperationException.
 */
package com.albenex.pss.platform;

import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.deviceImages.ImageType;

import java.io.File;
import java.io.OutputStream;

public class DirectoryPlatformResourceAccessor implements PlatformResourceAccessor {
  File directory;

  public DirectoryPlatformResourceAccessor(File directory) {
    // A null argument falls back to the current working directory, so the field is never null
    // after construction.
    if (directory == null) {
      directory = new File(".");
    }
    this.directory = directory;
  }

  @Override
  public File getFile(String name) {
    // No existence check is made; for example, base directory data and name fw.bin give
    // data/fw.bin.
    return new File(directory, name);
  }

  @Override
  public void getUpgradeImageHeader(OutputStream os, DeviceImage.DeviceImageType imgType, String imgId) {
    throw new UnsupportedOperationException("Cannot get image header. Only whole file access supported.");
  }

  @Override
  public void getUpgradeSubImage(OutputStream os, DeviceImage.DeviceImageType imgType, String imgId, ImageType subimgType, String subimgTag) {
    throw new UnsupportedOperationException("Cannot get image sub-image. Only whole file access supported.");
  }
}
