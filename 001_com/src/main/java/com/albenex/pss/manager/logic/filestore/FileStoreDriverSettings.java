/*
 * Copies from a file space and its container the values a driver needs, and compares two such
 * copies. The constructor picks the container type: with the grid flag set, a resources space on
 * no container or a standard file system container becomes GRID. Otherwise the container's type is
 * used, or STANDARD_FILE_SYSTEM when there is no container. Connection fields are filled only for
 * S3, Azure and GCP and stay null or false for other types.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.model.filesystem.FileContainer;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.FileSpaceEncryptionKey;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

/**
 * Encapsulates the settings we need from a file space filestore.
 */
public class FileStoreDriverSettings
{
  String path;
  FileSpaceEncryptionKey encryptionKey;
  FileContainer.FileContainerType cType;
  String cProperties;
  String cEndpoint;
  boolean cHttps;
  String cBucketName;
  String cKey;
  String cSecret;
  FileContainer.ObjectStorageChecksumType cChecksumType;

  public FileStoreDriverSettings(FileSpace fs, boolean useGridFs)
  {
    FileContainer fc = fs.getFileContainer();
    if (useGridFs && (fs.getCategory() == Filesystem.FileSpaceCategory.RESOURCES) && ((fc == null) || (fc.getType() == FileContainer.FileContainerType.STANDARD_FILE_SYSTEM)))
    {
      cType = FileContainer.FileContainerType.GRID;
      // The grid branch sets only the type and path, so encryptionKey stays null; the path is the
      // space id as decimal text, for example id 42 gives "42".
      path = "" + fs.getId();
    }
    else
    {
      this.path = fs.getPath();
      this.encryptionKey = fs.getEncryptionKey();

      if (fc == null)
      {
        this.cType = FileContainer.FileContainerType.STANDARD_FILE_SYSTEM;
      }
      else
      {
        cType = fc.getType();
        this.cProperties = fc.getProperties();

        if ((cType == FileContainer.FileContainerType.OBJECT_STORE_S3) || (cType == FileContainer.FileContainerType.BLOB_STORE_AZURE) || (cType == FileContainer.FileContainerType.OBJECT_STORE_GCP))
        {
          this.cEndpoint = fc.getEndpoint();
          this.cHttps = fc.isHttps();
          this.cBucketName = fc.getBucketName();
          this.cKey = fc.getKey();
          this.cSecret = fc.getSecret();
          this.cChecksumType = fc.getChecksumType();
        }
      }
    }
  }

  /**
   * b must not be null. A difference in any one field, including the secret or the checksum type,
   * gives false.
   */
  public boolean areIdenticalTo(FileStoreDriverSettings b)
  {
    return
        StringUtil.areEqual(path, b.path) &&
        ObjectUtil.areEqual(encryptionKey, b.encryptionKey) &&
        cType == b.cType &&
        StringUtil.areEqual(cProperties, b.cProperties) &&
        StringUtil.areEqual(cEndpoint, b.cEndpoint) &&
        StringUtil.areEqual(cBucketName, b.cBucketName) &&
        StringUtil.areEqual(cKey, b.cKey) &&
        StringUtil.areEqual(cSecret, b.cSecret) &&
        cHttps == b.cHttps &&
        cChecksumType == b.cChecksumType;
  }
}
