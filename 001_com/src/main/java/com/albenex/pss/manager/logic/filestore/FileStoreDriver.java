package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Progress;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

/**
 * Contract for a storage back end. Callers close streams they open, and drivers from the factory
 * must be initialized and disposed; close() narrows AutoCloseable so it throws no checked
 * exception.
 */
public interface FileStoreDriver extends AutoCloseable
{
  /**
   * Driver-neutral classification of failures, produced by getExceptionMeaning so callers can
   * react without knowing the back end.
   */
  static public enum ErrorMeaning
  {
    /**
     * File store does not exist from some reason.
     */
    FS_NOT_FOUND,

    /**
     * File store is inactive.
     */
    FS_INACTIVE,

    /**
     * File store broke from some reason.
     */
    FS_BROKEN,

    /**
     * Requested file is not found on the file store.
     */
    NO_SUCH_FILE,

    /**
     * We can't delete a file.
     */
    CANT_DELETE
  }

  /**
   * Initialize the driver if required.
   * 
   * @throws IOException if failed to initialize.
   */
  default void init() throws IOException
  {
  }
  
  /**
   * Dispose the driver if it's no longer needed. This deactivates some operations.
   */
  public void dispose();

  /**
   * Redeclared without a throws clause so try-with-resources on a driver needs no catch for
   * Exception.
   */
  @Override
  void close();

  /**
   * Gets the key fingerprint if PGP is enabled.
   * 
   * @return The key fingerprint in hexadecimal or null if PGP is not enabled.
   */
  default String getKeyFingerprint()
  {
    // Only encrypting drivers override this; plain drivers report no fingerprint.
    return null;
  }

  /**
   * Test if a file exists in the filesystem.
   * 
   * @param name Filename.
   * @return True if the file exists.
   * 
   * @throws IOException if an error occured.
   */
  public boolean fileExists(String name) throws IOException;

  /**
   * Walk the full directory tree.
   * 
   * @param <T> File info type.
   * @param fileCreator Function to creator a new file info object. May output null to suppress the file.
   * @param dir Directory.
   * @param recurse Process subdirectories also?
   * @param extension Filename extension to limit result, such as "pdf" or "bin", of null for everything. Do not precede extension with dot.
   * @param processor Processor called for each file.
   * 
   * @throws IOException if an I/O exception occured.
   */
  public <T extends FileStoreFile> void walkTree(Function<String, T> fileCreator, String dir, boolean recurse, String extension, FileStoreFileVisitor<T> processor) throws IOException;

  /**
   * Test for no files in the filesystem.
   * 
   * @return True if no files exist.
   * @throws IOException if fails to scan file system.
   */
  public boolean isEmpty() throws IOException;

  /**
   * Get length of the file in the file store.
   * 
   * @param name File name.
   * @return Number of bytes.
   * @throws IOException if file does not exist.
   */
  public long getLength(String name) throws IOException;

  /**
   * Get number of bytes per cluster.
   * 
   * @return number of bytes per cluster.
   * @throws IOException if fails to get value.
   */
  public long getBytesPerCluster() throws IOException;

  /**
   * Check that root exists and is configured.
   * 
   * @param checkRoot Do a simple check to see if the root directory exists.
   * @throws FileStoreValidationException if the storage is not valid.
   */
  public void checkRootExists(boolean checkRoot) throws FileStoreValidationException;

  /**
   * Get the write buffer size as configured for this driver.
   * 
   * @return A size in bytes.
   */
  public int getWriteBufferSize();

  /**
   * Opens a file for reading. The input stream provided needs to be closed by the caller.
   * 
   * @param name Pathed name of the file.
   * @param offset Byte offset (normally 0)
   * @param length Number of bytes to read, or all if null
   * @param decrypt The whether to decrypt the file if necessary.
   * @return Inputstream attached to the file for reading.
   * 
   * @throws IOException if a file error occurs.
   */
  public InputStream read(String name, long offset, Long length, boolean decrypt) throws IOException;

