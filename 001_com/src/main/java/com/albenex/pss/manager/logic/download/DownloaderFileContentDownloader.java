package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.model.PipeController;
import com.albenex.pss.manager.model.VideoFileTrustedTimestamp;
import com.albenex.pss.util.StopWatch;

import java.io.IOException;
import java.util.concurrent.Executor;

/**
 * Handles download of file content from the device for one fetch attempt. The lifecycle is:
 * <ol>
 * <li>instantiate object from FileDownloader</li>
 * <li>call startOrResumeDownload</li>
 * <li>download file content, pause, resume, etc, via other methods on interface</li>
 * <li>pipe completes, either successfully or unsuccessfully</li>
 * <li>use getCompletedPipeState and getSignatureResult to handle pipe completion</li>
 * </ol>
 * If the download is interrupted (e.g. app crashes) then the following may happen:
 * <ol>
 * <li>Create new downloader object for the record</li>
 * <li>Call restoreFromMothball</li>
 * <li>Do some more stuff with pause, resume, etc</li>
 * <li>Pipe completes (or fails again/times out)</li>
 * <li>Use getCompletedPipeState and getSignatureResult to handle pipe completion</li>
 * </ol>
 * The downloader must resume the download, if possible, from where it left off. The download must start again from the beginning if the
 * downloader can't otherwise resume.
 */
public interface DownloaderFileContentDownloader {

    /**
     * Starts/resumes the download of the file content from the device. Resumes download if possible. Notifies the supplied
     * listener once the pipe completes (fails or succeeds). getCompletedPipeState and
     * getSignatureResult can be used to retrieve the state of the pipe after completion.
     *
     * @param executorService executor to be used for other processing
     * @param httpService executor to be used for HTTP requests
     * @param listener listener to be notified about pipe state
     */
    void startOrResumeDownload(Executor executorService, Executor httpService, DownloaderSingleFileContentDownloader.ContentDownloadListener listener) throws IOException;

    /**
     * Restores a downloader to an unfinished state when loaded from a database. This will either restore the downloaded content from where it
     * was up to, or otherwise delete the downloaded content, which cannot be resumed.
     *
     * @param restoredRecord the downloader record containing information required to restore download
     * @return number of bytes successfully restored from the mothballed data
     */
    long restoreFromMothball(DownloaderMothballedContentRecord restoredRecord);

    /**
     * Use this to abandon the download completely - stops the pipe and fetcher and doesn't allow any more to start up.
     *
     * @param cause reason for abandoning
     */
    void abandon(DownloadStatus.AbandonCause cause);

    /**
     * Use this to pause the download - stops the pipe but does not abandon, so the pipe can be resumed at a later time.
     *
     * @param pauseCause reason for pausing
     */
    void pause(DownloadStatus.PauseCause pauseCause);

    /**
     * The downloader must release any data stored for the file.
     */
    void cleanupDownload();


    /** Can this download be reset to beginning while in current state? */
    default boolean canResetDownloadToBeginning() { return false; }

    /** Reset the download to the beginning. Not implemented by default. */
    default void resetDownloadToBeginning() { throw new Error("Download reset not implemented"); }


    /**
     * @param allowAnyState retrieve info even if in a state where mothballing is not supported
     * @return true if the downloader can be mothballed
     */
    boolean isSuitableForMothballing(boolean allowAnyState);

    /**
     * @return the result of retrieving the signature for the media file
     */
    DownloadSignatureRetrievalResult getSignatureResult();

    /**
     * Returns details of the completed pipe. This method may not be called until the pipe has completed.
     *
     * @return pipe completed state
     */
    DownloadPipeState getCompletedPipeState();

    /**
     * @return trusted timestamp for the downloaded video
     */
    VideoFileTrustedTimestamp getTrustedTimestamp();

    /**
     * @return available only when object is moved to completed state.
     */
    StopWatch getDownloadTime();

    /**
     * @return Object used to initiate downloads.
     */
    DownloaderFileFetchInitiator getFetchInitiator();

    /**
     * @return an object that can later be used to restore the downloader to an instance that can be resumed
     */
    DownloaderMothballedContentRecord mothball();

    /**
     * This should only be used in unit tests.
     *
     * @return the live pipe controller
     */
    PipeController unitTest_getCurrentPipeController();
}
