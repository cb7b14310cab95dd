/*
 * Checks shouldDownloadMedia for every FileDownloadMode. With the flag true, ALL, ALL_FOOTAGE and
 * BOOKMARKED download media; with it false, only ALL and ALL_FOOTAGE do.
 */
package com.albenex.pss.manager.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FileDownloadModeTest {

    @Test
    void footageIsUploadedOnlyInTheModesThatTakeIt() {
        for (FileDownloadMode mode : FileDownloadMode.values()) {
            boolean all = mode == FileDownloadMode.ALL || mode == FileDownloadMode.ALL_FOOTAGE;
            assertEquals(all || mode == FileDownloadMode.BOOKMARKED, mode.shouldDownloadMedia(true), mode.name());
            assertEquals(all, mode.shouldDownloadMedia(false), mode.name());
        }
    }
}