  /**
   * Open a media file for reading.
   * 
   * @param name File name.
   * @return Media object.
   * @throws IOException if storage errors occur.
   */
  public MediaServerStream readMedia(String name) throws IOException;

  /**
   * Opens a file for writing. The returned writer needs to be closed by the caller.
   * 
   * @param name Pathed name of the file.
   * @param forcePlaintext On encrypted storage, force to plaintext.
   * @return Outputstream attached to file for writing to.
   * 
   * @throws IOException if a file error occurs.
   */
  public OutputStream writeOpen(String name, boolean forcePlaintext) throws IOException;

  /**
   * Write a whole file to the file store.
   * 
   * @param name Pathed name of the file.
   * @param file Source file.
   * @return Number of bytes read from the file.
   * @throws IOException if failed to write the file.
   */
  default public long writeFile(String name, File file) throws IOException
  {
    // Progress counts the bytes copied, which becomes the return value; it counts bytes read from
    // the source, not bytes stored after any encryption.
    Progress p = new Progress();
    // Resources close in reverse order, so the source file closes first and the store stream is
    // closed even if the copy throws, which ends the write.
    try (OutputStream os = this.writeOpen(name, false); FileInputStream fis = new FileInputStream(file))
    {
      // The copy uses an 8 KB buffer, separate from getWriteBufferSize().
      IoUtil.copyInputStreamToOutputStream(fis, os, 8192, p);
      return p.getDone();
    }
  }

  /**
   * Write a whole text string to the file store.
   * 
   * @param name Pathed name of the file.
   * @param text A string to write
   * @param forcePlaintext On encrypted storage, force to plaintext.
   * 
   * @throws IOException if failed to write the file.
   */
  default public void writeTextFile(String name, String text, boolean forcePlaintext) throws IOException
  {
    // Always opens the target before encoding the text, so a null text still creates or opens the
    // file before failing.
    try (OutputStream os = writeOpen(name, forcePlaintext);
         InputStream is = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8.name())))
    {
      // The text is encoded as UTF-8, so the stored length is the byte count: "é" writes 2 bytes.
      IoUtil.copyInputStreamToOutputStream(is, os, 4096);
    }
  }

  /**
   * Write bytes to the file store.
   * 
   * @param name Pathed name of the file.
   * @param is Source stream.
   * @return Number of bytes read from the stream.
   * @throws IOException if failed to write the file.
   */
  default public long writeBytes(String name, InputStream is) throws IOException
  {
    // The caller's stream is not closed here; only the store stream is owned by this method.
    Progress p = new Progress();
    try (OutputStream os = this.writeOpen(name, false))
    {
      // An empty source still opens and closes the target, leaving a zero-length file, and returns
      // 0.
      IoUtil.copyInputStreamToOutputStream(is, os, 8192, p);
      return p.getDone();
    }
  }

  /**
   * Delete a file.
   * 
   * @param name Name of the file or directory to delete.
   * @param recurse If directory, recurse into? (Otherwise expect it to be empty)
   * 
   * @throws IOException if operation failed.
   */
  public void delete(String name, boolean recurse) throws IOException;

  /**
   * Delete all empty directories from the tree.
   * 
   * @throws IOException if operation failed.
   */
  public void cleanupEmptyDirectories() throws IOException;

  /**
   * Get direct access to a file, if possible. Not all implementations will support this.
   * 
   * @param name Name of the file.
   * @return File object
   * 
   * @throws IOException if not possible to read file or file does not exist.
   */
  public File getDirectAccessFile(String name) throws IOException;

  /**
   * Get meaning from exception.
   * 
   * @param ex IOException to test.
   * @return Meaning of the exception.
   */
  public ErrorMeaning getExceptionMeaning(IOException ex);

  /**
   * Check if file copy operations should be verified for this driver.
   * 
   * @return True if file copy operations should be verified.
   */
  public boolean fileCopyVerificationRequired();
}
