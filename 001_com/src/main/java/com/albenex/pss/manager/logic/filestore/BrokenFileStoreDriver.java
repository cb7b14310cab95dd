/*
 * FileStoreDriver whose data operations throw one shared IOException built in the constructor.
 * getExceptionMeaning reports the ErrorMeaning given at construction for any exception. The root
 * check, the write buffer size, disposal, closing and the copy-verification query return normally.
 * A caller can therefore hold and dispose this driver like any other and classify its failures
 * through the usual meaning lookup.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.mediaserver.stream.MediaServerStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Function;

// Dummy driver in which every file operation fails.
class BrokenFileStoreDriver implements FileStoreDriver
{
    /**
     * The same instance is rethrown each time, so its stack trace points at construction, not at
     * the call that failed.
     */
    private IOException ioe;
    private ErrorMeaning meaning;

    public BrokenFileStoreDriver(ErrorMeaning meaning)
    {
        ioe = new IOException("BrokenFileStoreDriver");
        this.meaning = meaning;
    }

    @Override
    public int getWriteBufferSize()
    {
        // Returns a fixed small size instead of throwing, so callers that size buffers up front
        // still get a value.
        return 16;
    }

    @Override
    public MediaServerStream readMedia(String name) throws IOException
    {
        throw ioe;
    }

    @Override
    public long getLength(String name) throws IOException
    {
        throw ioe;
    }

    @Override
    public InputStream read(String name, long offset, Long length, boolean forcePlaintext) throws IOException
    {
        throw ioe;
    }

    @Override
    public <T extends FileStoreFile> void walkTree(Function<String, T> createFile, String rootName, boolean subDirs, String fileNamePrefix, FileStoreFileVisitor<T> visitor) throws IOException
    {
        throw ioe;
    }

    @Override
    public OutputStream writeOpen(String name, boolean forcePlaintext) throws IOException
    {
        throw ioe;
    }

    @Override
    public void writeTextFile(String name, String text, boolean forcePlaintext) throws IOException
    {
        throw ioe;
    }

    @Override
    public boolean fileExists(String name) throws IOException
    {
        throw ioe;
    }

    @Override
    public void delete(String name, boolean isDirectory) throws IOException
    {
        throw ioe;
    }

    @Override
    public File getDirectAccessFile(String name) throws IOException
    {
        throw ioe;
    }

    @Override
    public void cleanupEmptyDirectories() throws IOException
    {
        throw ioe;
    }

    /**
     * Ignores its argument: every error maps to the meaning set at construction.
     */
    @Override
    public FileStoreDriver.ErrorMeaning getExceptionMeaning(IOException e)
    {
        return meaning;
    }

    @Override
    public void dispose()
    {
    }

    @Override
    public void close()
    {
        dispose();
    }

    @Override
    public boolean isEmpty() throws IOException
    {
        throw ioe;
    }

    /**
     * Returns without checking or creating anything, whatever the create flag.
     */
    @Override
    public void checkRootExists(boolean create) throws FileStoreValidationException
    {

    }

    @Override
    public long getBytesPerCluster() throws IOException
    {
        throw ioe;
    }

    /**
     * Gives 'broken ' followed by the meaning.
     */
    @Override
    public String toString()
    {
        return "broken " + meaning;
    }

    @Override
    public boolean fileCopyVerificationRequired()
    {
        return false;
    }
}
