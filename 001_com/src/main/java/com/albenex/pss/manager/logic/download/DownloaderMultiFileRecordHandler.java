/*
 * Declares the record-keeping a multi-file download needs beyond DownloaderFileRecordHandler: the
 * shared download directory, a download task per asset, the asset file records with their create,
 * reset, complete and delete steps, and the GPS fix and audit processors used for analysis.
 * DownloaderMultiFileContentDownloader reads the asset list at start, creates a record when an
 * element starts and completes it when it is fetched.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.device.gps.GpsFixProcessor;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.manager.model.download.AuditProcessor;
import com.albenex.pss.manager.model.download.DownloadTaskDto;
import com.albenex.pss.manager.model.download.PipeOperationMode;

import java.util.Collection;

public interface DownloaderMultiFileRecordHandler extends DownloaderFileRecordHandler {

    // ----------------------------------------------
    // General

    ExclusiveFileStoreDir getDownloadDir();

    DownloadTaskDto getAssetFileDownloadTask(String localAssetFileName, long fileSize,
            PipeOperationMode pipeOperationMode);

    // ---------------------------------------------
    // Video file asset management

    Collection<AssetFile> getAssetFiles();

    AssetFile saveNewAssetFile(String name, long size, FileDigest providedDigest);

    AssetFile resetAssetFile(AssetFile assetFile, long size, FileDigest providedDigest);

    AssetFile saveDownloadedAssetFile(AssetFile assetFile, Digest calculatedDigest);

    void cleanupReplacedAssetFiles(AssetFile assetFile);

    // ----------------------------------------------
    // Other

    GpsFixProcessor createGpsFixProcessor();

    AuditProcessor createAuditProcessor();
}
