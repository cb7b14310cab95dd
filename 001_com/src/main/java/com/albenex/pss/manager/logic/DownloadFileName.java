/*
 * Works out the file name a download is saved under from the name a device reported. Files of type
 * PSS get an "mp4" suffix and CSX files a "mov" suffix. Types whose names are already unique keep
 * them; every other name gets a timestamp inserted. remoteNameFromPath strips any directory part
 * separately, and fromDeviceFileName does not call it.
 */
package com.albenex.pss.manager.logic;

import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.StringUtil;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;

public class DownloadFileName {

    /**
     * The millisecond field separates names generated within the same second.
     */
    private static final DateTimeFormatter NON_MEDIA_FILE_TIMESTAMP_FORMATTER = new DateTimeFormatterBuilder()
        .appendPattern("yyyyMMdd_HHmmss-SSS").toFormatter();

    /**
     * Resolve what the download file name for the specified device filename is
     *
     * @param deviceFileName
     * @return
     */
    public static String fromDeviceFileName(String deviceFileName) {
        PssFileType fileType = PssFileType.fromFileName(deviceFileName);
        String downloadFileName;

        if (fileType == PssFileType.PSS) {
            downloadFileName = FileUtil.changeFileSuffix(deviceFileName, "mp4");
        } else if (fileType == PssFileType.CSX) {
            downloadFileName = FileUtil.changeFileSuffix(deviceFileName, "mov");
        } else if (fileType.hasUniqueFileName()) {
            downloadFileName = deviceFileName;
        } else {
            downloadFileName = createUniqueFilename(deviceFileName);
        }
        return downloadFileName;
    }

    /**
     * devagent may use paths as filename, so
     * check only the last segment of it
     *
     * @param deviceFileName
     * @return
     */
    public static String remoteNameFromPath(String deviceFileName) {
        int sepIndex;
        // A forward slash is checked first, so for "a/b\c" the result is "b\c": a backslash after
        // the last slash is kept.
        if ((sepIndex = deviceFileName.lastIndexOf('/')) != -1) {
            return deviceFileName.substring(sepIndex + 1);
        }
        if ((sepIndex = deviceFileName.lastIndexOf('\\')) != -1) {
            return deviceFileName.substring(sepIndex + 1);
        }
        return deviceFileName;
    }

    /**
     * Change name and add timestamp, skipping over any previous suffix
     *
     * @param filename
     * @return filename
     */
    private static String createUniqueFilename(String filename) {
        // An empty name is returned unchanged, with no timestamp added.
        if (StringUtil.isEmpty(filename)) {
            return filename;
        } else {
            String suffix = FileUtil.getSuffix(filename, '.');
            String noSuffix = FileUtil.stripFileSuffix(filename);

            int timestampPosition = StringUtil.getLastCharIndex(noSuffix);
            // The timestamp goes at timestampPosition within the name minus its suffix. Any text
            // before that position becomes a prefix followed by "-". The rest of the name follows
            // the timestamp, then the suffix with its dot if one was found.
            String prefix = timestampPosition == 0 ? "" : noSuffix.substring(0, timestampPosition) + "-";

            return prefix + ZonedDateTime.now().format(NON_MEDIA_FILE_TIMESTAMP_FORMATTER) +
                noSuffix.substring(timestampPosition) + ((suffix == null) ? "" : '.' + suffix);
        }
    }

}
