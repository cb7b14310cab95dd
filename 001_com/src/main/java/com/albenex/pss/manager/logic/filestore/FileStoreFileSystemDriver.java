/*
 * Maps store names to files under one root directory and serves existence checks, tree walks,
 * reads, writes, deletes and cleanup through java.io.File. Most operations call checkRoot first,
 * so a root that has vanished fails as a plain IOException, while a missing file fails as
 * FileNotFoundException. getExceptionMeaning then sorts these: CantDeleteException means
 * CANT_DELETE, a missing file means NO_SUCH_FILE, and anything else means FS_BROKEN. Media reads
 * are served by an async file channel that runs on the executor given to the constructor.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.model.validation.ValidationResult;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.mediaserver.stream.MediaServerAsyncFileChannel;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.SliceInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

/**
 * Driver for a directory on a local or mounted disk: the default store of an installation.
 */
public class FileStoreFileSystemDriver implements FileStoreDriver
{
  /**
   * Every store name resolves relative to this directory; the directory itself is never deleted by
   * cleanup.
   */
  private final File root;
  private final ExecutorService executor;
  private final int writeBufferSize;
  private final boolean verifyFileCopy;

  /**
   * @param root Directory holding the file store.
   * @param executor Executor for media reads, or null if media is not read through this driver.
   * @param writeBufferSize Write buffer size reported to callers.
   * @param verifyFileCopy Whether copies to this store are checked after writing.
   */
  public FileStoreFileSystemDriver(File root, ExecutorService executor, int writeBufferSize, boolean verifyFileCopy)
  {
    this.root = root;
    this.executor = executor;
    this.writeBufferSize = writeBufferSize;
    this.verifyFileCopy = verifyFileCopy;
  }

  @Override
  public String toString()
  {
    return "file " + root;
  }

  @Override
  public void dispose()
  {
    // Nothing
  }

  @Override
  public void close()
  {
    dispose();
  }

  /**
   * The local file for a store name; one leading "/" is dropped so "/a" and "a" are the same.
   */
  protected File mkFile(String name)
  {
    if (name.startsWith("/"))
      name = name.substring(1);
    // An empty name, or just "/", maps to the root itself, so "/a/b.mp4" becomes root/a/b.mp4 and
    // "/" becomes root.
    return name.isEmpty() ? root : new File(root, name);
  }

