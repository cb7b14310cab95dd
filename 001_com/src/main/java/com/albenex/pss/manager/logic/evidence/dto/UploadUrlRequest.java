package com.albenex.pss.manager.logic.evidence.dto;

import com.albenex.pss.manager.logic.ccvault.CCVaultRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for upload URLs for the files of one item: a single file, or several names on one request.
 * The file list stays null until the first add.
 */
public class UploadUrlRequest implements CCVaultRequest {
    public String streamName;

    public ItemType itemType;

    /**
     * The single-file form; when several names are sent they go in files.
     */
    public String file;

    /**
     * Null until addFile is first called, so readers must handle null beside file.
     */
    public List<String> files;

    /**
     * Names keep call order and duplicates are kept.
     */
    public void addFile(final String name) {
        if (files == null) {
            files = new ArrayList<>();
        }
        files.add(name);
    }
}
