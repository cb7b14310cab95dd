/*
 * Classifies a file by its lower-cased name into a file type, and each type records whether it is
 * a video.
 */
package com.albenex.pss.discovery;

public enum PssFileType {
    UNKNOWN(false), 
    VIDEO_MP4(true), 
    VIDEO_PSS(true), 
    VIDEO_AVI(true),
    PSS_FIELD_TRIP(false), 
    PSS_EVENT_LOG(false),
    EXTERNAL_LOG(false);

    private boolean isVideoFile;

    private PssFileType(boolean isVideoFile) {
        this.isVideoFile = isVideoFile;
    }

    public boolean isVideoFile() {
        return isVideoFile;
    }

    public static PssFileType fromFileName(String fileName) {
        fileName = fileName.toLowerCase();
        // Checks run in order, so "pss-fieldtrip-1.pss" is VIDEO_PSS, not PSS_FIELD_TRIP, and
        // "pss-event-log.log" is PSS_EVENT_LOG, not EXTERNAL_LOG; ".mov" files count as VIDEO_MP4.
        if (fileName.endsWith(".mp4") || fileName.endsWith(".mov")) {
            return VIDEO_MP4;
        } else if (fileName.endsWith(".avi") || fileName.endsWith(".av")) {
            return VIDEO_AVI;
        } else if ((fileName.startsWith("pss-") && fileName.contains(".pss")) || fileName.endsWith(".pss")) {
            return VIDEO_PSS;
        } else if (fileName.startsWith("pss-fieldtrip-")) {
            return PSS_FIELD_TRIP;
        } else if (fileName.startsWith("pss-event-log")) {
            return PSS_EVENT_LOG;
        } else if (fileName.endsWith(".log")) {
            return EXTERNAL_LOG;
        } else {
            return UNKNOWN;
        }
    }
}