  protected void mkdirForFile(String name) throws IOException
  {
    checkRoot();
    File dir = mkFile(name).getParentFile();
    // mkdirs also returns false when another thread created the folder first, so isDirectory is
    // asked again before this counts as a failure.
    if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory())
      throw new IOException("Cannot create folder " + dir);
  }

  /**
   * A vanished root (an unmounted drive, a deleted folder) must not look like a missing file, so
   * it is reported as an IOException that is not a FileNotFoundException.
   */
  private void checkRoot() throws IOException
  {
    if (!root.isDirectory())
      throw new IOException("File store folder " + root + " is missing");
  }

  @Override
  public boolean fileExists(String name) throws IOException
  {
    checkRoot();
    return mkFile(name).isFile();
  }

  @Override
  public <T extends FileStoreFile> void walkTree(Function<String, T> fileCreator, String dir, boolean recurse, String extension, FileStoreFileVisitor<T> processor) throws IOException
  {
    checkRoot();
    File start = mkFile(dir);
    if (!start.isDirectory())
      throw new FileNotFoundException("Folder " + dir + " is missing");
    // An extension of "mp4" becomes the suffix ".mp4", so a file named "xmp4" does not match; a
    // null extension visits every file.
    walk(start, "", fileCreator, recurse, extension == null ? null : "." + extension, processor);
  }

  /**
   * Files of a folder are visited before its subfolders, each in name order.
   *
   * @return false once the processor has asked to stop.
   */
  private <T extends FileStoreFile> boolean walk(File dir, String relativeDir, Function<String, T> fileCreator, boolean recurse, String suffix, FileStoreFileVisitor<T> processor) throws IOException
  {
    File[] entries = dir.listFiles();
    // listFiles gives null when the folder cannot be read, and that is turned into an error.
    if (entries == null)
      throw new IOException("Cannot list folder " + dir);
    // Sorting fixes the order of the walk, because listFiles returns entries in no set order.
    Arrays.sort(entries, Comparator.comparing(File::getName));
    for (File f : entries)
    {
      if (f.isFile() && (suffix == null || f.getName().endsWith(suffix)))
      {
        // The path is relative to the starting folder and always uses "/", e.g. "b/c.mp4"; a null
        // from fileCreator skips the file.
        T file = fileCreator.apply(relativeDir + f.getName());
        if (file != null && !processor.visitFile(file))
          return false;
      }
    }
    if (recurse)
    {
      for (File f : entries)
      {
        // A false from a subfolder is passed straight up, so one stop request ends the whole walk.
        if (f.isDirectory() && !walk(f, relativeDir + f.getName() + "/", fileCreator, recurse, suffix, processor))
          return false;
      }
    }
    return true;
  }

  @Override
  public boolean isEmpty() throws IOException
  {
    checkRoot();
    // Only files count, so a store that holds nothing but empty folders is reported as empty.
    return !containsFile(root);
  }

  private static boolean containsFile(File dir)
  {
    for (File f : IoUtil.listDir(dir))
    {
      if (f.isFile() || (f.isDirectory() && containsFile(f)))
        return true;
    }
    return false;
  }

  @Override
  public long getLength(String name) throws IOException
  {
    checkRoot();
    File f = mkFile(name);
    if (!f.isFile())
      throw new FileNotFoundException("File " + name + " is missing");
    return f.length();
  }

  @Override
  public long getBytesPerCluster() throws IOException
  {
    return OsUtil.getFilesystemBytesPerCluster(root);
  }

  @Override
  public void checkRootExists(boolean createIfMissing) throws FileStoreValidationException
  {
    File dir = root.getAbsoluteFile();
    if (dir.getParentFile() == null)
      throw new FileStoreValidationException(ValidationResult.Result.ERR_DIR_IS_ROOT, "Folder " + dir + " is the root of a drive");
    if (!dir.exists())
    {
      if (!createIfMissing)
        throw new FileStoreValidationException(ValidationResult.Result.ERR_NO_DIR, "Folder " + dir + " does not exist");
      // The same race as in mkdirForFile: a false from mkdirs is a failure only if the folder is
      // still missing.
      if (!dir.mkdirs() && !dir.isDirectory())
        throw new FileStoreValidationException(ValidationResult.Result.ERR_CANNOT_CREATE_DIR, "Cannot create folder " + dir);
    }
    if (!dir.isDirectory())
      throw new FileStoreValidationException(ValidationResult.Result.ERR_ROOT_NOT_DIR, dir + " is not a folder");
  }

  @Override
  public int getWriteBufferSize()
  {
    return writeBufferSize;
  }

  @Override
  public InputStream read(String name, long offset, Long length, boolean decrypt) throws IOException
  {
    checkRoot();
    InputStream is = new FileInputStream(mkFile(name));
    // If slicing or skipping fails, the stream is closed before the exception is rethrown, so no
    // file handle is left open.
    try
    {
      if (length != null)
        return SliceInputStream.get(is, offset, length);
      // skip may move fewer bytes than asked, and a short skip is an error rather than a stream
      // that starts too early.
      if (offset > 0 && is.skip(offset) < offset)
        throw new IOException("Unable to skip to offset " + offset + " of " + name);
      return is;
    }
    catch (IOException | RuntimeException e)
    {
      IoUtil.close(is);
      throw e;
    }
  }

  @Override
  public MediaServerStream readMedia(String name) throws IOException
  {
    checkRoot();
    File f = mkFile(name);
    if (!f.isFile())
      throw new FileNotFoundException("File " + name + " is missing");
    // The file is checked first, so a missing file fails here as FileNotFoundException, which
    // getExceptionMeaning maps to NO_SUCH_FILE.
    return new MediaServerAsyncFileChannel(f.toPath(), executor);
  }

  @Override
  public OutputStream writeOpen(String name, boolean forcePlaintext) throws IOException
  {
    // Parent folders are created first, so a name such as "a/b/c" can be written into an empty
    // store.
    mkdirForFile(name);
    return new FileOutputStream(mkFile(name));
  }

  @Override
  public void delete(String name, boolean recurse) throws IOException
  {
    checkRoot();
    File f = mkFile(name);
    // Deleting a name that does not exist is not an error.
    if (!f.exists())
      return;
    boolean deleted;
    if (f.isDirectory())
      deleted = recurse ? IoUtil.deleteDir(f) : f.delete();
    else
      deleted = IoUtil.deleteFile(f);
    // A failure becomes CantDeleteException, so getExceptionMeaning reports CANT_DELETE.
    if (!deleted)
      throw new CantDeleteException("Error deleting " + name);
  }

  @Override
  public void cleanupEmptyDirectories() throws IOException
  {
    checkRoot();
    for (File f : IoUtil.listDir(root))
    {
      if (f.isDirectory())
        removeEmptyDirectories(f);
    }
  }

  /**
   * @return true if dir was empty and has been deleted.
   */
  private static boolean removeEmptyDirectories(File dir)
  {
    boolean empty = true;
    for (File f : IoUtil.listDir(dir))
    {
      // Subfolders are handled before their parent, so a folder that holds only empty folders
      // empties and is deleted too, while any file keeps its folder and all folders above it.
      if (!f.isDirectory() || !removeEmptyDirectories(f))
        empty = false;
    }
    return empty && dir.delete();
  }

  @Override
  public File getDirectAccessFile(String name) throws IOException
  {
    // Neither the root nor the file is checked here, so the returned path may not exist.
    return mkFile(name);
  }

  @Override
  public ErrorMeaning getExceptionMeaning(IOException e)
  {
    // NoSuchFileException, which NIO calls raise, is treated the same as FileNotFoundException.
    if (e instanceof CantDeleteException)
      return ErrorMeaning.CANT_DELETE;
    else if (e instanceof FileNotFoundException || e instanceof NoSuchFileException)
      return ErrorMeaning.NO_SUCH_FILE;
    else
      return ErrorMeaning.FS_BROKEN;
  }

  @Override
  public boolean fileCopyVerificationRequired()
  {
    return verifyFileCopy;
  }
}
