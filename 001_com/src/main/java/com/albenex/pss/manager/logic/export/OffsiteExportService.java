/*
 * Sets the contract for an export destination. init prepares it, files or streams are copied under
 * target names, finalise completes the export, shutdown aborts it and close releases it. Nested
 * folders are unsupported and updateTaskList does nothing unless an implementation overrides them.
 */
package com.albenex.pss.manager.logic.export;

import com.albenex.pss.manager.export.ExportArtefactMetadata;
import com.albenex.pss.manager.export.ExportTaskCollection;
import com.albenex.pss.manager.model.ExportJob;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface OffsiteExportService extends AutoCloseable {
    default boolean supportsNestedFolders() {
        return false;
    }

    void init() throws IOException;

    void copyFileToExportDir(ExportJob job, File f, String targetFileName, ExportArtefactMetadata metadata)
            throws IOException, InterruptedException;

    void copyStreamToExportDir(
            ExportJob job, InputStream stream, String targetFileName, String fileHash, long size,
            ExportArtefactMetadata metadata)
            throws IOException, InterruptedException;

    void deleteTargetFile(ExportJob job, String targetFileName)
            throws IOException;

    @Override
    void close() throws IOException;

    void finalise() throws IOException;

    void shutdown() throws IOException;

    default void updateTaskList(ExportTaskCollection tasks) throws IOException {
        /* Nothing to do here by default */
    }
}
