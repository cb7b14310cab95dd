/*
 * Builds replication metadata for one video file and records on it the names of the temporary
 * export files that carry its footage. The constructor turns each supplied temp file into a local
 * reference. Later, iterateVideoFiles asks the video logic for the file's metadata, attaches those
 * file names plus the original file's details, and hands the result to the processor once. If no
 * metadata comes back, nothing is processed. Videos stored as directories use the asset map; other
 * videos use the single file.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.metadata.AssetFileMetadata;
import com.albenex.pss.manager.metadata.AttachedFilesMetadata;
import com.albenex.pss.manager.metadata.MetadataBuilder;
import com.albenex.pss.manager.metadata.VideoFileMetadata;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.VideoFile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class CreateVideoFileReplicationMetadataTask extends CreateReplicationMetadataTask {
    private final VideoFile vf;
    private final ExportTempFileLocalReference singleFileReference;
    private final Map<AssetFileMetadata, ExportTempFileLocalReference> assetFileToExportTempFileMap;
    private final OriginalFile of;
    private final ExportTempFileLocalReference originalTmpFile;

    public CreateVideoFileReplicationMetadataTask(ExportTaskHelper helper, ExportTempFile singleFile,
            Map<AssetFileMetadata, ExportTempFile> assetFileNameToTmpFileMap, VideoFile vf,
            ExportTempFile originalTmpFile, OriginalFile of) {
        super(helper);
        // singleFile may be null, for instance for directory-stored videos that are described by
        // the asset map instead.
        this.singleFileReference = singleFile != null ? singleFile.getLocalReference() : null;
        // Keys are kept and each value becomes a local reference; Collectors.toMap throws if any
        // resulting reference is null.
        this.assetFileToExportTempFileMap = assetFileNameToTmpFileMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getLocalReference()));
        this.vf = vf;
        this.originalTmpFile = originalTmpFile == null ? null : getLocalRef(originalTmpFile);
        this.of = of;
    }

    @Override
    protected void iterateVideoFiles(MetadataBuilder metadataBuilder,
            QueryResultProcessor<VideoFileMetadata> processor) {
        VideoFileMetadata metadata = helper.getLogic().videoLogic().getVideoMetadataForFootageCopy(vf, metadataBuilder);
        // With no metadata the processor is never called, so this video adds nothing to the
        // replication output.
        if (metadata == null) {
            return;
        }

        // The upload name and the original name and audio index are each null when their source
        // was not supplied.
        String uploadOriginalFileName = this.originalTmpFile == null ? null
                : this.originalTmpFile.getLocalFile().getName();
        String originalFileName = this.of == null ? null : this.of.getName();
        Integer audioIndex = this.of == null ? null : this.of.getAudioStreamIndex();
        if (vf.isStoredAsDirectory()) {
            // Keys are the temp files' local names in the order the asset map yields them; two
            // assets whose temp files share a name leave only the later entry.
            LinkedHashMap<String, AssetFileMetadata> tmpFileNameToAssetFileMap = new LinkedHashMap<>();
            for (Map.Entry<AssetFileMetadata, ExportTempFileLocalReference> entry : assetFileToExportTempFileMap
                    .entrySet()) {
                tmpFileNameToAssetFileMap.put(entry.getValue().getLocalFile().getName(), entry.getKey());
            }
            metadata.setAttachedFootageMetadata(new AttachedFilesMetadata(vf.getName(), uploadOriginalFileName,
                    originalFileName, audioIndex, tmpFileNameToAssetFileMap));
        } else {
            // Non-directory videos need the single file; with assertions disabled a missing
            // reference fails on the next line with a NullPointerException.
            assert singleFileReference != null;
            String filename = singleFileReference.getLocalFile().getName();
            metadata.setAttachedFootageMetadata(new AttachedFilesMetadata(filename, uploadOriginalFileName,
                    originalFileName, audioIndex, null));
        }

        processor.process(metadata);
    }
}
