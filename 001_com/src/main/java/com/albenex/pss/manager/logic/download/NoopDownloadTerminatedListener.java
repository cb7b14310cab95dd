package com.albenex.pss.manager.logic.download;

/**
 * The listener of a download that nobody waits on: termination is ignored.
 */
public class NoopDownloadTerminatedListener implements DownloadImpl.DownloadTerminatedListener {
    /**
     * Nothing to do: no caller waits for the download to end.
     */
    @Override
    public void downloadTerminated(DownloadImpl download) {
    }
}
