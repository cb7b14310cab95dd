/*
 * Driver for a store that keeps nothing. Existence checks answer false and listings are empty.
 * Every read, media read or length lookup throws FileNotFoundException, which getExceptionMeaning
 * maps to NO_SUCH_FILE. Writes go to a NullOutputStream and deletes do nothing.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.util.NullOutputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Function;

/**
 * Driver for a container that keeps nothing: writes are discarded, and no file is ever found.
 */
public class FileStoreNullDriver implements FileStoreDriver
{
  @Override
  public String toString()
  {
    return "null";
  }

  @Override
  public void dispose()
  {
  }

  @Override
  public void close()
  {
  }

  @Override
  public boolean fileExists(String name)
  {
    return false;
  }

  @Override
  public <T extends FileStoreFile> void walkTree(Function<String, T> fileCreator, String dir, boolean recurse, String extension, FileStoreFileVisitor<T> processor)
  {
  }

  @Override
  public boolean isEmpty()
  {
    // Agrees with walkTree, which visits nothing.
    return true;
  }

  @Override
  public long getLength(String name) throws IOException
  {
    // Uses the same exception as a missing file, so callers classify it as NO_SUCH_FILE.
    throw new FileNotFoundException("File " + name + " is missing");
  }

  @Override
  public long getBytesPerCluster()
  {
    // With one byte per cluster, consumed space equals file size.
    return 1;
  }

  @Override
  public void checkRootExists(boolean createIfMissing)
  {
  }

  @Override
  public int getWriteBufferSize()
  {
    return 0;
  }

  @Override
  public InputStream read(String name, long offset, Long length, boolean decrypt) throws IOException
  {
    throw new FileNotFoundException("File " + name + " is missing");
  }

  @Override
  public MediaServerStream readMedia(String name) throws IOException
  {
    throw new FileNotFoundException("File " + name + " is missing");
  }

  @Override
  public OutputStream writeOpen(String name, boolean forcePlaintext)
  {
    // Accepts and discards every byte, so writes succeed but nothing can be read back.
    return new NullOutputStream();
  }

  @Override
  public void delete(String name, boolean recurse)
  {
  }

  @Override
  public void cleanupEmptyDirectories()
  {
  }

  @Override
  public File getDirectAccessFile(String name)
  {
    return null;
  }

  @Override
  public ErrorMeaning getExceptionMeaning(IOException e)
  {
    // Only FileNotFoundException counts as a missing file; any other exception is FS_BROKEN.
    return e instanceof FileNotFoundException ? ErrorMeaning.NO_SUCH_FILE : ErrorMeaning.FS_BROKEN;
  }

  @Override
  public boolean fileCopyVerificationRequired()
  {
    return false;
  }
}
