/*
 * Checks that IoUtil.copyFile throws FileNotFoundException for a source that does not exist and
 * leaves the existing destination file's content as it was.
 */
package com.albenex.pss.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Copying files with IoUtil.
 */
class IoUtilTest {

    @TempDir
    Path tmp;

    @Test
    void copyingAMissingFileLeavesTheDestinationAsItWas() throws Exception {
        // The destination is written before the copy, so the last assertion shows the failed copy
        // neither emptied nor replaced it.
        File destination = Files.writeString(tmp.resolve("appsettings.json"), "{\"kept\":true}").toFile();
        assertThrows(FileNotFoundException.class, () -> IoUtil.copyFile(tmp.resolve("missing.json").toFile(), destination));
        assertEquals("{\"kept\":true}", Files.readString(destination.toPath()));
    }
}
