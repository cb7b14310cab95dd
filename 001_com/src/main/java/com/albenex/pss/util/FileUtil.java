package com.albenex.pss.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;

/**
 * Utilities for file creation and manipulation.
 *
 */
public class FileUtil {
    private static final DeferredLog LOG = DeferredLog.makeLog();

    public static File getDrive(File file) {
        File root = file;
        // Walks up to the topmost parent in the path as written. A relative path gives its first
        // segment.
        while ((file = file.getParentFile()) != null) {
            root = file;
        }
        return root;
    }

    public static Object path(File file) {
        if (file == null) {
            return "(null)";
        }
        return file.getAbsolutePath();
    }

    /**
     * Get a relative path from this file to the given root folder. The root
     * folder must be an ancestor of this file.
     *
     * @param file
     * @param rootFolder
     * @return
     * @throws IOException
     */
    public static String getRelativePath(File file, File rootFolder) throws IOException {
        // This relies on canonical paths. If file is not under rootFolder, substring returns a
        // wrong string or throws.
        assert (fileIsAncestor(rootFolder, file));
        String filePath = file.getCanonicalPath();
        String rootFolderPath = rootFolder.getCanonicalPath();
        // The "+ 1" skips the separator after the root. For example, root "/a" and file "/a/b/c"
        // give "b/c".
        return filePath.substring(rootFolderPath.length() + 1);
    }

    /**
     * This method determines whether the 'ancestor' is indeed an ancestor of the 'descendant'
     *
     * @param ancestor
     * @param descendant
     * @return
     */
    public static boolean fileIsAncestor(File ancestor, File descendant) {
        assert (ancestor != null);
        assert (descendant != null);
        File parentFile = descendant.getParentFile();
        // A relative file runs out of parents early. The comparison uses File.equals, which does
        // no canonicalisation.
        if (parentFile == null) {
            return false;
        } else if (ancestor.equals(parentFile)) {
            return true;
        }
        return fileIsAncestor(ancestor, parentFile);
    }

    /**
     * Create a zipfile for the given file.
     *
     * @param file
     * @param zipFile
     * @return
     * @throws IOException
     */
    public static boolean zipFile(File file, File zipFile) throws IOException {
        assert (file != null);
        assert (zipFile != null);
        ZipOutputStream zos = null;
        FileInputStream fis = null;
        boolean succeeded = false;
        try {
            fis = new FileInputStream(file);
            zos = new ZipOutputStream(new FileOutputStream(zipFile));
            zos.putNextEntry(new ZipEntry(file.getName()));
            IoUtil.copyInputStreamToOutputStream(fis, zos, 4096);
            succeeded = true;
        } catch (IOException iox) {
            LOG.error(iox, "Error zipping file %s to file %s", file.getPath(), zipFile.getPath());
            throw iox;
        } finally {
            // The result is true only when both the copy and the close succeed. A copy failure is
            // rethrown as well as logged.
            succeeded &= IoUtil.close(zos, fis);
        }
        return succeeded;
    }

    /**
     * Gets the *first* file in a zipfile and saves that file to disk, ignoring
     * all further content of the zipfile.
     *
     * @param zipFile the source ZIP archive.
     * @param destFile the new file which will be written to.
     * @return {@code true} if both the copy and closing the streams were successful, {@code false} otherwise.
     * @throws IOException
     */
    public static boolean unzipSingleFile(File zipFile, File destFile) throws IOException {
        assert (zipFile != null);
        ZipInputStream zis = null;
        FileOutputStream fos = null;
        boolean succeeded = false;
        try {
            zis = new ZipInputStream(new FileInputStream(zipFile));
            // If the archive has no entries, the copy reads nothing and destFile is created empty,
            // yet the method still reports success.
            zis.getNextEntry(); // Get first entry
            fos = new FileOutputStream(destFile);
            IoUtil.copyInputStreamToOutputStream(zis, fos, 4096);
            succeeded = true;
        } catch (IOException iox) {
            // Unlike zipFile, an I/O error is logged and reported as false rather than rethrown.
            LOG.error(iox, "Error unzipping file from zipfile %s to dest file %s", zipFile, destFile);
        } finally {
            succeeded &= IoUtil.close(zis, fos);
        }
        return succeeded;
    }

