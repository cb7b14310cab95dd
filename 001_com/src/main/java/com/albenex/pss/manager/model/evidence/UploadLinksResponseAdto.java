package com.albenex.pss.manager.model.evidence;

import java.util.List;

/**
 * Wraps the ECV response to the GET upload links call
 * <p>
 * List of chunks comprising files in the upload
 *
 */
public class UploadLinksResponseAdto {
    /**
     * One entry per file; each entry lists that file's chunks.
     */
    public List<FileItemResponseAdto> uploadLinks;
}
