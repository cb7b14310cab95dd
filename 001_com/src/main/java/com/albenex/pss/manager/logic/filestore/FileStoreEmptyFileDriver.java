package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.util.NullOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;

/**
 * As {@link FileStoreFileSystemDriver} but written files are created empty and their content is discarded.
 */
public class FileStoreEmptyFileDriver extends FileStoreFileSystemDriver
{
  /**
   * Copy verification is off, since stored files are always empty.
   */
  public FileStoreEmptyFileDriver(File dir, ExecutorService executor, int writeBufferSize)
  {
    super(dir, executor, writeBufferSize, false);
  }

  @Override
  public OutputStream writeOpen(String name, boolean forcePlaintext) throws IOException
  {
    // Create the directory and an empty file; written data is discarded
    mkdirForFile(name);
    // createNewFile leaves an existing file untouched, so its old content stays.
    mkFile(name).createNewFile();
    return new NullOutputStream();
  }
}
