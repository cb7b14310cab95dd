/*
 * Static helpers for byte and character I/O: copying streams and files with an optional Progress
 * that can pause a copy and is told each chunk's length, reading whole files, ranges or exact byte
 * counts, writing bytes or UTF-8 text, and deleting or moving files with retries that log and
 * return false instead of throwing. Most file readers and writers funnel into
 * copyInputStreamToOutputStream, and most streams they open are released through close, which logs
 * close errors rather than throwing them. Directory listing goes through Files.newDirectoryStream
 * and turns an IO error into an empty array. No mutable state is shared; the static fields are a
 * logger, constants and a directory filter.
 */
package com.albenex.pss.util;

import io.netty.buffer.ByteBuf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;

import org.apache.commons.io.FileUtils;

public class IoUtil {
    private static final Log LOG = Log.makeLog();
    /**
     * Retry count used by the three-argument moveFile.
     */
    private static final int DEFAULT_FILE_MOVE_ATTEMPTS = 5;
    /**
     * Accepts only directories; listSubdirs passes it to listDir.
     */
    public static final FileFilter DIR_FILTER = new FileFilter() {
        public boolean accept(File file) {
            return file.isDirectory();
        }
    };
    /**
     * Buffer size used by copy when no size is given.
     */
    private static final int DEFAULT_BUFFER_SIZE = 10240;

    /**
     * Copies to end of input with no progress tracking; neither stream is closed here.
     */
    public static void copyInputStreamToOutputStream(InputStream is, OutputStream os, int bufferSize)
            throws IOException {
        copyInputStreamToOutputStream(is, os, bufferSize, null);
    }

    /**
     * Reads up to bufferSize bytes per call and writes each chunk at once. The pause check comes
     * before every read, so a paused Progress stops the copy after the current chunk and the
     * method returns normally with only part of the data copied, leaving the input positioned
     * mid-way.
     */
    public static void copyInputStreamToOutputStream(InputStream is, OutputStream os, int bufferSize, Progress progress)
            throws IOException {
        byte[] buf = new byte[bufferSize];
        int len;
        // Evaluation order matters: when paused, is.read is not called, so no bytes are read and
        // then dropped.
        while ((progress == null || !progress.isPaused()) && (len = is.read(buf)) != -1) {
            os.write(buf, 0, len);
            if (progress != null) {
                progress.incrementDone(len);
            }
        }
    }

    /**
     * Like the four-argument variant but stops once maxBytes have been copied. Each read asks for
     * at most the bytes still allowed, e.g. bufferSize 4096 and maxBytes 10000 gives reads of up
     * to 4096, 4096 and then 1808, so the limit is not overshot. A maxBytes of zero or less copies
     * nothing.
     */
    public static void copyInputStreamToOutputStream(InputStream is, OutputStream os, int bufferSize, Progress progress, int maxBytes)
            throws IOException {
        byte[] buf = new byte[bufferSize];
        int bytes = 0;
        int len;
        while ((progress == null || !progress.isPaused()) && bytes < maxBytes && (len = is
            .read(buf, 0, maxBytes - bytes > bufferSize ? bufferSize : maxBytes - bytes)) != -1) {
            bytes += len;
            os.write(buf, 0, len);
            if (progress != null) {
                progress.incrementDone(len);
            }
        }
    }

    /**
     * Copies length bytes from the file to output, using bufferSize or DEFAULT_BUFFER_SIZE when
     * null. When length equals the whole file length no seek is made, so copying starts at the
     * current file pointer and runs to end of file.
     */
    public static void copy(RandomAccessFile input, OutputStream output, Integer bufferSize, long start, long length) throws IOException {
    	byte[] buffer = new byte[bufferSize != null ? bufferSize : DEFAULT_BUFFER_SIZE];
    	int read;
    	if (input.length() == length) {
    		while ((read = input.read(buffer)) > 0) {
    			output.write(buffer, 0, read);
    		}
    	} else {
    		// Positions at start, then counts toRead down by each chunk read.
    		input.seek(start);
    		long toRead = length;
    		while ((read = input.read(buffer)) > 0) {
    			// Once the countdown reaches zero or below, only the first toRead + read bytes of
    			// this chunk are wanted. Example: length 5000, buffer 4096: the first chunk leaves
    			// toRead 904 and is written whole; if the next read returns 4096, toRead becomes
    			// -3192 and 904 bytes are written before stopping.
    			if ((toRead -= read) > 0) {
    				output.write(buffer, 0, read);
    			} else {
    				output.write(buffer, 0, (int) toRead + read);
    				break;
    			}
    		}
    	}
    }

