package com.albenex.pss.manager.logic.evidence.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * The media of an upload: files that belong to no stream, and the streams with their own files.
 * Each list stays null until its first add.
 */
public class MediaData {
    /**
     * Readers must treat null as no files; addFile is the only method here that creates the list.
     */
    public List<FileWithItemType> files;

    /**
     * Null when no stream was ever added.
     */
    public List<Stream> streams;

    public void addFile(final FileWithItemType file) {
        if (files == null) {
            files = new ArrayList<>();
        }
        files.add(file);
    }

    public void addStream(final Stream stream) {
        if (streams == null) {
            streams = new ArrayList<>();
        }
        streams.add(stream);
    }
}
