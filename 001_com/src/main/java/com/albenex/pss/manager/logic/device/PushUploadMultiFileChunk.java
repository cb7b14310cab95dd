/*
 * Represents one uploaded chunk of a multi-file video, bound to an asset file record. The
 * constructor creates a new asset record, or resets the one already held in the shared
 * PushUploadAssetStatus, so a redeclared chunk reuses its asset. When the download pipe finishes,
 * uploadComplete saves the asset with the SHA-256 digest computed during the download and then
 * hands the chunk to the completion callback. Stop and progress events are only logged, while a
 * pause raises an Error.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.download.DownloadPipeState;
import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.manager.logic.download.DownloaderMultiFileVideoRecordHandler;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoDownloadInfo;
import com.albenex.pss.manager.model.download.DownloadTaskDto;
import com.albenex.pss.manager.webserver.api.dto.DigestAdto;
import com.albenex.pss.util.Log;

import io.netty.util.internal.StringUtil;

import java.util.function.Consumer;

public class PushUploadMultiFileChunk extends PushUploadChunk {
    
    private static final Log LOG = Log.makeLog();
    
    private final DownloaderMultiFileVideoRecordHandler recordHandler;
    private final AssetFile assetFile;
    /**
     * Receives this chunk once its asset record has been saved as downloaded.
     */
    private final Consumer<PushUploadChunk> completionCallback;
    

    protected PushUploadMultiFileChunk(
        Logic logic, 
        String id, 
        DownloadTaskDto task, 
        DownloaderMultiFileVideoRecordHandler recordHandler, 
        PushUploadAssetStatus assetStatus,
        Consumer<PushUploadChunk> completionCallback
    ) {
        super(logic, id, task);
        this.recordHandler = recordHandler;
        // Digest supplied by the device; it is null when absent or when its type is missing.
        FileDigest digest = convertDigestAdtoToFileDigest(assetStatus.digest);
        // The first declaration creates the asset and stores it in assetStatus, so later
        // declarations of the same asset take the reset branch.
        if (assetStatus.asset == null) {
            this.assetFile = this.recordHandler.saveNewAssetFile(task.getLocalFilename(), task.getLength(), digest);
            assetStatus.asset = this.assetFile;
        } else {
            this.assetFile = assetStatus.asset;
            this.recordHandler.resetAssetFile(assetFile, task.getLength(), digest);
            // The asset is being written again, so it is marked not done until this upload
            // finishes.
            assetStatus.done = false;
        }
        this.completionCallback = completionCallback;
        LOG.info("Creating upload chunk : %s", this.assetToString());
    }

    @Override
    public void tearDown(String message, boolean willBeRedeclared) {
        super.tearDown(message, willBeRedeclared);
        // A redeclared chunk also has its replaced asset files cleaned up by the record handler.
        if (willBeRedeclared) {
            this.recordHandler.cleanupReplacedAssetFiles(this.assetFile);
        }
    }
    
    @Override
    protected void uploadComplete(DownloadPipeState state) {
        VideoDownloadInfo downloadInfo = state.getVideoInfo();
        Digest calculatedDigest = null;
        // The pipe may not have computed a digest; in that case null is saved with the asset and a
        // warning is logged.
        if (downloadInfo.getFileDigest() != null) {
            calculatedDigest = new Digest(Digest.DigestType.SHA_256, downloadInfo.getFileDigest());
        } else {
            LOG.warn("Missing calculated digest for %s", this.assetToString());
        }
        LOG.info("Chunk upload completed for %s", this.assetToString());
        this.recordHandler.saveDownloadedAssetFile(this.assetFile, calculatedDigest);
        // The callback runs last, after the asset record has been saved.
        this.completionCallback.accept(this);
    }
    
    private static FileDigest convertDigestAdtoToFileDigest(DigestAdto digestAdto) {
        if(digestAdto == null) {
            return null;
        }
        if(digestAdto.type == null) {
            LOG.warn("Unknown digest type, not adding to asset digests");
            return null;
        }
        
        
        return new FileDigest(
            FileDigest.WhenCreated.FROM_DEVICE,
            convertAdtoDigestType(digestAdto.type),
            StringUtil.decodeHexDump(digestAdto.digest)
        );
    }
    
    
    private static Digest.DigestType convertAdtoDigestType(DigestAdto.DigestType type) {
        switch(type) {
            case SHA_256:
                return Digest.DigestType.SHA_256;
            case MD5:
                return Digest.DigestType.MD5;
            default:
                // Any digest type other than SHA_256 or MD5 raises an Error instead of returning a
                // value.
                throw new Error("Unknown digest type " + type);
        }
    }
    
    
    @Override
    public void downloadPipeStopped(DownloadStatus.AbandonCause cause) {
        LOG.info("Download pipe stopped for %s. AbandonCause = %s", this.assetToString(), cause);
    }

    @Override
    public void downloadPipeProgress(long bytesReadFromStream) {
        LOG.info("Download pipe progress for %s. bytesReadFromStream = %s", this.assetToString(), bytesReadFromStream);
    }

    @Override
    public void downloadPipePaused(long bytesReadFromStream, DownloadStatus.PauseCause cause) {
        // This chunk's pipe is not expected to pause, so a pause is treated as a fatal Error.
        throw new Error(
            String.format("Unexpected pause for autonomous pipe for %s. PauseCause = %s",
                this.assetToString(),
                cause
            )
        );
    }
    
    
    /**
     * Formats as "name (id)" for log lines.
     */
    String assetToString() {
        return String.format("%s (%s)", this.assetFile.getName(), this.assetFile.getId());
    }
}