    public static void copyFile(File src, File dst, Progress progress) throws IOException {
        copyFile(src, dst, 4096, progress);
    }

    /**
     * Uses a 4096-byte buffer and no progress tracking.
     */
    public static void copyFile(File src, File dst) throws IOException {
        copyFile(src, dst, 4096, null);
    }

    public static void copyFile(File src, File dst, int bufferSize) throws IOException {
        copyFile(src, dst, bufferSize, null);
    }

    /**
     * Writes src's bytes into dst and closes both streams even when the copy throws. A
     * FileNotFoundException from opening either file is logged with both absolute paths and
     * rethrown unchanged.
     */
    public static void copyFile(File src, File dst, int bufferSize, Progress progress) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            // The source is opened before the destination, so a missing source leaves the
            // destination file as it was.
            is = new FileInputStream(src);
            os = new FileOutputStream(dst);
            copyInputStreamToOutputStream(is, os, bufferSize, progress);
        } catch (FileNotFoundException fx) {
            LOG.error("FileNotFound copying %s to %s", src.getAbsolutePath(), dst.getAbsolutePath());
            throw fx;
        } finally {
            // close skips nulls, so this also works when opening either stream failed.
            close(is, os);
        }
    }

    /**
     * Unlike deleteFile, makes a single attempt with Files.delete, so a missing file is a failure
     * (NoSuchFileException is an IOException) and is logged.
     */
    public static boolean deleteFileOrLog(File file) {
        try {
            Files.delete(file.toPath());
            return true;
        } catch (IOException e) {
            LOG.error(e, "Error deleteing file: %s", file);
            return false;
        }
    }

    /**
     * Delete a file with some retries.
     */
    public static boolean deleteFile(File file) {
        // Up to five attempts, each failed one followed by a random pause.
        int maxAttempts = 5;
        int attempt = 0;
        while (attempt < maxAttempts) {
            // Only retries are logged, from attempt 2 onward.
            if (++attempt > 1) {
                LOG.info("Delete File #%d: %s", attempt, file.getPath());
            }
            try {
                if (file.delete()) {
                    return true;
                }
            } catch (Throwable t) {
                LOG.error("Error deleting file: %s", file.getPath());
            }
            // (int) (500 * Math.random()) is 0 to 499, so the pause is 200 to 699 ms.
            long sleep = 200 + (int) (500 * Math.random());
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException ix) {
                // Restores the interrupt flag and keeps looping; later sleeps then throw at once,
                // so the remaining attempts run without delay.
                Thread.currentThread().interrupt();
            }
        }
        // File.delete also returns false when the file does not exist, so a file that vanished or
        // never existed ends up here and counts as deleted.
        if (file.exists()) {
            LOG.error("Delete failed after %s attempts: %s", attempt, file.getAbsolutePath());
            return false;
        }
        return true;
    }

    public static boolean moveFile(File src, File dest, boolean allowOverwrite) {
        // Uses DEFAULT_FILE_MOVE_ATTEMPTS attempts.
        return moveFile(src, dest, allowOverwrite, DEFAULT_FILE_MOVE_ATTEMPTS);
    }

    /**
     * Checks run in order, null or missing source, null destination, then destination handling,
     * before any move is tried; each failed check is logged and returns false. A zero-length
     * regular file only triggers a warning.
     */
    public static boolean moveFile(File src, File dest, boolean allowOverwrite, int maxAttempts) {
        if (src == null) {
            LOG.error("Move failed: Src is null");
            return false;
        }
        if (!src.exists()) {
            LOG.error("Move failed: Src file doesn't exist: '%s'", src.getPath());
            return false;
        }

        long oldSourceLen = src.length();
        if (oldSourceLen == 0 && !src.isDirectory()) {
            LOG.warn("Move warning: Src file has length 0: %s", src.getPath());
        }
        if (dest == null) {
            LOG.error("Move failed: Destination file is null");
            return false;
        }
        // An existing destination needs allowOverwrite and must not be a directory; it is then
        // removed with the retrying deleteFile, since Files.move without REPLACE_EXISTING fails
        // when the target exists.
        if (dest.exists()) {
            if (!allowOverwrite) {
                LOG.error("Move failed: Destination file exists: '%s'", dest.getPath());
                return false;
            }
            if (dest.isDirectory()) {
                LOG.error("Move failed: Destination is a directory: '%s'", dest.getPath());
                return false;
            }
            LOG.warn("Move warning: Dest file exists, size=%d: '%s'", dest.length(), dest.getPath());
            // Delete dest, tolerating silly issues with IO system:
            if (!IoUtil.deleteFile(dest)) {
                LOG.error("Move failed: cannot delete existing destination file: %s", dest.getAbsolutePath());
                return false;
            }
        } else {
            // For a new destination the parent folder must already exist; no directories are
            // created.
            if (!dest.getParentFile().exists()) {
                LOG.error("Move failed: Parent folder doesn't exist for dest file '%s'", dest.getPath());
                return false;
            }
        }
        int attempt = 0;
        boolean success = false;
        // Each failed Files.move is logged with its exception and followed by a pause of 2000 to
        // 2499 ms; the first success ends the loop. With maxAttempts zero or less no move is tried
        // and false is returned.
        while (!success && attempt < maxAttempts) {
            attempt++;
            LOG.trace("Move File #%d: %s to %s", attempt, src.getPath(), dest.getPath());
            try {
                Files.move(src.toPath(), dest.toPath());
                success = true;
            } catch (Throwable t) {
                LOG.error(t, "Error moving file %s to %s", src.getPath(), dest.getPath());
                long sleep = 2000 + (int) (500 * Math.random());
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException ix) {
                    // Restores the interrupt flag; later sleeps then throw at once, so the
                    // remaining attempts run without delay.
                    Thread.currentThread().interrupt();
                }
            }
        }
        if (!success) {
            LOG.error("File move failed after %s attempts: %s to %s", attempt,
                src.getAbsolutePath(), dest.getAbsolutePath());
        }
        return success;
    }

    /**
     * Files over Integer.MAX_VALUE bytes are refused before anything is opened, since the result
     * must fit one array.
     */
    public static byte[] readFile(File file) throws IOException {
        long size = file.length();
        if (size > Integer.MAX_VALUE) {
            throw new IOException(file + " to large");
        }
        return readFileRange(file, 0, (int) size);
    }

    /**
     * Skips offset bytes, then fills a new array of exactly length bytes through readAll, which
     * throws PrematureEndOfFile if the file ends first. The stream is closed even on failure.
     */
    public static byte[] readFileRange(File file, long offset, int length) throws IOException {
        InputStream is = new FileInputStream(file);
        try {
            while (offset > 0) {
                // skip may skip fewer bytes than asked, so it is repeated until the offset is used
                // up.
                offset -= is.skip(offset);
            }
            byte[] result = new byte[length];
            readAll(is, file.getName(), result);
            return result;
        } finally {
            close(is);
        }
    }

    public static String readAsciiFile(String path) throws IOException {
        return new String(readFile(new File(path)), StringUtil.ASCII);
    }

    public static String readUtf8File(String path) throws IOException {
        return new String(readFile(new File(path)), StringUtil.UTF8);
    }

    public static String readUtf8File(File file) throws IOException {
        return new String(readFile(file), StringUtil.UTF8);
    }

    public static void writeUtf8File(File file, String contents) throws IOException {
        writeFile(contents.getBytes(StringUtil.UTF8), file);
    }

    public static void writeUtf8File(Path path, String contents) throws IOException {
        writeFile(contents.getBytes(StringUtil.UTF8), path);
    }

    /**
     * Collects the whole stream in memory; initialBufferSize sizes the output array, and the copy
     * buffer is at least 4096 bytes. The input stream is not closed.
     */
    public static byte[] readInputStream(InputStream is, long initialBufferSize) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream((int) initialBufferSize);
        copyInputStreamToOutputStream(is, os, Math.max((int) initialBufferSize, 4096));
        return os.toByteArray();
    }

    public static String readUtf8InputStream(InputStream is) throws IOException {
        return new String(readInputStream(is), StringUtil.UTF8);
    }

    public static byte[] readInputStream(InputStream is) throws IOException {
        return readInputStream(is, 4096);
    }

    /**
     * Loops because one read may return fewer bytes than asked; throws PrematureEndOfFile with the
     * count still missing if the stream ends early. An empty buffer reads nothing.
     */
    public static void readAll(InputStream is, String objectName, byte[] buffer) throws IOException {
        for (int pos = 0; pos < buffer.length; ) {
            int rem = buffer.length - pos;
            int bytes = is.read(buffer, pos, rem);
            if (bytes == -1) {
                throw new PrematureEndOfFile(objectName, rem);
            }
            pos += bytes;
        }
    }

    /**
     * Insists on reading nBytes or throws.
     */
    public static byte[] readBytes(int nBytes, InputStream is) throws IOException {
        return readBytes(nBytes, is, true);
    }

    /**
     * If mustRead, insist on reading nBytes or throws; otherwise if EOF is reached before reading nBytes,
     * then null is returned.
     */
    public static byte[] readBytes(int nBytes, InputStream is, boolean mustRead) throws IOException {
        return readBytes(nBytes, is, 0, mustRead);
    }

    /**
     * Skips skip bytes, then reads nBytes or else throws; or if EOF is reached then returns null.
     */
    public static byte[] readBytes(int nBytes, InputStream is, int skip, boolean mustRead) throws IOException {
        // skip stops quietly when no more bytes can be skipped, so skipping past the end is not an
        // error here; the read below then meets end of input.
        skip(skip, is);
        byte[] bytes = new byte[nBytes];
        int index = 0;
        while (index < nBytes) {
            int nRead = is.read(bytes, index, nBytes - index);
            // Bytes read before end of input are discarded in both cases.
            if (nRead == -1) {
                if (mustRead)
                    throw new IOException("Unexpected EOF after " + index + " bytes (expected at least " + nBytes + ")");
                else
                    return null;
            }
            index += nRead;
        }
        return bytes;
    }

    /**
     * Stops as soon as skip returns 0, so fewer than skip bytes may be skipped with no signal to
     * the caller.
     */
    public static void skip(int skip, InputStream is) throws IOException {
        int index = 0;
        while (index < skip) {
            long nRead = is.skip(skip - index);
            if (nRead == 0)
                break;
            index += nRead;
        }
    }

    /**
     * The one-byte read detects end of input, which skip reports only by returning a small count;
     * each round reads one byte and skips up to 1024 more.
     */
    public static void discardToEof(InputStream is) throws IOException {
        while (is.read() != -1) {
            is.skip(1024);
        }
    }

    /**
     * Reads to the end and closes the reader, even when reading fails.
     */
    public static char[] readChars(Reader reader) throws IOException {
        char[] buff = new char[256];
        CharArrayWriter cw = new CharArrayWriter();
        try {
            int len;
            while ((len = reader.read(buff)) > 0) {
                cw.write(buff, 0, len);
            }
        } finally {
            reader.close();
        }
        return cw.toCharArray();
    }

    /**
     * Closes the stream even when writing fails.
     */
    public static void writeFile(byte[] bytes, File file) throws IOException {
        OutputStream os = new FileOutputStream(file);
        try {
            writeOutputStream(bytes, os);
        } finally {
            close(os);
        }
    }

    /**
     * With no open options, Files.newOutputStream creates the file or truncates an existing one.
     */
    public static void writeFile(byte[] bytes, Path path) throws IOException {
        OutputStream os = Files.newOutputStream(path);
        try {
            writeOutputStream(bytes, os);
        } finally {
            close(os);
        }
    }

    /**
     * Copies with a buffer of at most 4096 bytes, never larger than the array; os is not closed
     * here.
     */
    public static void writeOutputStream(byte[] bytes, OutputStream os) throws IOException {
        InputStream is = null;
        try {
            is = new ByteArrayInputStream(bytes);
            copyInputStreamToOutputStream(is, os, Math.min(bytes.length, 4096));
        } finally {
            close(is);
        }
    }

    /**
     * Class.getResourceAsStream resolves a name without a leading '/' relative to IoUtil's
     * package.
     */
    public static void writeResource(String resource, File dst) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = IoUtil.class.getResourceAsStream(resource);
            os = new FileOutputStream(dst);
            copyInputStreamToOutputStream(is, os, 4096);
        } finally {
            close(is, os);
        }
    }

    /**
     * Closes each non-null argument in order, logging and continuing past any failure so later
     * ones still get closed. Returns true only if every close succeeded; null entries count as
     * success.
     */
    public static boolean close(AutoCloseable... closeables) {
        boolean allClosedOk = true;
        for (AutoCloseable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Throwable e) {
                    LOG.error(e, "Error closing stream: %s", closeable);
                    allClosedOk = false;
                }
            }
        }

        return allClosedOk;
    }

    /**
     * Same as close but without logging failures.
     */
    public static boolean closeQuietly(AutoCloseable... closeables) {
        boolean allClosedOk = true;
        for (AutoCloseable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Throwable e) {
                    allClosedOk = false;
                }
            }
        }

        return allClosedOk;
    }

    /**
     * Thrown by readAll when input ends before the buffer is full; the message names the object
     * and the bytes still missing.
     */
    public static class PrematureEndOfFile extends IOException {
        private static final long serialVersionUID = 1L;

        public PrematureEndOfFile(String object, int bytesRemaining) {
            super("End of file reached with " + bytesRemaining + " bytes of " + object + " left to read");
        }
    }

    /**
     * Lets getBytes render an object as text without knowing its format.
     */
    public interface Printable {
        void print(PrintWriter writer);
    }

    /**
     * Prints into an in-memory writer and returns the encoded bytes. The flush is needed because
     * PrintWriter and OutputStreamWriter buffer text that toByteArray would otherwise miss. An
     * unknown encoding name becomes an Error, so callers need not handle a checked exception.
     */
    public static byte[] getBytes(Printable printable, String encoding) {
        PrintWriter writer = null;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            writer = new PrintWriter(new OutputStreamWriter(os, encoding));
            printable.print(writer);
            writer.flush();
            return os.toByteArray();
        } catch (UnsupportedEncodingException e) {
            throw new Error(e);
        } finally {
            close(writer);
        }
    }

    public static byte[] getAsciiBytes(Printable printable) {
        return getBytes(printable, "ASCII");
    }

    /**
     * Prefers the Desktop folder inside the user's home, falling back to home itself; returns null
     * if user.home is not a directory.
     */
    public static File getSaveDirectory() {
        File home = new File(System.getProperty("user.home"));
        if (home.isDirectory()) {
            File desktop = new File(home, "Desktop");
            if (desktop.isDirectory()) {
                return desktop;
            }
            return home;
        }
        return null;
    }

    /**
     * Deletes each entry, recursing into subdirectories through deleteDir, and stops at the first
     * failure, leaving later entries in place. A directory that cannot be listed yields an empty
     * array, so this returns true for it.
     */
    public static boolean deleteDirContents(File dir) {
        for (File f : listDir(dir)) {
            boolean ok = f.isDirectory() ? deleteDir(f) : f.delete();
            if (!ok) {
                LOG.warn("Unable to delete file or folder: %s", f.getAbsolutePath());
                return false;
            }
        }
        return true;
    }

    /**
     * Contents go first, since File.delete removes only an empty directory.
     */
    public static boolean deleteDir(File dir) {
        if (deleteDirContents(dir)) {
            return dir.delete();
        } else
            return false;
    }

    public static File[] listDir(File dir) {
        return listDir(dir, false);
    }

    /**
     * Entries come in the directory stream's unspecified order; sorted orders them by full path
     * string. An IO error is logged and gives an empty array, so callers cannot tell it from an
     * empty directory.
     */
    public static File[] listDir(File dir, boolean sorted) {
        try {
            ArrayList<File> list = new ArrayList<>();
            // try-with-resources releases the directory handle even if building the list fails.
            try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(dir.toPath())) {
                for (Path p : dirStream) {
                    list.add(p.toFile());
                }
            }
            if (sorted) {
                list.sort(Comparator.comparing(File::toString));
            }
            return CollectionUtil.toArray(File.class, list);
        } catch (IOException e) {
            LOG.error(e,"Error listing directory: %s", dir);
            return new File[0];
        }
    }

    /**
     * The filter receives the listed directory and each entry's simple name, as FilenameFilter
     * expects.
     */
    public static File[] listDir(File dir, FilenameFilter filter) {
        try {
            ArrayList<File> list = new ArrayList<>();
            try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(dir.toPath())) {
                for (Path p : dirStream) {
                    File f = p.toFile();
                    if (filter.accept(dir, f.getName())) {
                        list.add(f);
                    }
                }
            }
            return CollectionUtil.toArray(File.class, list);
        } catch (IOException e) {
            LOG.error(e,"Error listing directory: %s", dir);
            return new File[0];
        }
    }

    /**
     * The filter receives each entry as a File built from its full path.
     */
    public static File[] listDir(File dir, FileFilter filter) {
        try {
            ArrayList<File> list = new ArrayList<>();
            try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(dir.toPath())) {
                for (Path p : dirStream) {
                    File f = p.toFile();
                    if (filter.accept(f)) {
                        list.add(f);
                    }
                }
            }
            return CollectionUtil.toArray(File.class, list);
        } catch (IOException e) {
            LOG.error(e,"Error listing directory: %s", dir);
            return new File[0];
        }
    }

    /**
     * Returns simple names only, not full paths.
     */
    public static String[] listDirFilenames(File dir) {
        try {
            ArrayList<String> list = new ArrayList<>();
            try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(dir.toPath())) {
                for (Path p : dirStream) {
                    list.add(p.getFileName().toString());
                }
            }
            return CollectionUtil.toArray(String.class, list);
        } catch (IOException e) {
            LOG.error(e,"Error listing directory: %s", dir);
            return new String[0];
        }
    }

    public static File[] listSubdirs(File dir) {
        return listDir(dir, DIR_FILTER);
    }

    public static boolean isDirEmpty(File dir) {
        return isDirEmpty(dir.toPath());
    }

    /**
     * Only the first entry is requested. Any IO error, including a missing directory, is logged
     * and reported as not empty.
     */
    public static boolean isDirEmpty(Path dir) {
        try {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
                return !stream.iterator().hasNext();
            }
        } catch (IOException e) {
            LOG.error(e, "Error determining dir emptiness %s", dir);
            return false;
        }
    }

    /**
     * Buffered, so text reaches os only after a flush or close of the writer.
     */
    public static Writer utf8Writer(OutputStream os) {
        return new BufferedWriter(new OutputStreamWriter(os, StringUtil.UTF8));
    }

    public static Writer utf8Writer(File file, boolean append) throws FileNotFoundException {
        return utf8Writer(new FileOutputStream(file, append));
    }

    /**
     * The anonymous subclass forces the file's data to the storage device before closing, so
     * closing the writer returns only after the sync; the finally block still closes the stream
     * when sync throws.
     */
    public static Writer utf8FsyncWriter(File file, boolean append) throws FileNotFoundException {
        return utf8Writer(new FileOutputStream(file, append) {
            @Override
            public void close() throws IOException {
                try {
                    FileDescriptor fd = this.getFD();
                    // An invalid descriptor is skipped, since sync on it would throw.
                    if (fd.valid()) {
                        fd.sync();
                    }
                } finally {
                    super.close();
                }
            }
        });
    }

    public static Writer utf8Writer(File file) throws FileNotFoundException {
        return utf8Writer(file, false);
    }

    public static Writer utf8FsyncWriter(File file) throws FileNotFoundException {
        return utf8FsyncWriter(file, false);
    }

    public static ThrowingPrintWriter utf8PrintWriter(File file, boolean append) throws FileNotFoundException {
        return new ThrowingPrintWriter(file, append);
    }

    public static ThrowingPrintWriter utf8PrintWriter(File file) throws FileNotFoundException {
        return utf8PrintWriter(file, false);
    }

    public static BufferedReader utf8BufferedReader(InputStream is) {
        return new BufferedReader(new InputStreamReader(is, StringUtil.UTF8));
    }

    public static BufferedReader utf8BufferedReader(File file) throws FileNotFoundException {
        return utf8BufferedReader(new FileInputStream(file));
    }

    public static Reader utf8Reader(File file) throws FileNotFoundException {
        return utf8BufferedReader(file);
    }

    public static Reader utf8Reader(InputStream is) {
        return utf8BufferedReader(is);
    }

    /**
     * Copies the bytes between position and limit through a duplicate, so the caller's buffer
     * position is unchanged.
     */
    public static byte[] toByteArray(ByteBuffer bb) {
        byte[] b = new byte[bb.remaining()];
        bb.duplicate().get(b);
        return b;
    }

    /**
     * With one underlying NIO buffer, nioBuffer's result is returned as is; with several, the
     * readable bytes are copied into a new heap buffer. Neither path moves the ByteBuf's reader
     * index.
     */
    public static ByteBuffer toBuffer(ByteBuf bb) {
        switch(bb.nioBufferCount()) {
        case 0:
            return ByteBuffer.allocate(0);
        case 1:
            return bb.nioBuffer();
        default:
            ByteBuffer nio = ByteBuffer.allocate(bb.readableBytes());
            bb.getBytes(bb.readerIndex(), nio);
            // Sets limit to the bytes written and position to zero so the buffer is ready to read.
            nio.flip();
            return nio;
        }
    }

    /**
     * Uses the console's no-echo reading when a console is attached; otherwise prints the prompt
     * and reads a visible line from standard input, returning an empty array at end of input. The
     * reader is not closed, so System.in stays open.
     */
    public static char[] readPassword(String prompt) throws IOException {
        if (System.console() != null) {
            return System.console().readPassword(prompt);
        } else {
            System.out.print(prompt);
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            String line = reader.readLine();
            return line == null ? new char[]{} : line.toCharArray();
        }
    }

    public static String readPasswordAsString(String prompt) throws IOException {
        return String.valueOf(readPassword(prompt));
    }

    /**
     * Returns the stream itself if it is a channel, the channel of a java.io.FileOutputStream, or
     * null otherwise.
     */
    public static SeekableByteChannel getSeekableChannel(OutputStream os) {
        if (os instanceof SeekableByteChannel) {
            return (SeekableByteChannel) os;
        } else if (os instanceof java.io.FileOutputStream) {
            return ((java.io.FileOutputStream) os).getChannel();
        }
        return null;
    }

    /**
     * A MaybeSeekableByteChannel decides for itself; otherwise any SeekableByteChannel or
     * java.io.FileOutputStream counts as seekable.
     */
    public static boolean isSeekable(OutputStream c) {
        if (c instanceof MaybeSeekableByteChannel) {
            return ((MaybeSeekableByteChannel) c).supportsSeek();
        }
        return c instanceof SeekableByteChannel || c instanceof java.io.FileOutputStream;
    }

    public static boolean isSeekable(WritableByteChannel c) {
        if (c instanceof MaybeSeekableByteChannel) {
            return ((MaybeSeekableByteChannel) c).supportsSeek();
        }
        return c instanceof SeekableByteChannel;
    }

    /**
     * Reads in 100 KB chunks, decoding each as UTF-8, and gives up once the text so far is longer
     * than maxFileSize characters. Any IO error, the size limit included, yields null instead of
     * an exception. The stream is not closed.
     */
    public static String readLicenceInputStream(InputStream licenceInputStream, int maxFileSize) {
        try {
            final int BUFFER_SIZE_100_KB = 102400; // 100kb

            StringBuilder licenceEnvelopeBuilder = new StringBuilder();

            // Read file as stream, don't load whole file in at once, in case it's huge
            int bytesRead;
            byte[] buffer = new byte[BUFFER_SIZE_100_KB];
            while ((bytesRead = licenceInputStream.read(buffer)) != -1) {
                licenceEnvelopeBuilder.append(new String(buffer, 0, bytesRead, StandardCharsets.UTF_8));

                // Checked after each chunk, so up to one chunk past the limit is read before
                // giving up.
                if (licenceEnvelopeBuilder.length() > maxFileSize) {
                    throw new IOException("File exceeds maximum license size ("
                            + FileUtils.byteCountToDisplaySize(maxFileSize) + ")");
                }
            }

            return licenceEnvelopeBuilder.toString();
        } catch (IOException e) {
            return null;
        }
    }
}
