/*
 * Reads whole files as trimmed text, writes bytes synchronously, replaces a file atomically
 * through a temporary sibling and parses numeric filename suffixes. Failures in reading, suffix
 * parsing and deleting are logged rather than thrown, while writes throw IOException.
 */
package com.albenex.pss.discovery.util;

import com.albenex.pss.discovery.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import org.apache.log4j.Logger;

public class FileUtil {

    private static Logger LOG = Log.makeLog();

    public static String readFile(File file) {
        if (!file.exists()) {
            return null;
        }
        try {
            // Decodes with the platform default charset and trims surrounding whitespace; a read
            // failure is logged and gives null, like a missing file.
            return new String(Files.readAllBytes(file.toPath())).trim();
        } catch (IOException e) {
            LOG.error("Failed to read file " + file, e);
        }
        return null;
    }

    public static void writeFile(File file, String data) throws IOException {
        writeFile(file, data.getBytes());
    }

    public static void writeFile(File file, byte[] bytes) throws IOException {
        // SYNC makes each write reach the storage device before returning; TRUNCATE_EXISTING drops
        // old content longer than the new data.
        Files.write(file.toPath(), bytes, StandardOpenOption.SYNC, StandardOpenOption.WRITE,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    public static void atomicWrite(File file, String data) throws IOException {
        atomicWrite(file, data.getBytes(StandardCharsets.UTF_8));
    }

    public static void atomicWrite(File file, byte[] bytes) throws IOException {

        // The temp file sits beside the target, e.g. data.json.tmp, so the later move stays on the
        // same file system.
        File tempFile = new File(file + ".tmp");

        // The temp file is fully written and synced before the ATOMIC_MOVE, so readers see either
        // the old file or the complete new one; Files.move throws if the file system cannot move
        // atomically.
        writeFile(tempFile, bytes);

        // Replace the target with the fully written temp file
        Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    public static String getSuffix(String filename, char suffixChar) {
        int index = filename.lastIndexOf(suffixChar);
        // Returns the text after the last suffixChar, e.g. log.2.7 gives 7; a trailing dot gives
        // an empty string and no dot gives null.
        return index == -1 ? null : filename.substring(index + 1);
    }

    public static Integer parseSuffixToInt(String filename, Integer defaultIfNone,
            boolean failIfNone) {
        String suffix = getSuffix(filename, '.');
        // A non-numeric suffix is logged and 0 is returned; only a missing suffix uses
        // defaultIfNone.
        Integer index = 0;
        if (suffix != null) {
            try {
                index = Integer.parseInt(suffix);
            } catch (Throwable t) {
                LOG.error("Error parsing suffix: " + suffix, t);
            }
        } else {
            index = defaultIfNone;
        }
        // Throws only when there is no suffix and defaultIfNone is null.
        if (failIfNone && index == null) {
            throw new Error("Can't parse index from filename suffix: " + filename);
        }
        return index;
    }

    public static void deleteIfExists(Path path) {
        try {
            if (Files.deleteIfExists(path)) {
                LOG.info("Deleted " + path);
            }
        } catch (IOException e) {
            LOG.error(e);
        }
    }
}
