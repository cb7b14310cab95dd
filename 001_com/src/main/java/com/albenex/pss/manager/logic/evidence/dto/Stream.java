/*
 * Named stream that holds files, optional VTT and manifest sizes, and a stream number.
 */
package com.albenex.pss.manager.logic.evidence.dto;

import java.util.ArrayList;
import java.util.List;

public class Stream {
    public String name;
    public String displayName;

    public List<FileWithItemType> files;
    public Long vttSize;
    public Long mediaManifestSize;

    public Integer streamNumber;

    public Stream() {}

    public Stream(String name) {
        this.name = name;
    }

    public void addFile(final FileWithItemType file) {
        if (files == null) {
            files = new ArrayList<>();
        }
        files.add(file);
    }

    /**
     * True only when neither size is set and the file list is null or empty.
     */
    public boolean isEmpty() {
        return vttSize == null && mediaManifestSize == null && (files == null || files.isEmpty());
    }
}
