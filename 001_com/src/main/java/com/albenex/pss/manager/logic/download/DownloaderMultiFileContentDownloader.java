/*
 * Downloads a list of external-agent file elements one at a time into one multi-file asset, then
 * runs a multi-file video analysis over all of them. startOrResumeDownload builds the element list
 * once. It queues only elements whose saved asset file is missing or not content-okay, and counts
 * the rest as already downloaded. Each queued element gets its own
 * DownloaderSingleFileContentDownloader, and that child's listener callbacks drive the State
 * machine: a completion starts the next element or finishes a pending pause or abandon. When the
 * queue runs dry, analysis runs on analysisExecutor and hands its result back through eventAdder.
 * That callback stores the completed pipe state and reports completion to the outer listener.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.download.DownloadStatus.AbandonCause;
import com.albenex.pss.manager.logic.download.DownloadStatus.PauseCause;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PipeController;
import com.albenex.pss.manager.model.VideoDownloadInfo;
import com.albenex.pss.manager.model.VideoFileTrustedTimestamp;
import com.albenex.pss.manager.model.download.PipeOperationMode;
import com.albenex.pss.manager.util.NotImplementedException;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileElementAdto;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StopWatch;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class DownloaderMultiFileContentDownloader implements DownloaderFileContentDownloader {

    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final String remoteFilename;

    private final List<ExternalAgentFileElementAdto> multiFileElements;
    /**
     * Receives the analysis outcome as an event so the state change and listener call happen
     * there, and is also passed to every child downloader.
     */
    private final Consumer<DownloadImpl.DownloadEvent> eventAdder;
    private final DownloaderMultiFileRecordHandler recordHandler;
    private final DownloaderFileFetchInitiator fetchInitiator;

    /**
     * Replaced on each startOrResumeDownload call and reused for every child downloader started
     * after that.
     */
    private Executor executorService;
    private Executor analysisExecutor;
    private DownloaderSingleFileContentDownloader.ContentDownloadListener listener;

    private enum State {
        INIT,
        DOWNLOADING,    // adding & downloading files
        ANALYSING,
        PAUSING,        // transition to pause
        ABANDONING,     // transition to abandon
        PAUSED,         // paused and idle
        FINISHED        // finished or abandoned
    }

    /**
     * DOWNLOADING, PAUSING and ABANDONING are the states in which a child callback is expected;
     * PAUSED may hold a paused child or none at all.
     */
    private State state = State.INIT;

    /**
     * Elements still to fetch, in the order of multiFileElements; filled only when files is
     * rebuilt and emptied on abandon.
     */
    private ArrayDeque<ElementDownload> downloadQueue = new ArrayDeque<>();

    /**
     * Both are non-null while an element is in progress or paused mid-file; keeping them across a
     * pause lets a resume restart the same child instead of polling the next element.
     */
    private ElementDownload activeDownloadFile;
    private DownloaderSingleFileContentDownloader activeDownloader;
    /**
     * Sum of adto.size for finished elements; child progress is added to it, so with finished
     * elements of 100 and 200 bytes and a child at 50, the outer listener sees 350.
     */
    private long completedFilesSize;    // as downloaded (not aligned/expanded)

    private DownloadStatus.AbandonCause abandonCause;
    private DownloadStatus.PauseCause pauseCause;

    /**
     * Holds only the time of finished or abandoned children; getDownloadTime adds the active
     * child's time on top.
     */
    private StopWatch downloadTime = new StopWatch();

    /**
     * Null before the first start and after an abandon, which forces the next start to rebuild the
     * queue from saved records; holds every element, including those done earlier, for the
     * analysis.
     */
    private List<ElementDownload> files;

    /**
     * Set only when analysis succeeds, so it stays null while downloading or after an abandon.
     */
    private DownloadPipeState downloadPipeState;

    private DownloadMultiFileAnalyser analyser;

    /**
     * Pairs an element with its sanitized local name and its asset record; assetFile stays null
     * until the element's download starts.
     */
    private class ElementDownload {
        ExternalAgentFileElementAdto adto;
        String localFileName;
        AssetFile assetFile;

        public ElementDownload(ExternalAgentFileElementAdto adto, String localFileName,
                AssetFile assetFile) {
            super();
            this.adto = adto;
            this.localFileName = localFileName;
            this.assetFile = assetFile;
        }

        /**
         * An existing record that was not content-okay is kept as is and downloaded into again;
         * only a missing record is created, with no provided digest.
         */
        public void persistStartedDownload() {
            if (assetFile == null) {
                // new file to download: create an AssetFile
                assetFile = recordHandler.saveNewAssetFile(localFileName, adto.size, null);
            }
        }

        /**
         * The pipe's file digest, when present, is stored as SHA-256; without one the record is
         * still marked complete with a null digest.
         */
        public void persistCompletedDownload(DownloadPipeState downloadPipeState) {
            VideoDownloadInfo videoDownloadInfo = downloadPipeState.getVideoInfo();
            Digest digest = null;
            if (videoDownloadInfo.getFileDigest() != null) {
                digest = new Digest(Digest.DigestType.SHA_256, videoDownloadInfo.getFileDigest());
            }
            recordHandler.saveDownloadedAssetFile(assetFile, digest);
        }
    }

    public DownloaderMultiFileContentDownloader(Logic logic, String remoteFilename,
            List<ExternalAgentFileElementAdto> multiFileElements,
            Consumer<DownloadImpl.DownloadEvent> eventAdder,
            DownloaderMultiFileRecordHandler recordHandler,
            DownloaderFileFetchInitiator fetchInitiator,
            DownloadMultiFileAnalyser analyser)
                    {
        this.logic = logic;
        this.remoteFilename = remoteFilename;
        this.multiFileElements = multiFileElements;
        this.eventAdder = eventAdder;
        this.recordHandler = recordHandler;
        this.fetchInitiator = fetchInitiator;
        this.analyser = analyser;
    }

    @Override
    public void startOrResumeDownload(Executor executorService, Executor analysisExecutor,
            DownloaderSingleFileContentDownloader.ContentDownloadListener listener)
            throws IOException {
        this.executorService = executorService;
        this.analysisExecutor = analysisExecutor;
        this.listener = listener;

        // Skipped on a resume after pause, so the queue, the active element and completedFilesSize
        // carry over unchanged.
        if (files == null) {
            Collection<AssetFile> savedAssetFiles = recordHandler.getAssetFiles();
            // Collectors.toMap throws IllegalStateException if two saved asset files share a name.
            Map<String,AssetFile> existingFilesByName =
                    savedAssetFiles.stream()
                              .collect(Collectors.toMap(af -> af.getName(), af -> af));

            downloadQueue.clear();
            files = new ArrayList<>();

            // go through the list of file to download and remove those
            // that are already downloaded
            for (ExternalAgentFileElementAdto adto : multiFileElements) {
                // The import name is used when present, otherwise the device name; after
                // sanitizing, it must equal a saved asset's name for that asset to be reused.
                String localFileName = FileUtil.sanitizeFilepath(
                        StringUtil.defaultIfEmpty(adto.importFile, adto.deviceFile));
                // Removing the match means each saved asset pairs with at most one element; a
                // later element with the same name gets null and is queued.
                AssetFile existingAssetFile = existingFilesByName.remove(localFileName);
                ElementDownload dl = new ElementDownload(adto, localFileName, existingAssetFile);
                files.add(dl);
                // For example, elements of 10, 20 and 30 bytes where only the 20-byte one has a
                // content-okay record: two are queued and completedFilesSize becomes 20.
                if (existingAssetFile == null || !existingAssetFile.isContentOkay()) {
                    downloadQueue.add(dl);
                } else {
                    completedFilesSize += adto.size;
                }
            }
        }

        // Reports bytes already on disk before any child progress, so the outer total starts from
        // the right value.
        if (completedFilesSize > 0) {
            listener.contentDownloadBytesReceived(completedFilesSize);
        }

        state = State.DOWNLOADING;
        // A child left by a mid-file pause is resumed; otherwise the next queued element is
        // started, or analysis begins if none remain.
        if (activeDownloader != null) {
            startActiveDownloader();
        } else {
            startNextDownload();
        }
    }

    @Override
    public void abandon(AbandonCause cause) {
        // In DOWNLOADING and PAUSING the child is told to abandon, and the abandon finishes only
        // in a child callback; INIT, ANALYSING and FINISHED ignore the request.
        switch(state) {
        case DOWNLOADING:
        case PAUSING:
            state = State.ABANDONING;
            abandonCause = cause;
            activeDownloader.abandon(cause);
            break;
        // A pause that landed between elements leaves no child, so the abandon completes at once.
        case PAUSED:
            if (activeDownloader != null) {
                state = State.ABANDONING;
                abandonCause = cause;
                activeDownloader.abandon(cause);
            } else {
                abandonComplete(cause);
            }
            break;
        default:
        }
    }

    @Override
    public void pause(PauseCause cause) {
        // Only an active download can be paused; a request during ANALYSING is ignored.
        switch(state) {
        case DOWNLOADING:
            state = State.PAUSING;
            pauseCause = cause;
            activeDownloader.pause(pauseCause);
            break;
        default:
        }
    }

    /**
     * Clearing files and the queue makes a later start rebuild both from the saved asset records.
     */
    private void abandonComplete(AbandonCause cause) {
        activeDownloader = null;
        activeDownloadFile = null;
        files = null;
        downloadQueue.clear();
        state = State.FINISHED;
        listener.contentDownloadAbandoned(cause);
    }

    /**
     * The active child, if any, is kept so that startOrResumeDownload can resume it.
     */
    private void pauseComplete(PauseCause cause) {
        state = State.PAUSED;
        listener.contentDownloadPaused(cause);
    }

    @Override
    public void cleanupDownload() {
        if (activeDownloader != null) {
            activeDownloader.cleanupDownload();
        }
    }

    @Override
    public DownloadSignatureRetrievalResult getSignatureResult() {
        // signature verification not supported
        return DownloadSignatureRetrievalResult.unsupported();
    }

    @Override
    public DownloadPipeState getCompletedPipeState() {
        return downloadPipeState;
    }

    @Override
    public VideoFileTrustedTimestamp getTrustedTimestamp() {
        return null;
    }

    @Override
    public StopWatch getDownloadTime() {
        StopWatch result = downloadTime;
        if (activeDownloader != null) {
            result = StopWatch.add(result, activeDownloader.getDownloadTime());
        }
        return result;
    }

    /**
     * Mothballing is never offered, and both mothball operations throw.
     */
    @Override
    public boolean isSuitableForMothballing(boolean downloadedOffsetKnown) {
        return false;
    }

    @Override
    public long restoreFromMothball(DownloaderMothballedContentRecord record) {
        throw new NotImplementedException();
    }

    @Override
    public DownloaderMothballedContentRecord mothball() {
        throw new NotImplementedException();
    }

    @Override
    public DownloaderFileFetchInitiator getFetchInitiator() {
        return fetchInitiator;
    }

    /**
     * Polling an empty queue means every element is done, so analysis starts instead of a child.
     */
    private void startNextDownload() {
        activeDownloadFile = downloadQueue.poll();
        if (activeDownloadFile == null) {
            // no more files
            // analyse
            analyseFile();
        } else {
            // files left to download
            try {
                // The asset record is created before the child starts, so a record exists for the
                // file being written.
                activeDownloadFile.persistStartedDownload();
                String logFileName = remoteFilename + "/" + activeDownloadFile.localFileName;

                // The log name is remoteFilename plus "/" plus the local name; the task supplier
                // asks the record handler for a MANAGED task for this element's local name and
                // size.
                activeDownloader = new DownloaderSingleFileContentDownloader(logic, logFileName,
                        activeDownloadFile.adto.deviceFile, activeDownloadFile.adto.size, false,
                        eventAdder,
                        () -> recordHandler.getAssetFileDownloadTask(
                                activeDownloadFile.localFileName, activeDownloadFile.adto.size,
                                PipeOperationMode.MANAGED),
                        fetchInitiator);

                startActiveDownloader();
            } catch (FileStoreUnavailableException fsx) {
                // we will abandon here
                LOG.error(fsx, "One or more filespaces are broken");
                // Either failure ends the whole multi-file download with FileSpaceError, and the
                // outer listener is told through abandonComplete.
                abandonComplete(AbandonCause.FileSpaceError);
            } catch (IOException e) {
                // we will abandon here
                LOG.error(e, "Error downloading %s/%s", remoteFilename,
                        activeDownloadFile.localFileName);
                abandonComplete(AbandonCause.FileSpaceError);
            }
        }
    }

    private void startActiveDownloader() throws IOException {
        // Computed once here and captured by the listener below for its warning messages.
        String logFileName = remoteFilename + "/" + activeDownloadFile.localFileName;
        activeDownloader.startOrResumeDownload(executorService, analysisExecutor,
                new DownloaderSingleFileContentDownloader.ContentDownloadListener() {

                    @Override
                    public void contentDownloadComplete() {
                        // Must run before activeDownloader is cleared, because it reads the
                        // child's completed pipe state.
                        activeDownloadFile.persistCompletedDownload(
                                activeDownloader.getCompletedPipeState());

                        // Adds the element's declared size, not a byte count from the child.
                        completedFilesSize += activeDownloadFile.adto.size;
                        downloadTime = StopWatch.add(downloadTime,
                                activeDownloader.getDownloadTime());

                        // Clearing these makes a later resume poll the next element instead of
                        // restarting this one.
                        activeDownloader = null;
                        activeDownloadFile = null;

                        // A pending pause or abandon takes effect at this element boundary instead
                        // of starting the next file.
                        switch (state) {
                        case DOWNLOADING:
                            startNextDownload();
                            break;
                        case PAUSING:
                            pauseComplete(pauseCause);
                            break;
                        case ABANDONING:
                            abandonComplete(abandonCause);
                            break;
                        default:
                            LOG.warn("Unexpected child contentDownloadComplete(): state=%s, file=%s",
                                    state, logFileName);
                            break;
                        }
                    }

                    @Override
                    public void contentDownloadPaused(PauseCause cause) {
                        // A child pausing without a pause request is turned into an abandon with
                        // cause Error.
                        switch (state) {
                        case DOWNLOADING:
                            // this should not happen - the child can only be paused
                            // through a pause() request that would set state to PAUSING

                            LOG.warn("Unexpected child contentDownloadPaused(%s): state=%s, file=%s",
                                    cause, state, logFileName);

                            // we are not equipped to handle this anyway so abandon
                            abandon(AbandonCause.Error);

                            break;
                        case PAUSING:
                            // this is expected
                            pauseComplete(cause);
                            break;
                        // Ignored; ABANDONING is ended only by the child's complete or abandoned
                        // callback.
                        case ABANDONING:
                            break;

                        default:
                            LOG.warn("Unexpected child contentDownloadPaused(%s): state=%s, file=%s",
                                    cause, state, logFileName);
                            break;
                        }
                    }

                    @Override
                    public void contentDownloadAbandoned(AbandonCause cause) {
                        // Any of these states ends the whole download with the child's cause, not
                        // the stored abandonCause.
                        downloadTime = StopWatch.add(downloadTime,
                                activeDownloader.getDownloadTime());
                        activeDownloader = null;
                        activeDownloadFile = null;

                        switch (state) {
                        case DOWNLOADING:
                        case PAUSING:
                        case PAUSED:
                        case ABANDONING:
                            abandonComplete(cause);
                            break;
                        default:
                            LOG.warn("Unexpected child contentDownloadAbandoned(%s): state=%s, file=%s",
                                    cause, state, logFileName);
                            break;
                        }
                    }

                    @Override
                    public void contentDownloadBytesReceived(long totalDownloaded) {
                        DownloaderMultiFileContentDownloader.this.listener
                        .contentDownloadBytesReceived(completedFilesSize + totalDownloaded);
                    }
                });
    }

    /**
     * Runs on analysisExecutor over the asset records of all elements; the local list shadows the
     * files field.
     */
    private void analyseFile() {
        state = State.ANALYSING;
        analysisExecutor.execute(() -> {
            try {
                ExclusiveFileStoreDir dir = recordHandler.getDownloadDir();

                List<AssetFile> files = this.files.stream()
                        .map(dl -> dl.assetFile)
                        .collect(Collectors.toList());

                VideoDownloadInfo videoInfo = analyser.analyseMultiFileVideo(
                        dir,
                        null,
                        files,
                        null,
                        null,
                        null,
                        recordHandler.createGpsFixProcessor(),
                        recordHandler.createAuditProcessor(),
                        true
                        );

                // Disk use is the sum of the directory's consumed space for each asset's size, so
                // allocation rounding counts per file.
                long spaceUsedOnDisk = files.stream()
                        .mapToLong(f -> dir.getSpaceConsumedByFile(f.getSize()))
                        .sum();

                // The result is applied through eventAdder instead of on the analysis thread, so
                // state, downloadPipeState and the listener call change there.
                eventAdder.accept(() -> {
                    state = State.FINISHED;
                    downloadPipeState = new DownloadPipeState(spaceUsedOnDisk, videoInfo);
                    listener.contentDownloadComplete();
                });
            } catch (Throwable t) {
                LOG.error(t, "Analysis of multifile %s failed", remoteFilename);
                eventAdder.accept(() -> abandonComplete(AbandonCause.Error));
            }
        });
    }

    @Override
    public PipeController unitTest_getCurrentPipeController() {
        // Reaches the pipe controller of the active child only; null between elements and during
        // analysis.
        return activeDownloader == null ? null
                : activeDownloader.unitTest_getCurrentPipeController();
    }
}
