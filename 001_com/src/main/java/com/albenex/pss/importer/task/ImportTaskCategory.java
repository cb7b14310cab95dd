package com.albenex.pss.importer.task;

/**
 * Import task categories, either a "probe" of a media file or a download "pipe".
 */
public enum ImportTaskCategory {
    /**
     * Each category has its own runners and its own queue.
     */
    PROBE,
    PIPE;
}
