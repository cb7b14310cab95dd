/*
 * Produces a JPEG still from a stored video in place of a device transfer, behind the same
 * downloader interface. startOrResumeDownload hands the work to the analysis executor. That task
 * locks the source video, runs ffmpeg to grab one frame at the spec's offset, hashes the frame and
 * copies it into the download's exclusive store file. It can then request a trusted timestamp over
 * the digest. The results stay in fields that the getters expose after the listener hears of
 * completion or abandonment, and pause, abandon and mothballing do nothing because the job runs in
 * one pass.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.export.FfmpegCommandBuilder;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileSpaceFileSize;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.filestore.TempFileAccess;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PipeController;
import com.albenex.pss.manager.model.VideoDownloadInfo;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileTrustedTimestamp;
import com.albenex.pss.manager.model.download.DownloadTaskDto;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StopWatch;
import com.albenex.pss.util.TimestampService;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public class SynthesizedPhotoContentDownloader implements DownloaderFileContentDownloader {
    private static final Log          LOG                    = Log.makeLog();
    /**
     * Shared by all instances, so each conversion in this process gets a distinct number for its
     * temp file name and ffmpeg description.
     */
    private static final AtomicInteger conversionOperationId = new AtomicInteger();
    private final Logic                   logic;
    private final String                  fileName;
    private final SyntheticPhotoDownloadSpec syntheticPhotoSpec;
    private final Supplier<DownloadTaskDto> downloadTaskProvider;

    protected StopWatch                   downloadTime = new StopWatch();
    private DownloadPipeState         downloadPipeState;
    private DownloadSignatureRetrievalResult signatureResult;
    private VideoFileTrustedTimestamp trustedTimestamp;

    public SynthesizedPhotoContentDownloader(Logic logic, SyntheticPhotoDownloadSpec syntheticPhotoSpec, String fileName, Supplier<DownloadTaskDto> downloadTaskProvider) {
        this.logic = logic;
        this.syntheticPhotoSpec = syntheticPhotoSpec;
        this.fileName = fileName;
        this.downloadTaskProvider = downloadTaskProvider;
    }

    @Override
    public void startOrResumeDownload(Executor executorService, Executor analysisExecutor, DownloaderSingleFileContentDownloader.ContentDownloadListener listener) {
        // All the work, ffmpeg included, runs on the analysis executor, and this method returns at
        // once.
        analysisExecutor.execute(() -> {
            downloadTime.resume();
            // The exclusive handle on the target file closes as soon as the photo is copied,
            // before any timestamp request.
            try (ExclusiveFileStoreFile photoFile = logic.fileStorageLogic().resolveExclusive(downloadTaskProvider.get().getFileToken())) {
                downloadPipeState = generatePhotos(logic, syntheticPhotoSpec, fileName, photoFile);
            }

            // A null state means generatePhotos caught an error and has already logged it.
            if (downloadPipeState != null) {
                // Synthesized photos carry no signature, so this result is fixed before completion
                // is reported.
                signatureResult = DownloadSignatureRetrievalResult.noSignature();

                if(logic.getInitSettings().getTrustedTimestamping()) {
                    TimestampService timestampService = new TimestampService(logic);
                    // A timestamp failure abandons the whole download even though the photo is
                    // already in the file store.
                    try {
                        trustedTimestamp = timestampService.generateTimestamp(fileName, downloadPipeState.getVideoInfo().getFileDigest());
                    } catch (Exception e) {
                        LOG.error(e, "Failed to retrieve trusted timestamp for %s", fileName);
                        listener.contentDownloadAbandoned(DownloadStatus.AbandonCause.Error);
                        return;
                    }
                }
                listener.contentDownloadComplete();
            } else {
                listener.contentDownloadAbandoned(DownloadStatus.AbandonCause.Error);
            }
        });
    }

    public static DownloadPipeState generatePhotos(Logic logic, SyntheticPhotoDownloadSpec syntheticPhotoSpec, String fileName, ExclusiveFileStoreFile downloadFile) {
        try {
            // Numbers start at 1, so with id 7 and fileName "a.jpg" the temp output is "7-a.jpg"
            // in the download temp dir.
            int conversionId = conversionOperationId.incrementAndGet();

            File outputPhoto = null;
            VideoFile videoFile = syntheticPhotoSpec.getSourceVideo();
            // The locked store file and the temp access stay open only while ffmpeg reads the
            // source, and both close before the finally block deletes the output.
            try (LockedFileStoreFile file = logic.getLockedFileStoreFile(videoFile); TempFileAccess fileTempAccess = logic.tempFileAccessLogic().access(file)) {

                outputPhoto = new File(logic.getDownloadTempDir(), conversionId + "-" + fileName);

                LOG.info("Generating photo capture %s: '%s' for file %s", conversionId, fileName, videoFile.getName());

                FfmpegCommandBuilder ffmpegCmd = new FfmpegCommandBuilder(logic.getInitSettings());
                ffmpegCmd.setDescription("ffmpeg-photo-" + conversionId);
                // Putting -ss before the input makes ffmpeg seek in the input, after which one
                // video frame is written at -q:v 2 quality.
                ffmpegCmd.add("-ss", syntheticPhotoSpec.getOffsetMs() + "ms");
                ffmpegCmd.inputSingleFile(fileTempAccess);
                ffmpegCmd.add("-frames:v", "1");
                ffmpegCmd.add("-q:v", "2");
                ffmpegCmd.outputFile(outputPhoto);
                ffmpegCmd.run(null, null);

                // The digest is taken from the temp output before the copy, and the photo time is
                // the video start plus the offset.
                VideoDownloadInfo vi = PhotoCaptureUtil.getDownloadInfoForPhotoCapture(null, DigestController.createDigestData(outputPhoto, Digest.DigestType.SHA_256).get(0).digest,
                        PhotoCaptureUtil.getTimestampFromStartAndOffset(videoFile.getStartTimeStamp(), syntheticPhotoSpec.getOffsetMs()), videoFile.getFrameWidth(),
                        videoFile.getFrameHeight(), videoFile.getTransform());
                FileSpaceFileSize photoFileSize = downloadFile.copyFrom(outputPhoto);
                return new DownloadPipeState(photoFileSize.getSize(), vi);
            } finally {
                // Deletes the temp photo on success and on failure; it is still null, and skipped,
                // if locking the source fails first.
                if (outputPhoto != null) {
                    outputPhoto.delete();
                }
            }
        } catch (Throwable e) {
            LOG.error("Error generating the photo: " + e.getMessage(), e);
        }
        return null;
    }

    @Override
    public long restoreFromMothball(DownloaderMothballedContentRecord record) {
        // We don't mothball, no action here
        return 0;
    }

    @Override
    public void abandon(DownloadStatus.AbandonCause cause) {

    }

    @Override
    public void pause(DownloadStatus.PauseCause cause) {

    }

    @Override
    public void cleanupDownload() {

    }

    @Override
    public boolean isSuitableForMothballing(boolean downloadedOffsetKnown) {
        return false;
    }

    @Override
    public DownloaderMothballedContentRecord mothball() {
        // We don't mothball, no action here
        return null;
    }

    /**
     * Stays null until the analysis task reaches the no-signature step, and the same holds for the
     * pipe state. The trusted timestamp also stays null when timestamping is off.
     */
    @Override
    public DownloadSignatureRetrievalResult getSignatureResult() {
        return signatureResult;
    }

    @Override
    public DownloadPipeState getCompletedPipeState() {
        return downloadPipeState;
    }

    @Override
    public VideoFileTrustedTimestamp getTrustedTimestamp() {
        return trustedTimestamp;
    }

    @Override
    public StopWatch getDownloadTime() {
        return downloadTime;
    }

    @Override
    public DownloaderFileFetchInitiator getFetchInitiator() {
        return null;
    }

    @Override
    public PipeController unitTest_getCurrentPipeController() {
        return null; // Not applicable here
    }
}