    /**
     * Create a zipfile from all files and subfolders under the given folder.
     *
     * @param folder
     * @param zipFile
     * @return true if zipped successfully.
     * @throws IOException
     */
    public static boolean zipFolder(File folder, File zipFile) throws IOException {
        assert (folder != null);
        assert (zipFile != null);
        assert (folder.isDirectory());

        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        boolean succeeded = false;
        try {
            fos = new FileOutputStream(zipFile);
            zos = new ZipOutputStream(fos);
            zipDir(folder, folder, zos);
            succeeded = true;
        } catch (IOException iox) {
            LOG.error(iox, "Error zipping folder %s to file %s", folder.getPath(), zipFile.getPath());
            throw iox;
        } finally {
            if (!IoUtil.close(zos, fos)) {
                succeeded = false;
            }
        }
        return succeeded;
    }

    /**
     * Zips all files in a folder (and any subfolders) into the provided zip stream.
     * Used by zipFolder to add the files into a ZIP file.
     *
     * @param folderToZip the folder to be zipped.
     * @param rootFolder used to find relative paths to folders starting with rootFolder.
     * @param zos
     * @throws IOException
     */
    private static void zipDir(File folderToZip, File rootFolder, ZipOutputStream zos) throws IOException {
        LOG.info("Adding folder to zip: %s", folderToZip.getPath());
        assert (folderToZip.isDirectory());
        for (File file : IoUtil.listDir(folderToZip)) {
            if (file.isDirectory()) {
                zipDir(file, rootFolder, zos);
            } else {
                // Entries are prefixed with the root folder's own name, so unzipping recreates
                // that folder. Empty subfolders produce no entry.
                String relativePath = rootFolder.getName() + File.separator + getRelativePath(file, rootFolder);
                LOG.info("Adding file to zip: %s", relativePath);
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    zos.putNextEntry(new ZipEntry(relativePath));
                    IoUtil.copyInputStreamToOutputStream(fis, zos, 4096);
                } finally {
                    IoUtil.close(fis);
                }
            }
        }
    }

    /**
     * Remove file suffix from the given filename, if it has one.
     *
     * @param filename
     * @return
     */
    public static String stripFileSuffix(String filename) {
        // A dot anywhere counts, including a leading one: ".bashrc" becomes "", and "a.tar.gz"
        // becomes "a.tar".
        int index = filename.lastIndexOf('.');
        return (index == -1 ? filename : filename.substring(0, index));
    }

    /**
     * Check whether the given filename has the given suffix, ignoring case.
     *
     * @param filename
     * @param suffix the suffix without the separator char, or null for none.
     * @return true if the suffix matches.
     */
    public static boolean hasFileSuffix(String filename, String suffix) {
        String fileSuffix = getSuffix(filename, '.');
        if (fileSuffix == null) {
            return (suffix == null);
        }
        return fileSuffix.equalsIgnoreCase(suffix);
    }

    /**
     * Get the file suffix, if any, from the given filename, not including the
     * separator char.
     *
     * @param filename
     * @return the suffix or null if none.
     */
    public static String getSuffix(String filename, char suffixChar) {
        int index = filename.lastIndexOf(suffixChar);
        return (index == -1 ? null : filename.substring(index + 1));
    }

    /**
     * Change the suffix in the given file to the given new suffix. Nb the
     * suffix should not begin with the dot char.
     *
     * @param filename
     * @param suffix
     * @return
     */
    public static String changeFileSuffix(String filename, String suffix) {
        return stripFileSuffix(filename) + "." + suffix;
    }

    /**
     * Parse a number contained in a filename version for a set of files with
     * names matching (but for the sequential suffix number) but otherwise
     * identical.
     *
     * @param filename
     * @return the parsed index, defaultIfNone if there is no suffix, or 0 if the suffix is not a number.
     */
    public static Integer parseSuffixToInt(String filename, Integer defaultIfNone, boolean failIfNone) {
        String suffix = getSuffix(filename, '.');
        // A suffix that is not a number yields 0, not defaultIfNone. failIfNone therefore only
        // fires when there is no suffix and defaultIfNone is null.
        Integer index = 0;
        if (suffix != null) {
            try {
                index = Integer.parseInt(suffix);
            } catch (Throwable t) {
                LOG.error(t, "Error parsing suffix: %s", suffix);
            }

        } else {
            index = defaultIfNone;
        }
        if (failIfNone && index == null) {
            throw new Error("Can't parse index from filename suffix: " + filename);
        }
        return index;
    }

    /**
     * Create a new gzipped file from this file.
     *
     * @param sourceFile The file to zip
     * @return true if successful, false otherwise
     */
    public static boolean gzipFile(File sourceFile) {
        File gzipFile = new File(sourceFile.getParentFile(), sourceFile.getName() + ".gz");
        return gzipFile(sourceFile, gzipFile);
    }

    /**
     * Create a new gzipped file from this file.
     *
     * @param sourceFile the file to gzip.
     * @param outFile the new file to write into.
     * @return true if successful, false otherwise
     */
    public static boolean gzipFile(File sourceFile, File outFile) {
        LOG.info("GZipping file %s to %s", sourceFile, outFile);
        InputStream in = null;
        GZIPOutputStream out = null;
        boolean ok = false;
        try {
            in = new FileInputStream(sourceFile);
            out = new GZIPOutputStream(new FileOutputStream(outFile));
            IoUtil.copyInputStreamToOutputStream(in, out, 8192);
            ok = true;
        } catch (Throwable t) {
            LOG.error(t, "Error gzipping file");
        } finally {
            // The streams are closed before the output is deleted, and a failed close counts as
            // an error.
            ok &= IoUtil.close(in, out);
            if (!ok) {
                // We drop the gzip file if there was an error
                IoUtil.deleteFile(outFile);
            }
        }
        return ok;
    }

    /**
     * Ungzip this file to a new file in the same directory, named without the gz suffix.
     */
    public static boolean ungzipFile(File gzipFile) {
        String name = gzipFile.getName();
        assert (hasFileSuffix(name, "gz"));
        String newName = FileUtil.stripFileSuffix(name);
        File ungzippedFile = new File(gzipFile.getParentFile(), newName);
        return ungzipFile(gzipFile, ungzippedFile);
    }

    /**
     * Create a new ungzipped file from this file.
     *
     * @param gzipFile
     * @param ungzippedFile the file to write to.
     * @return true if successful, false otherwise
     */
    public static boolean ungzipFile(File gzipFile, File ungzippedFile) {
        LOG.info("Unpacking gzip file %s to %s", gzipFile, ungzippedFile);
        GZIPInputStream gzipInputStream = null;
        OutputStream out = null;
        boolean ok = false;
        try {
            gzipInputStream = new GZIPInputStream(new FileInputStream(gzipFile));
            out = new FileOutputStream(ungzippedFile);
            IoUtil.copyInputStreamToOutputStream(gzipInputStream, out, 8192);
            ok = true;
        } catch (Throwable t) {
            LOG.error(t, "Error ungzipping file");
        } finally {
            if (!ok) {
                // We don't want a half-formed ungzipped file.
                IoUtil.deleteFile(ungzippedFile);
            }
            IoUtil.close(gzipInputStream, out);
        }
        return ok;
    }

    /**
     * Gets the parent of the given file, or null if it has no parent or the
     * parent does not exist.
     * @param file
     * @return
     */
    public static File getParentFile(File file) {
        File parent = file.getParentFile();
        if (parent != null && parent.exists()) {
            return parent;
        }
        return null;
    }

    /**
     * Gets whether the given file has no existing parent, i.e. is treated as a root.
     * @param file
     * @return
     */
    public static boolean isRoot(File file) {
        return getParentFile(file) == null;
    }

    /**
     * Create a temporary directory.  The directory will have the name passed
     * and will reside in the system temporary directory.
     */
    public static File createTempDir(String prefix, boolean deleteOnExit) {
        File baseDir = new File(System.getProperty("java.io.tmpdir"));
        File tempDir = new File(baseDir, prefix);
        // Fails if the directory already exists, because mkdir returns false in that case.
        // deleteOnExit only removes it if it is empty at exit.
        if (tempDir.mkdir()) {
            if (deleteOnExit) {
                tempDir.deleteOnExit();
            }
            return tempDir;
        }
        throw new IllegalStateException("Failed to create directory " + tempDir);
    }

    // characters that will be eaten from filenames

    private static final String UNSAFE_FILE_CHARS = "[^A-Z0-9a-z_+.-]";

    private static final String UNSAFE_DIR_CHARS = "[^A-Z0-9a-z_+-]";
    private static final String UNSAFE_FILEPATH_CHARS = "[^A-Z0-9a-z_+./-]";
    /**
     * For example, "../../a" becomes "a". A lone ".." at the start of the input is removed as
     * well.
     */
    private static final String UNSAFE_FILE_ESCAPE1 = "^[.][.](?:[/\\\\][.][.])*(?:$|[/\\\\])"; // remove leading ../
    private static final String UNSAFE_FILE_ESCAPE2 = "[/\\\\][.][.](?:[/\\\\][.][.])*$"; // remove trailing /..
    /**
     * Keeps the separator captured in group 1, so "a/../../b" becomes "a/b" rather than "ab".
     */
    private static final String UNSAFE_FILE_ESCAPE3 = "([/\\\\])[.][.](?:[/\\\\][.][.])*[/\\\\]"; // remove all internal /../
    private static final Pattern UNSAFE_DIR_CHARS_PATTERN = Pattern.compile(UNSAFE_DIR_CHARS);


    private static final String DEFAULT_REPLACEMENT_CHAR = "_";

    /**
     * Filter a filesystem safe version of the given input
     * @param filename
     */
    public static String sanitizeFilename(String filename) {
        return sanitizeFilename(filename, DEFAULT_REPLACEMENT_CHAR);
    }

    /**
     * Filter a filesystem safe version of the given input
     * @param filename
     * @param replacement
     */
    public static String sanitizeFilename(String filename, String replacement) {
        // Path separators are replaced too, so the result is one name. An input of "." or ".."
        // becomes the bare replacement.
        String result = filename.replaceAll(UNSAFE_FILE_CHARS, replacement);
        if (result.equals("..") || result.equals(".")) {
            result = replacement;
        }
        return (result);
    }

    /**
     * Filter a filesystem safe version of the given path replacing unsafe characters with _.  Path escapes (..)
     * are also removed.
     * @param path
     */
    public static String sanitizeFilepath(String path) {
        // The order matters. The ".." segments are removed before the character filter runs,
        // because the filter keeps '.' and '/' and would leave those segments in place.
        path = path.replaceAll(FileUtil.UNSAFE_FILE_ESCAPE1, "");
        path = path.replaceAll(FileUtil.UNSAFE_FILE_ESCAPE2, "");
        path = path.replaceAll(FileUtil.UNSAFE_FILE_ESCAPE3, "$1");
        String result = path.replaceAll(UNSAFE_FILEPATH_CHARS, DEFAULT_REPLACEMENT_CHAR);
        return (result);
    }

    /**
     * Filter a filesystem safe version of the given directory name
     * @param dirname
     * @param replacement
     */
    public static String sanitizeDirName(String dirname, String replacement) {
        return dirname.replaceAll(UNSAFE_DIR_CHARS, replacement);
    }

    /**
     * Check if a directory name contains safe characters
     * @param s
     */
    public static boolean areCharsDirNameSafe(String s) {
        return !UNSAFE_DIR_CHARS_PATTERN.matcher(s).find();
    }

    /**
     * Create file path from directory string seperated by the system specific
     * delimiter
     *
     * @param path
     * @return new file path
     */
    public static File file(String ... path) {
        return file(null, path);
    }

    /**
     * Create file path from directory string and filename
     *
     * @param f
     * @param path
     * @return new file path
     */
    public static File file(File f, String ... path) {
        for (String p : path) {
            f = (f == null ? new File(p) : new File(f, p));
        }
        return (f);
    }

    /**
     * Append text to the filename component of a file name maintaining
     * any file suffix that may be present
     * @param basename
     * @param appendage
     */
    public static String appendToFilename(String basename, String appendage) {
        String suffix = getSuffix(basename, '.');
        return FileUtil.stripFileSuffix(basename) + appendage +
               (suffix != null ? "." + suffix : "");
    }

    /**
     * Create a stub file containing a single '.' at the provided path.
     *
     * @param file
     * @throws IOException
     */
    public static void createStubFile(File file) throws IOException {
        // This uses the JDK stream directly, not the logging subclass.
        try (OutputStream stream = new java.io.FileOutputStream(file)) {
            stream.write('.');
        }
    }

    /**
     * Move the source directory to the target directory, and if there are any errors in moving files and
     * directories underneath the source directory, those files continue to be moved. The source directory itself
     * is deleted; if anything could not be moved or deleted, a marker file is left in the source directory.
     *
     * @param sourcePath
     * @param targetPath
     * @param log
     * @throws IOException
     */
    public static void moveDir(Path sourcePath, Path targetPath, Log log) throws IOException {
        // If the whole-directory move succeeds, either atomically or not, the method returns at
        // once and the tree walk below never runs.
        final List<Path> unableToDelete = new ArrayList<>();
        try {
            Files.move(sourcePath, targetPath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            return;
        } catch (AtomicMoveNotSupportedException e) {
            // move non atomically
            if (log != null) {
                log.info("Atomic move unavailable. Trying non-atomically.");
            }
            try {
                Files.move(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
                return;
            } catch (IOException e1) {
                if (log != null) {
                    log.info("Directory move failed. Trying again via tree walk.");
                }
            }
        } catch (java.io.IOException e1) {
            if (log != null) {
                log.info("Directory move failed. Trying again via tree walk.");
            }
        }

        // On a directory move failure, walk the tree and move things one by one

        Files.walkFileTree(sourcePath, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // Keeps the folder's position relative to sourcePath, so source/a/b lands at
                // target/a/b.
                Path targetDir = targetPath.resolve(sourcePath.relativize(dir));
                if (!Files.exists(targetDir)) {
                    Files.createDirectory(targetDir);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Files that cannot be moved are recorded and the walk carries on.

                Path targetFile = targetPath.resolve(sourcePath.relativize(file));
                try {
                    // The marker file is removed here; it is created again at the end if anything
                    // still fails.
                    if (StringUtil.areEqual(CANT_DELETE_FILENAME, file.getFileName().toString())) {
                        // A marker file from an earlier failed move is not moved; it and any copy at the target are deleted.
                        Files.deleteIfExists(targetFile);
                        Files.delete(file);
                        return FileVisitResult.CONTINUE;
                    }
                    try {
                        Files.move(file, targetFile, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                    } catch (java.io.IOException e) {
                        // Fall back to copying the file and deleting the source.
                        try {
                            Files.copy(file, targetFile, StandardCopyOption.REPLACE_EXISTING);
                            Files.delete(file);
                        } catch (java.io.IOException e1) {
                            unableToDelete.add(file);
                            if (log != null) {
                                log.error("Error while trying to move file %s", file.toString());
                            }
                        }
                    }
                } catch (java.io.IOException ex) {
                    unableToDelete.add(file);
                    if (log != null) {
                        log.error("Error while trying to move file %s", file.toString());
                    }
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                try {
                    // Only succeeds once the folder is empty, so a file that was copied but not
                    // moved leaves its folder behind and that folder is recorded too.
                    Files.delete(dir);
                } catch (java.io.IOException e) {
                    unableToDelete.add(dir);
                    if (log != null) {
                        log.error("Error while trying to (re)move dir %s", dir.toString());
                    }
                }
                return FileVisitResult.CONTINUE;
            }
        });

        // The source root is deleted only when nothing failed. Otherwise it stays so it can hold
        // the marker file.
        if (unableToDelete.isEmpty()) {
            try {
                Files.deleteIfExists(sourcePath);
            } catch (java.io.IOException e) {
                unableToDelete.add(sourcePath);
                if (log != null) {
                    log.error("Error while trying to (re)move dir %s", sourcePath.toString());
                }
            }
        }
        // The marker is created only if it is not already there, so repeated failed moves leave
        // exactly one.
        if (!unableToDelete.isEmpty()) {
            // All errors have already been logged; leave a marker file in the source directory.

            File file = new File(sourcePath.toFile(), CANT_DELETE_FILENAME);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (java.io.IOException e) {
                    throw new IOException(String.format("Error while trying to create check file '%s' in %s", CANT_DELETE_FILENAME, sourcePath.toString()), e);
                }
            }
        }
    }

    private static final String CANT_DELETE_FILENAME = "could_not_delete.txt";

    public static String filenameAsCDAttachment(String filename) {
        // Gives a plain, sanitised filename for older clients, plus an RFC 5987 UTF-8 form of the
        // original name.
        return "attachment; filename=\"" + sanitizeFilename(filename) + "\"; filename*=UTF-8''" +
               StringUtil.encodeRfc5987(filename);
    }

    public static String normalise(String path) {
        return FilenameUtils.normalize(path);
    }

    public static void verifyTemplatePathValid(String templatedPath, String pathValue) throws InvalidPathException {
        // An empty template or an empty value passes without any check.
        if (StringUtil.isEmpty(templatedPath) || StringUtil.isEmpty(pathValue)) {
            return;
        }
        String folderPath = templatedPath;

        // Only the part before the first "${" is treated as the fixed folder. For example,
        // "/data/${id}/x" is checked against "/data/".
        int templateIdx = templatedPath.indexOf("${");
        if (templateIdx != -1) {
            folderPath = templatedPath.substring(0, templateIdx);
        }

        folderPath = normalise(folderPath);
        String absolutePath = normalise(pathValue);

        // This is a plain prefix check on the normalised strings. A null result from normalise,
        // such as for a ".." that climbs above the root, is rejected.
        if (absolutePath != null && absolutePath.startsWith(folderPath)) {
            return;
        }
        throw new InvalidPathException(pathValue, String.format("Computed path %s is not a subfolder of %s. Unable to proceed.", pathValue, folderPath));
    }
}
