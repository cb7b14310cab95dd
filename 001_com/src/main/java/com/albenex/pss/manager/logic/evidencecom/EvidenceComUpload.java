/*
 * Describes one item to send to the evidence service, coming either from a file or from a stream
 * with a size given by the caller, plus the target file name and optional artefact metadata.
 */
package com.albenex.pss.manager.logic.evidencecom;

import com.albenex.pss.manager.export.ExportArtefactMetadata;

import java.io.File;
import java.io.InputStream;

public class EvidenceComUpload {
    
    public File file;
    public String targetFileName;
    public Long size;
    public InputStream stream;
    public ExportArtefactMetadata metadata;
    
    public EvidenceComUpload(File file, String targetFileName, ExportArtefactMetadata metadata) {
        this.file = file;
        // Size comes from File.length(), which is 0 for a missing file; stream stays null for this
        // constructor.
        this.size = file.length();
        this.targetFileName = targetFileName;
        this.metadata = metadata;
    }
    
    /**
     * For stream sources, file stays null and the caller must supply the correct byte size.
     */
    public EvidenceComUpload(InputStream stream, long size, String targetFileName, ExportArtefactMetadata metadata) {
        this.stream = stream;
        this.size = size;
        this.targetFileName = targetFileName;
        this.metadata = metadata;
    }
    
    public boolean hasMetadata() {
        return this.metadata != null;
    }
}
